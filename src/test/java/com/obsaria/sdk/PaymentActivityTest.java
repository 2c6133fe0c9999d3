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
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Tasks;
import com.obsaria.sdk.payment.CardEntryActivity;
import com.obsaria.sdk.payment.PaymentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Map;

import payment.query.PaymentUtils;
import res.R;
import wallet.PaymentsClient;
import wallet.WalletPayment;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    static final String GATEWAY = "https://pay.gateway.example/IPGSG/payment.aspx";
    static final String RETURN_URL = "https://shop.example/return.aspx?from=sdk;lang=en";

    @Before
    public void setUp() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    @After
    public void tearDown() {
        PaymentsClient.setAnswerForTest(null);
    }

    static Bundle paymentExtras(String gateway) {
        Bundle b = new Bundle();
        b.putString("PaymentGateway", gateway);
        b.putString("TransactionType", "SALE");
        b.putString("PymtMethod", "ANY");
        b.putString("ServiceID", "SIT");
        b.putString("PaymentID", "P" + System.nanoTime());
        b.putString("OrderNumber", "ORD1");
        b.putString("Amount", "10");
        b.putString("CurrencyCode", "MYR");
        b.putString("MerchantReturnURL", RETURN_URL);
        b.putString("Password", "sit12345");
        b.putString("HashValue", "");
        return b;
    }

    private PaymentActivity start(Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class).putExtras(extras);
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(PaymentActivity activity) {
        return shadowOf(activity.getWebView());
    }

    private static WebViewClient client(PaymentActivity activity) {
        return web(activity).getWebViewClient();
    }

    /** Calls a method of the page's HtmlViewer bridge, as the page's script does. */
    private static void bridge(PaymentActivity activity, String name, Object... args) throws Exception {
        Object bridge = web(activity).getJavascriptInterface("HtmlViewer");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void payReturnsTheResultFromTheReturnUrl() throws Exception {
        Bundle extras = paymentExtras(GATEWAY);
        extras.putBoolean("cardPageEnabled", false);
        extras.putString("Amount", "12345678.9");
        extras.putString("TokenType", "SOP");
        extras.putString("Token", "t1");
        PaymentActivity activity = start(extras);

        Uri loaded = Uri.parse(web(activity).getLastLoadedUrl());
        assertTrue(loaded.toString().startsWith(GATEWAY + "?"));
        String hashInput = "sit12345" + "SIT" + extras.getString("PaymentID") + RETURN_URL + "12345678.90" + "MYR";
        assertEquals(PaymentUtils.sha256Hex(hashInput), loaded.getQueryParameter("HashValue"));
        assertEquals("12345678.90", loaded.getQueryParameter("Amount"));
        // A saved-card payment without CustIP sends the PaymentID in its place.
        assertEquals(extras.getString("PaymentID"), loaded.getQueryParameter("CustIP"));
        assertEquals(activity.getString(R.string.sdk_version), loaded.getQueryParameter("sdk"));
        for (String removed : new String[]{"Password", "PaymentGateway", "cardPageEnabled"}) {
            assertNull(removed, loaded.getQueryParameter(removed));
        }

        client(activity).shouldInterceptRequest(activity.getWebView(),
                request("https://shop.example/return.aspx?TxnStatus=0&TxnMessage=Transaction%20Successful"));

        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(0, shadow.getResultCode());
        assertEquals(0, shadow.getResultIntent().getIntExtra("TxnStatus", -1));
        assertEquals("Transaction Successful", shadow.getResultIntent().getStringExtra("TxnMessage"));
        assertEquals("0", new JSONObject(shadow.getResultIntent().getStringExtra("RawResponse")).getString("TxnStatus"));
    }

    @Test
    public void returnUrlWithoutResultIsReadFromTheForm() throws Exception {
        PaymentActivity activity = start(paymentExtras(GATEWAY));
        client(activity).shouldInterceptRequest(activity.getWebView(), request("https://shop.example/return.aspx"));
        assertFalse(activity.isFinishing());
        assertTrue(web(activity).getLastLoadedUrl().contains("convertFormToJson('frmProcessPayment')"));

        bridge(activity, "getResult", "{\"TxnStatus\":\"1\",\"TxnMessage\":\"Declined\"}", "<input name=\"TxnStatus\">");
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals("Declined", shadowOf(activity).getResultIntent().getStringExtra("TxnMessage"));
    }

    @Test
    public void returnUrlRules() {
        // With TriggerReturnURL the return page is not intercepted but read when it finishes loading.
        Bundle extras = paymentExtras(GATEWAY);
        extras.putBoolean("TriggerReturnURL", true);
        PaymentActivity activity = start(extras);
        WebView view = activity.getWebView();
        assertNull(client(activity).shouldInterceptRequest(view, request("https://shop.example/return.aspx?TxnStatus=0")));
        assertFalse(activity.isFinishing());
        client(activity).onPageFinished(view, "https://shop.example/other.aspx?TxnStatus=0");
        assertFalse(activity.isFinishing());
        client(activity).onPageFinished(view, "https://shop.example/return.aspx?TxnStatus=2&TxnMessage=Pending");
        assertEquals(2, shadowOf(activity).getResultCode());

        // A load error stops the page as interrupted; no network at all does too.
        activity = start(paymentExtras(GATEWAY));
        client(activity).onReceivedError(activity.getWebView(), -2, "host lookup", GATEWAY);
        assertEquals(activity.getString(R.string.error_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.getWebView().getVisibility());
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), null);
        activity = start(paymentExtras(GATEWAY));
        assertNull(web(activity).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.interrupted_message), activity.getMessageText().getText().toString());
    }

    @Test
    public void backAsksThenExitCancelsOrFollowsTheCancelLink() throws Exception {
        Bundle extras = paymentExtras(GATEWAY);
        extras.putString("ExitTitle", "Stop paying?");
        PaymentActivity activity = start(extras);
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stop paying?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(-999, shadowOf(activity).getResultCode());
        assertEquals("Buyer cancelled", shadowOf(activity).getResultIntent().getStringExtra("TxnMessage"));

        activity = start(paymentExtras(GATEWAY));
        client(activity).onPageFinished(activity.getWebView(), GATEWAY);
        assertTrue(web(activity).getLastLoadedUrl().startsWith("javascript: function onLoadJs"));
        bridge(activity, "getCancelURL", "https://pay.gateway.example/IPGSG/cancel.aspx?id=1");
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals("https://pay.gateway.example/IPGSG/cancel.aspx?id=1", web(activity).getLastLoadedUrl());
    }

    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        static String postedUrl;
        static String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = new String(postData);
        }
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void eMandatePostsTheEnrolmentRequest() throws Exception {
        Bundle extras = paymentExtras(GATEWAY);
        extras.putString("TransactionType", "emandate01");
        extras.putString("eMandateGateway", "https://secure2pay.provider.example/eMandateAPI/eMandate/Enrollment");
        start(extras);
        assertEquals("https://secure2pay.provider.example/eMandateAPI/eMandate/Enrollment", PostingWebView.postedUrl);
        Uri payload = Uri.parse("?" + PostingWebView.postedData);
        assertFalse(PostingWebView.postedData.startsWith("?"));
        assertEquals("emandate01", payload.getQueryParameter("TransactionType"));
        assertNull(payload.getQueryParameter("Password"));
        assertEquals(PaymentUtils.sha256Hex("sit12345SIT" + extras.getString("PaymentID") + RETURN_URL + "10.00MYR"),
                payload.getQueryParameter("HashValue"));
    }

    @Test
    public void cardEntryResultGoesOnWithThePayment() {
        Bundle extras = paymentExtras(GATEWAY);
        extras.putBoolean("cardPageEnabled", true);
        extras.putString("PymtMethod", "CC");
        PaymentActivity activity = start(extras);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(322, started.requestCode);
        assertEquals(CardEntryActivity.class.getName(), started.intent.getComponent().getClassName());
        assertNull(web(activity).getLastLoadedUrl());

        Intent card = new Intent().putExtras(started.intent.getExtras())
                .putExtra("CardNo", "4111111111111111").putExtra("CardExp", "203012").putExtra("CardHolder", "Ann Lee");
        shadowOf(activity).receiveResult(started.intent, 0, card);
        Uri loaded = Uri.parse(web(activity).getLastLoadedUrl());
        assertEquals("4111111111111111", loaded.getQueryParameter("CardNo"));
        assertEquals("203012", loaded.getQueryParameter("CardExp"));
        assertEquals("Ann Lee", loaded.getQueryParameter("CardHolder"));

        activity = start(extras);
        started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, -999, PaymentUtils.createResultIntent(-999, "Buyer cancelled", ""));
        assertTrue(activity.isFinishing());
        assertEquals(-999, shadowOf(activity).getResultCode());
        assertEquals("Buyer cancelled", shadowOf(activity).getResultIntent().getStringExtra("TxnMessage"));
    }

    @Test
    public void walletAppLinkOpensTheAppAndTheReturnUrlStillFinishes() {
        PaymentActivity activity = start(paymentExtras(GATEWAY));
        WebView view = activity.getWebView();
        assertTrue(client(activity).shouldOverrideUrlLoading(view, request("https://shopeepay.com.my/pay?id=9")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shopeepay.com.my/pay?id=9", opened.getDataString());
        assertEquals(activity.getString(R.string.app_opened_message), activity.getStatusText().getText().toString());
        assertEquals(activity.getString(R.string.info_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(client(activity).shouldOverrideUrlLoading(view, request("https://gcashdev.page.link/pay")));
        assertEquals("https://gcashdev.page.link/pay", shadowOf(activity).getNextStartedActivity().getDataString());

        client(activity).shouldInterceptRequest(view, request("https://shop.example/return.aspx?TxnStatus=0&TxnMessage=Paid"));
        assertTrue(activity.isFinishing());
        assertEquals("Paid", shadowOf(activity).getResultIntent().getStringExtra("TxnMessage"));
    }

    @Test
    public void googlePayLoadsTheGatewayResponseOnlyWhenPaid() throws Exception {
        String payLink = "https://pay.google.com/gp/p/ui/pay?gateway=gw&gatewayMerchantId=SIT";
        PaymentActivity activity = start(paymentExtras(GATEWAY));
        WebView view = activity.getWebView();

        // Unpaid (the stand-in's default) and an error status leave the page where it is.
        assertTrue(client(activity).shouldOverrideUrlLoading(view, request(payLink)));
        String formScript = web(activity).getLastLoadedUrl();
        assertTrue(formScript.contains("window.HtmlViewer.getForm(convertFormToJsonTrim('frmProcessPayment'))"));
        bridge(activity, "getForm", "{\"PaymentID\":\"P1\",\"OrderDesc\":\"Tea & cake + 1\"}");
        shadowOf(getMainLooper()).idle();
        PaymentsClient.setAnswerForTest(Tasks.forException(new ApiException(new Status(1, "declined"))));
        client(activity).shouldOverrideUrlLoading(view, request(payLink));
        shadowOf(getMainLooper()).idle();
        assertEquals(formScript, web(activity).getLastLoadedUrl());

        PaymentsClient.setAnswerForTest(Tasks.forResult(new WalletPayment("{\"apiVersion\":2,\"paymentMethodData\":{\"type\":\"CARD\"}}")));
        client(activity).shouldOverrideUrlLoading(view, request(payLink));
        shadowOf(getMainLooper()).idle();
        String loaded = web(activity).getLastLoadedUrl();
        String prefix = "https://pay.gateway.example/IPGSG/response_googlepay.aspx?PayData=";
        assertTrue(loaded, loaded.startsWith(prefix));
        JSONObject payData = new JSONObject(Uri.parse(loaded).getQueryParameter("PayData"));
        assertEquals("CARD", payData.getJSONObject("paymentMethodData").getString("type"));
        assertEquals("Tea & cake + 1", payData.getJSONObject("eghlPayReq").getString("OrderDesc"));

        // Paid before the page's form was read: the payment still goes to the gateway.
        activity = start(paymentExtras(GATEWAY));
        client(activity).shouldOverrideUrlLoading(activity.getWebView(), request(payLink));
        shadowOf(getMainLooper()).idle();
        assertTrue(web(activity).getLastLoadedUrl().startsWith(prefix));
    }
}
