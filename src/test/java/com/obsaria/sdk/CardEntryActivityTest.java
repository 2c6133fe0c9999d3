/*
 * Robolectric tests of CardEntryActivity: live number formatting and brand logos, field-by-field
 * checks on submit, the exit dialog's cancel result, and loading a saved card from a token
 * obtained by paying through a local PaymentGateway. Helpers start the activity with card-payment
 * extras, read which drawable a logo shows and pick expiry spinner positions. Each UI step idles
 * the main looper so that posted work runs before the assertions.
 */
package com.obsaria.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.obsaria.sdk.payment.CardEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import gateway.PaymentGateway;
import res.R;

@RunWith(RobolectricTestRunner.class)
public class CardEntryActivityTest {

    /**
     * Takes the payment extras from PaymentActivityTest and adds a card payment method and
     * customer contact details.
     */
    private static Bundle extras(String gateway) {
        Bundle extras = PaymentActivityTest.paymentExtras(gateway);
        extras.putString("PymtMethod", "CC");
        extras.putString("CustEmail", "ann@shop.example");
        extras.putString("CustPhone", "60123456789");
        return extras;
    }

    private static CardEntryActivity start(Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardEntryActivity.class).putExtras(extras);
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist on return.
        return Robolectric.buildActivity(CardEntryActivity.class, intent).setup().get();
    }

    private static int logo(CardEntryActivity activity, int id) {
        ImageView view = activity.findViewById(id);
        // Reads which resource the logo's drawable was created from, which tells the active image
        // from the inactive one.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Positions count from a leading placeholder: month position m is month m, and year position 1
     * is the current year, as the CardExp check below shows.
     */
    private static void expiry(CardEntryActivity activity, int monthPosition, int yearPosition) {
        ((Spinner) activity.findViewById(R.id.exp_month)).setSelection(monthPosition);
        ((Spinner) activity.findViewById(R.id.exp_year)).setSelection(yearPosition);
        // Idling runs the spinners' posted selection callbacks.
        shadowOf(getMainLooper()).idle();
    }

    private static void submit(CardEntryActivity activity) {
        activity.findViewById(R.id.submit_button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Starts a saved-card screen against gatewayUrl and waits for the loading dialog to close. A
     * failed token lookup must leave the number and holder fields editable.
     */
    private static void lookupLeavesTheFieldsOpen(Bundle saved, String gatewayUrl) throws InterruptedException {
        saved.putString("PaymentGateway", gatewayUrl);
        CardEntryActivity activity = start(saved);
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        PaymentQueryTest.await(() -> !loading.isShowing());
        // The assertion message is the URL, so a failure names which lookup case left the dialog
        // open.
        assertFalse(gatewayUrl, loading.isShowing());
        assertTrue(activity.findViewById(R.id.card_number).isEnabled());
        assertTrue(activity.findViewById(R.id.card_holder).isEnabled());
    }

    @Test
    public void typingFormatsTheNumberAndLightsItsLogo() {
        CardEntryActivity activity = start(extras(PaymentActivityTest.GATEWAY));
        EditText number = activity.findViewById(R.id.card_number);
        // Before any input the Visa logo shows its inactive image.
        assertEquals(R.drawable.visa_inactive, logo(activity, R.id.visa_logo));

        // Sixteen raw digits are regrouped into four dash-separated blocks of four, and the
        // Luhn-valid number starting with 4 lights the Visa logo.
        number.setText("4111111111111111");
        assertEquals("4111-1111-1111-1111", number.getText().toString());
        assertNull(number.getError());
        assertEquals(R.drawable.visa_active, logo(activity, R.id.visa_logo));
        assertEquals(R.drawable.master_inactive, logo(activity, R.id.master_logo));

        // Input that already has dashes is kept as typed, and a number starting with 5 moves the
        // active image to the master logo.
        number.setText("5555-5555-5555-4444");
        assertEquals("5555-5555-5555-4444", number.getText().toString());
        assertEquals(R.drawable.visa_inactive, logo(activity, R.id.visa_logo));
        assertEquals(R.drawable.master_active, logo(activity, R.id.master_logo));

        // Changing the check digit fails the Luhn check, so the field shows the card number error
        // while typing.
        number.setText("4111111111111112");
        assertEquals(activity.getString(R.string.error_card_number), number.getError().toString());
    }

    @Test
    public void submitChecksEachFieldThenReturnsTheCard() {
        CardEntryActivity activity = start(extras(PaymentActivityTest.GATEWAY));
        EditText holder = activity.findViewById(R.id.card_holder);
        EditText number = activity.findViewById(R.id.card_number);
        EditText cvv = activity.findViewById(R.id.cvv);
        // An empty form flags holder, number and CVV together and stays open.
        submit(activity);
        assertEquals(activity.getString(R.string.error_card_holder), holder.getError().toString());
        assertEquals(activity.getString(R.string.error_card_number), number.getError().toString());
        assertEquals(activity.getString(R.string.error_cvv), cvv.getError().toString());
        assertFalse(activity.isFinishing());

        holder.setText("Ann Lee");
        number.setText("4111111111111111");
        cvv.setText("123");
        // All text fields are valid but both spinners are still on their placeholders, so the
        // missing expiry alone blocks submit.
        submit(activity);
        assertFalse("no expiry chosen", activity.isFinishing());

        // Last month (the page counts in GMT+8) has expired; the years offered are this one and the
        // next 15. In January there is no last month this year, and the hint stops the submit.
        Calendar now = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT+8"));
        // Calendar.MONTH is 0-based, so with the placeholder at position 0 it selects last month;
        // for example, May gives MONTH 4, which selects April.
        expiry(activity, now.get(Calendar.MONTH), 1);
        submit(activity);
        assertFalse("expired", activity.isFinishing());

        // December, four years on, is safely unexpired, so the checksum is the only failure left.
        expiry(activity, 12, 5);
        number.setText("4111111111111112");
        submit(activity);
        assertFalse("checksum", activity.isFinishing());

        // The card is valid through its expiry month.
        expiry(activity, now.get(Calendar.MONTH) + 1, 1);
        number.setText("4111111111111111");
        submit(activity);
        // This month of the current year is accepted, and the activity finishes with result 0.
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultCode());
        Bundle card = shadowOf(activity).getResultIntent().getExtras();
        assertEquals("4111111111111111", card.getString("CardNo"));
        // CardExp is the year followed by a two-digit month, for example 203012 for month 12 of
        // 2030.
        assertEquals(String.format("%d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1), card.getString("CardExp"));
        assertEquals("Ann Lee", card.getString("CardHolder"));
        assertEquals("123", card.getString("CardCVV2"));
        // The result also carries CustOCP, PMEntry and the ServiceID that came with the payment
        // extras.
        assertEquals("ON", card.getString("CustOCP"));
        assertEquals("1", card.getString("PMEntry"));
        assertEquals("SIT", card.getString("ServiceID"));
    }

    @Test
    public void backThenExitCancels() {
        CardEntryActivity activity = start(extras(PaymentActivityTest.GATEWAY));
        // Back goes through the dispatcher to the activity's registered callback, which shows the
        // exit dialog.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the positive button's work before checking that the screen closed with -999 and
        // "Buyer cancelled".
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(-999, shadowOf(activity).getResultCode());
        assertEquals("Buyer cancelled", shadowOf(activity).getResultIntent().getStringExtra("TxnMessage"));
    }

    @Test
    public void savedCardIsShownLockedAndAFailedLookupLeavesTheFieldsOpen() throws Exception {
        PaymentGateway gateway = new PaymentGateway(0, "sit12345");
        // A local page that answers with HTML, used for the lookup case that receives no JSON.
        HttpServer htmlPage = PaymentQueryTest.htmlPage();
        try {
            Bundle paid = extras(gateway.url());
            paid.putString("CardNo", "4111111111111111");
            paid.putString("CardExp", "203012");
            paid.putString("CardHolder", "Ann Lee");
            paid.putString("CustOCP", "ON");
            // Paying with a card and CustOCP ON returns a page whose Token field value is captured
            // for the saved-card lookup.
            Matcher token = Pattern.compile("name=\"Token\" value=\"(\\w+)\"").matcher(PaymentQueryTest.pay(paid));
            assertTrue(token.find());

            Bundle saved = extras(gateway.url());
            saved.putString("TokenType", "SOP");
            saved.putString("Token", token.group(1));
            // With TokenType SOP and that token, the activity looks the card up in the background.
            CardEntryActivity activity = start(saved);
            EditText number = activity.findViewById(R.id.card_number);
            // Waits until the lookup has filled the number field.
            PaymentQueryTest.await(() -> number.length() > 0);
            // The saved number comes back with only its first and last four digits shown and is
            // locked, and expiry 203012 selects month 12 and year 2030.
            assertEquals("4111-XXXX-XXXX-1111", number.getText().toString());
            assertFalse(number.isEnabled());
            assertEquals("Ann Lee", ((EditText) activity.findViewById(R.id.card_holder)).getText().toString());
            assertEquals("12", ((Spinner) activity.findViewById(R.id.exp_month)).getSelectedItem());
            assertEquals("2030", ((Spinner) activity.findViewById(R.id.exp_year)).getSelectedItem());
            assertEquals(R.drawable.visa_active, logo(activity, R.id.visa_logo));

            // An unknown token, an answer that is not JSON, and no answer at all.
            saved.putString("Token", "unknown");
            // The page server's URL, built from the port it is bound to.
            String page = "http://127.0.0.1:" + htmlPage.getAddress().getPort() + "/html";
            lookupLeavesTheFieldsOpen(saved, gateway.url());
            lookupLeavesTheFieldsOpen(saved, page);
            // With the page server stopped, the third lookup gets no answer at all.
            htmlPage.stop(0);
            lookupLeavesTheFieldsOpen(saved, page);
        } finally {
            // The finally block stops both servers whichever assertion fails.
            gateway.stop();
            htmlPage.stop(0);
        }
    }
}
