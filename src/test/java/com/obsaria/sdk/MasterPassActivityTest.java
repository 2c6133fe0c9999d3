/*
 * Robolectric tests of MasterPassActivity. They check that the loaded checkout HTML carries the
 * extras, that a page start at the callback URL finishes with the parsed result, that back plus
 * confirm cancels, and that a load error finishes with code 1. The start helper passes a token
 * containing # and % to show it survives escaping, and an ExitTitle that may be null to show the
 * default dialog title.
 */
package com.obsaria.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsaria.sdk.masterpass.MasterPassActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

import res.R;

@RunWith(RobolectricTestRunner.class)
public class MasterPassActivityTest {

    private static final String CALLBACK = "https://shop.example/masterpass/callback";

    /**
     * Passing null for exitTitle leaves the dialog on its default title string.
     */
    private static MasterPassActivity start(String exitTitle) {
        Bundle extras = new Bundle();
        extras.putString("RequestToken", "req#7f3a%");
        extras.putString("MerchantCheckoutID", "mc-42");
        extras.putString("CallbackURL", CALLBACK);
        extras.putString("ExitTitle", exitTitle);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MasterPassActivity.class).putExtras(extras);
        return Robolectric.buildActivity(MasterPassActivity.class, intent).setup().get();
    }

    @Test
    public void checkoutPageReturnsTheCallbackResult() throws Exception {
        MasterPassActivity activity = start("Leave MasterPass?");
        ShadowWebView web = shadowOf(activity.getWebView());
        // The page was loaded as data, so the test decodes it from Base64 before searching the
        // text.
        ShadowWebView.LoadData page = web.getLastLoadData();
        assertEquals("text/html; charset=utf-8", page.mimeType);
        String html = new String(Base64.decode(page.data, Base64.DEFAULT), StandardCharsets.UTF_8);
        // The token appears unchanged inside a JSON string, while JSONObject.quote escapes the
        // callback URL's slashes as \/.
        assertTrue(html.contains("\"requestToken\": \"req#7f3a%\""));
        assertTrue(html.contains("\"callbackUrl\": \"" + CALLBACK.replace("/", "\\/") + "\""));
        assertTrue(html.contains("\"merchantCheckoutId\": \"mc-42\""));

        WebViewClient client = web.getWebViewClient();
        // A page start at any URL other than the callback leaves the activity open.
        client.onPageStarted(activity.getWebView(), "https://masterpass.example/checkout", null);
        assertFalse(activity.isFinishing());
        // The callback URL plus a query matches once the query is dropped. mpstatus=success gives
        // 0, and RawResponse holds the query parameters as JSON.
        client.onPageStarted(activity.getWebView(), CALLBACK + "?oauth_token=t1&oauth_verifier=v1&mpstatus=success", null);
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getResultCode());
        JSONObject raw = new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("RawResponse"));
        assertEquals("v1", raw.getString("oauth_verifier"));
    }

    @Test
    public void backAsksThenExitCancels() {
        MasterPassActivity activity = start("Leave MasterPass?");
        // Back is invoked directly on the activity here, which opens the dialog titled with the
        // ExitTitle extra.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave MasterPass?", shadowOf(dialog).getTitle().toString());
        // Confirming goes through onExitConfirmed, which ends with -999 and "Buyer cancelled".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(-999, shadowOf(activity).getResultCode());
        assertEquals("Buyer cancelled", shadowOf(activity).getResultIntent().getStringExtra("TxnMessage"));
    }

    @Test
    public void loadErrorGivesAnErrorResult() {
        MasterPassActivity activity = start(null);
        WebView view = activity.getWebView();
        // Any reported load error makes the presenter show error_message as a toast and finish
        // with RESULT_ERROR, which is 1.
        shadowOf(view).getWebViewClient().onReceivedError(view, -6, "connection refused", "https://masterpass.example");
        assertEquals(activity.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(activity).getResultCode());

        // A fresh screen without an ExitTitle titles its exit dialog with the exit_title string.
        activity = start(null);
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
