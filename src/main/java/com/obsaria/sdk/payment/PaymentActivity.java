/*
 * Runs a payment flow inside a WebView, with a presenter deciding what to load and when to finish.
 * onCreate normalises the intent extras, then either opens a card-entry screen first, whose
 * returned extras restart setup, or builds the presenter and starts a payment or an e-mandate
 * enrollment. The WebView client passes page events to the presenter, diverts the merchant return
 * URL, and hands wallet-app links, Google Pay links and two fixed links to outside handlers.
 * Injected JavaScript reports form results, the cancel link and the form JSON back through a
 * bridge named "HtmlViewer", whose callbacks fill shared fields used later by exit and Google Pay
 * handling.
 */
package com.obsaria.sdk.payment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.wallet.button.ButtonOptions;

import androidx.activity.result.ActivityResultLauncher;

import res.R;

import payment.query.AppLog;
import payment.query.PaymentUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import contract.PaymentDataContract;
import contract.TaskResult;

import core.BaseActivity;
import core.GooglePayRequest;
import core.PaymentPresenter;
import core.PaymentView;
import core.PaymentViewModel;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

import wallet.WalletPayment;

/**
 * Implements the PaymentView callbacks that the presenter calls; every WebView call it makes must
 * happen on the main thread.
 */
public class PaymentActivity extends BaseActivity implements PaymentView {

    PaymentPresenter presenter;
    /**
     * Set by onInterrupted; once true, onPageFinished stops recording URLs and stops notifying the
     * presenter.
     */
    private boolean interrupted = false;
    /**
     * Semicolon-processed copy of MerchantReturnURL, matched against every intercepted request
     * while triggerReturnUrl is false.
     */
    private String merchantReturnUrl = "";
    /**
     * When true, the return URL is not intercepted and the WebView loads it normally.
     */
    private boolean triggerReturnUrl;
    /**
     * URL of the last finished page, passed with cancelUrl to presenter.cancelPayment when the
     * user confirms exit.
     */
    private String currentUrl = "";
    /**
     * Filled by the bridge's getCancelURL after cancelUrlScript runs; stays empty if the page has
     * no element with id acancel.
     */
    private String cancelUrl = "";
    private PaymentViewModel viewModel;
    private boolean shopeePayOpened = false;
    /**
     * Captured in shouldOverrideUrlLoading just before startGooglePay reads it.
     */
    private String googlePayUrl = "";
    /**
     * Maps each input of the first form from name to value and returns the map as a JSON string,
     * or '' if there is no form. It loops from the last input to the first, so for a repeated name
     * the earliest input's value is written last and wins.
     */
    String formToJsonScript = "function convertFormToJson() {"
                + "if (typeof document.forms[0] != \"undefined\") {"
                + "var inputs = document.forms[0].getElementsByTagName('input');"
                + "var resultObj = {};"
                + "for (var i = inputs.length - 1; i >= 0; i--) {"
                + "resultObj[inputs[i].name] = inputs[i].value;"
                + "}"
                + "return JSON.stringify(resultObj);"
                + "} return ''}";
    /**
     * Ignores its argument and returns the innerHTML of the first form.
     */
    String formContentScriptDefault = "function getFormContent(formName) {"
                + "var form = document.forms[0];"
                + "if (typeof form != \"undefined\") {"
                + "return form.innerHTML;"
                + "}"
                + "return '';"
                + "}";
    /**
     * Finds the form by its name attribute rather than by index; returns '' when no element has
     * that name.
     */
    String formContentScript = "function getFormContent(formName) {"
                + "var form = document.getElementsByName(formName)[0];"
                + "if (typeof form != \"undefined\") {"
                + "return form.innerHTML;"
                + "}"
                + "return '';"
                + "}";
    /**
     * Same mapping as formToJsonScript, but picks the form by name through document.forms.
     */
    String formToJsonNamedScript = "function convertFormToJson(formName) {"
                + "if (typeof document.forms[formName] != \"undefined\") {"
                + "var inputs = document.forms[formName].getElementsByTagName('input');"
                + "var resultObj = {};"
                + "for (var i = inputs.length - 1; i >= 0; i--) {"
                + "resultObj[inputs[i].name] = inputs[i].value;"
                + "}"
                + "return JSON.stringify(resultObj);"
                + "} return ''}";
    /**
     * Trims each value and skips inputs whose name or value is blank. For example, value " 10.00 "
     * is stored as "10.00", and an input with an empty value is left out.
     */
    String formToJsonTrimScript = "function convertFormToJsonTrim(formName)" +
                "{ if ( typeof document.forms[formName] !== \"undefined\")" +
                "{var inputs=document.forms[formName].getElementsByTagName('input');" +
                "var resultObj={};" +
                "for(var i=inputs.length-1;i>=0;i--){" +
                "var key=inputs[i].name;" +
                "var value=inputs[i].value.trim();" +
                "if( key && key.trim() !== \"\"" +
                " && value.trim() !== \"\")" +
                "{ resultObj[key] = value;}}" +
                " return JSON.stringify(resultObj);} " +
                "return''; }";
    String popupCloseScript = "window.close = function (close) {" +
                "return function (url, name, features){return window.location = \"gateway:close_pop\";};}(window.open);";
    /**
     * Reports the href of the element with id acancel to the bridge; nothing is sent when that
     * element is absent.
     */
    String cancelUrlScript = "javascript:if (document.getElementById(\"acancel\") !== null) {" +
                " window.HtmlViewer.getCancelURL(document.getElementById(\"acancel\").href) };";
    /**
     * Only defines onLoadJs in the page; page code must call it to change the WebView's
     * multiple-window setting through the bridge.
     */
    String multipleWindowScript = "javascript: " +
                "function onLoadJs(isSupport) { window.HtmlViewer.closeSupportMultipleWindow(isSupport); }";
    /**
     * Filled in setupPresenter from the extras, falling back to string resources when empty.
     */
    String exitTitle = "";
    String exitMessage = "";
    /**
     * Starts as "{}" so new JSONObject(formContent) in handlePaymentSuccess still parses if
     * getForm never delivers content.
     */
    String formContent = "{}";
    /**
     * Normalised intent extras; replaced by the card screen's result extras when that screen
     * succeeds.
     */
    private Bundle paymentBundle;
    /**
     * Chooses the onDestroy path. It stays true even after onActivityResult builds a presenter, so
     * that presenter is not released there.
     */
    private boolean cardPageLaunched = false;
    /**
     * Chooses the response host in handlePaymentSuccess and the expected app-link domain in the
     * string overload of shouldOverrideUrlLoading.
     */
    private boolean productionGateway = false;
    private boolean eMandateRequested = false;
    /**
     * Chooses which enrollment endpoint postEnrollment posts to.
     */
    private boolean eMandateProduction = false;
    /**
     * Registered while the activity is being constructed, as the Activity Result API requires
     * before the activity starts. Launched with the view model's wallet task, and its TaskResult
     * is passed to handleActivityResult.
     */
    private final ActivityResultLauncher<Task<WalletPayment>> resultLauncher = registerForActivityResult(new PaymentDataContract(),
                result -> handleActivityResult(result));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.paymentBundle = getIntent().getExtras();
        // Compared case-insensitively, so a gateway string that differs in any other way counts as
        // non-production.
        this.productionGateway = "https://securepay.gateway.example/ipg/payment.aspx".equalsIgnoreCase(paymentBundle.getString("PaymentGateway"));
        // These flags are read before normalisation; normalizePaymentBundle does not touch these
        // keys.
        boolean cardPageEnabled = paymentBundle.getBoolean("cardPageEnabled");
        String paymentMethod = paymentBundle.getString("PymtMethod");
        String transactionType = paymentBundle.getString("TransactionType");
        // Must run before the bundle reaches the card screen or the presenter, so both see the
        // formatted amount and the derived keys.
        normalizePaymentBundle();

        viewModel = new ViewModelProvider(this).get(PaymentViewModel.class);

        // Card payments with the card page enabled go to the card screen first; the presenter is
        // built later in onActivityResult.
        if (cardPageEnabled && "CC".equalsIgnoreCase(paymentMethod)) {
            openCardEntry(paymentBundle, this);
            cardPageLaunched = true;
        } else {
            // The e-mandate flags are set only on this branch, so after the card path they stay
            // false and setupPresenter starts a normal payment.
            eMandateRequested = "emandate01".equalsIgnoreCase(transactionType);
            eMandateProduction = "https://pay.gateway.example/eMandateAPI/eMandate/Enrollment".equalsIgnoreCase(paymentBundle.getString("eMandateGateway"));
            setupPresenter(paymentBundle);
        }
    }

    private void setupPresenter(Bundle paymentBundle) {
        // Created before setupWebView because the WebView client and the bridge call into
        // presenter from their first callback.
        presenter = new PaymentPresenter(this, this, paymentBundle);
        setupWebView();
        exitTitle = paymentBundle.getString("ExitTitle");
        exitMessage = paymentBundle.getString("ExitMessage");
        triggerReturnUrl = paymentBundle.getBoolean("TriggerReturnURL");
        // Exit text and the return URL are read before startPayment, since page events and the
        // back key can use them as soon as loading begins.
        merchantReturnUrl = PaymentUtils.replaceSemicolons(paymentBundle.getString("MerchantReturnURL"));
        if (TextUtils.isEmpty(exitTitle)) {
            exitTitle = getResources().getString(R.string.exit_title);
        }
        if (TextUtils.isEmpty(exitMessage)) {
            exitMessage = getResources().getString(R.string.exit_message);
        }
        if (eMandateRequested) {
            presenter.startEMandate();
        } else {
            presenter.startPayment();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On the card path, presenter is null until the card screen returns, so only the WebView
        // cache is cleared.
        if (!cardPageLaunched) {
            presenter.release();
        } else {
            getWebView().clearCache(true);
        }
    }

    @Override
    public void postEnrollment(String requestPayload) {
        // Posts the payload bytes, encoded with the platform default charset, to the production or
        // non-production enrollment endpoint.
        String enrollmentGateway = eMandateProduction ? "https://pay.gateway.example/eMandateAPI/eMandate/Enrollment" : "https://secure2pay.provider.example/eMandateAPI/eMandate/Enrollment";
        getWebView().postUrl(enrollmentGateway, requestPayload.getBytes());
    }

    @Override
    public void showContent() {
        showWebContent();
    }

    @Override
    public void showWarningToast() {
        Toast.makeText(this, R.string.warning_toast, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showErrorToast() {
        Toast.makeText(this, R.string.error_toast, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onInterrupted() {
        // Set before the message view is shown so later onPageFinished calls cannot overwrite it.
        interrupted = true;
        showMessageView();
        getMessageText().setText(R.string.interrupted_message);
    }

    @Override
    public void showPaymentExpired() {
        Toast.makeText(this, "Payment expired.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showInfoToast() {
        Toast.makeText(this, R.string.info_toast, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showPendingState() {
    }

    @Override
    public void requestCancelUrl(WebView webView) {
        readCancelUrl(webView);
    }

    @Override
    public void readResult(WebView webView) {
        runJsOnMainThread(webView);
    }

    @Override
    public void injectMultipleWindowScript(WebView webView) {
        webView.loadUrl(multipleWindowScript);
    }

    @Override
    public void loadPage(String url) {
        getWebView().loadUrl(url);
    }

    @Override
    public void showExitConfirmation() {
        // Not cancellable, so the dialog closes only through its buttons. Exit hands currentUrl
        // and cancelUrl to the presenter, and Cancel only logs.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.exit_dialog);
        builder.setTitle(exitTitle);
        builder.setMessage(exitMessage);
        builder.setCancelable(false);
        builder.setPositiveButton("Exit", (dialog, which) -> onExitConfirmed(dialog, which));
        builder.setNegativeButton("Cancel", (dialog, which) -> onCancelConfirmed(dialog, which));

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void onExitConfirmed(final DialogInterface dialog, final int which) {
        presenter.cancelPayment(currentUrl, cancelUrl);
    }

    private static void onCancelConfirmed(final DialogInterface dialog, final int which) {
        AppLog.debug("PaymentActivity", "onCancel back confirmation : ");
    }

    @Override
    public void finishWithResult(int resultCode, Intent data, boolean isValidResult) {
        AppLog.debug("PaymentActivity", "finish: " + isValidResult);
        if (!isValidResult) {
            // This can be called from the bridge or from request interception, both off the main
            // thread, so stopLoading is posted there. Loading is stopped only for an invalid
            // result.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                getWebView().stopLoading();
            } else {
                getWebView().post(() -> stopWebLoading());
            }
        }
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the activity directly; the presenter decides
        // what happens.
        presenter.handleBackPressed();
    }

    private void runFormScripts() {
        runResultScripts(getWebView());
    }

    /**
     * Each javascript: load defines the helpers and sends the results to the bridge's getResult.
     * In e-mandate mode the first form is read as well, so the presenter may receive two getResult
     * calls.
     */
    private void runResultScripts(WebView webView) {
        if (eMandateRequested) {
            webView.loadUrl("javascript: " + formToJsonScript + ";" + formContentScriptDefault + ";window.HtmlViewer.getResult(convertFormToJson(), getFormContent())");
        }
        webView.loadUrl("javascript: " + formToJsonNamedScript + ";" + formContentScript + ";window.HtmlViewer.getResult(convertFormToJson('frmProcessPayment'), getFormContent('frmProcessPayment'))");
        webView.clearCache(true);
    }

    private void readCancelUrl(WebView webView) {
        webView.loadUrl(cancelUrlScript);
    }

    /**
     * WebView.loadUrl must run on the main thread, so calls from other threads are posted through
     * the WebView.
     */
    private void runJsOnMainThread(WebView webView) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AppLog.info("PaymentActivity", "Run js w/d thread");
            runResultScripts(webView);
        } else {
            AppLog.info("PaymentActivity", "Run js In thread");
            webView.post(() -> runFormScripts());
        }
    }

    private void normalizePaymentBundle() {
        // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
        DecimalFormat precision = (DecimalFormat)nf;
        precision.applyPattern( "0.00" ); // 2 decimal places
        // For example, "12.5" becomes "12.50", "7" becomes "7.00" and "3.456" becomes "3.46". A
        // non-numeric amount makes parseDouble throw NumberFormatException.
        if (paymentBundle.getString("Amount") != null && paymentBundle.getString("Amount").length() > 0) {
            paymentBundle.putString("Amount", precision.format(Double.parseDouble(paymentBundle.getString("Amount"))));
        }
        // For an SOP token with a non-empty token and no CustIP, PaymentID is copied into CustIP.
        if ("SOP".equalsIgnoreCase(paymentBundle.getString("TokenType"))
                && !TextUtils.isEmpty(paymentBundle.getString("Token"))
                && TextUtils.isEmpty(paymentBundle.getString("CustIP"))) {
            paymentBundle.putString("CustIP", paymentBundle.getString("PaymentID"));
        }
        // Customer consent sets both CustOCP and PMEntry; without consent, any existing values are
        // left as they are.
        if (paymentBundle.getBoolean("CustConsent")) {
            paymentBundle.putString("CustOCP", "ON");
            paymentBundle.putString("PMEntry", "1");
        }
    }

    private void openCardEntry(Bundle paymentBundle, Activity activity) {
        Intent intent = new Intent(activity, CardEntryActivity.class);
        intent.putExtras(paymentBundle);
        // Request code 322 must match the check in onActivityResult.
        activity.startActivityForResult(intent, 322);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored here.
        if (requestCode != 322) {
            return;
        }
        // CardEntryActivity's RESULT_SUCCESS (0) carries the payment extras with the card.
        if (resultCode == 0 && data != null) {
            paymentBundle = data.getExtras();
            setupPresenter(paymentBundle);
        } else {
            // On any other outcome, the card screen's result code and data are passed to the
            // caller unchanged.
            setResult(resultCode, data);
            finish();
        }
    }

    private void setupWebView() {
        getWebView().setWebViewClient(new PaymentWebViewClient());
        // The name "HtmlViewer" must match the window.HtmlViewer calls in every injected script.
        getWebView().addJavascriptInterface(new JsBridge(), "HtmlViewer");

        getWebView().getSettings().setBuiltInZoomControls(true);
        getWebView().getSettings().setSupportZoom(true);
        getWebView().getSettings().setDisplayZoomControls(false);
    }


    private void stopWebLoading() {
        getWebView().stopLoading();
    }

    public void startGooglePay() {
        try {
            // Builds the Google Pay request from the captured URL and extras; a JSONException is
            // rethrown unchecked.
            new GooglePayRequest(googlePayUrl, paymentBundle);
            ButtonOptions.newBuilder()
                    .setAllowedPaymentMethods(GooglePayRequest.getAllowedPaymentMethods().toString())
                    .build();
            // Queues the trim script so that the bridge's getForm can update formContent before
            // handlePaymentSuccess uses it.
            injectFormTrimScript(getWebView());
            observePaymentResult();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void observePaymentResult() {
        // When the view model's task completes, the task is passed to the result contract, whose
        // TaskResult returns through handleActivityResult.
        viewModel.getPaymentDataTask().addOnCompleteListener(resultLauncher::launch);
    }

    private void handleActivityResult(TaskResult result) {
        int statusCode = result.getStatus().getStatusCode();
        // Status codes other than these three are ignored without logging.
        switch (statusCode) {
            case CommonStatusCodes.SUCCESS:
                handlePaymentSuccess((WalletPayment) result.getResult());
                break;
            case 1:
                logPaymentError(statusCode, result.getStatus().getStatusMessage());
                break;
            case CommonStatusCodes.INTERNAL_ERROR:
                logPaymentError(statusCode, "Unexpected non API exception when trying to deliver the task result to an activity!");
                break;
        }
    }

    private void logPaymentError(int errorCode, String message) {
        Log.e("loadPaymentData failed", String.format(Locale.getDefault(), "Error code: %d, Message: %s", errorCode, message));
    }

    private void handlePaymentSuccess(WalletPayment paymentData) {
        String paymentInfo = paymentData.toJson();
        try {

            // Removing "payment.aspx" leaves the gateway directory, to which
            // response_googlepay.aspx is added.
            String responseGooglePayPage = productionGateway ? "https://securepay.gateway.example/ipg/payment.aspx" : "https://pay.gateway.example/IPGSG/payment.aspx";
            responseGooglePayPage = responseGooglePayPage.replace("payment.aspx", "");

            JSONObject paymentInfoJson = new JSONObject(paymentInfo);
            // Adds the captured form JSON under eghlPayReq; with the default "{}" this becomes an
            // empty object.
            paymentInfoJson.put("eghlPayReq",new JSONObject(formContent));

            // The whole merged JSON is URI-encoded into the single PayData query parameter.
            String paymentUrl = responseGooglePayPage+ "response_googlepay.aspx?PayData=" + Uri.encode(paymentInfoJson.toString());
            loadPage(paymentUrl);

        } catch (JSONException e) {
            // A parse failure is only logged, and no page is loaded.
            Log.e("handlePaymentSuccess", "Error: " + e);
        }
    }

    private void injectFormTrimScript(WebView webView) {
        String injectScript = "javascript: " + formToJsonTrimScript + "; " + "window.HtmlViewer.getForm" + "(convertFormToJsonTrim('frmProcessPayment'))";
        webView.loadUrl(injectScript);
    }

    private class PaymentWebViewClient extends WebViewClient {

        private WebResourceResponse cssResponse(InputStream data) {
            return new WebResourceResponse("text/css", "UTF-8", data);
        }

        /**
         * Returns the bundled sdk.html in place of the return page. On IOException it returns
         * null, which lets the WebView load the request itself.
         */
        private WebResourceResponse loadSdkPage() {
            try {
                AssetManager assetManager = getAssets();
                InputStream data = assetManager.open("sdk.html");
                return new WebResourceResponse("text/html", "UTF-8", data);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("PaymentActivity", "onPageStarted: PAGE STARTED");
            presenter.handlePageStarted(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            AppLog.info("PaymentActivity", "onReceivedError: " + errorCode + ":: description: " + description);
            presenter.handleReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            AppLog.debug("PaymentActivity", "onPageFinished: " + url);
            AppLog.debug("PaymentActivity", "onPageFinished: interrupt:" + interrupted);
            // Once interrupted, finished pages are ignored so the message view stays on screen.
            if (interrupted) {
                return;
            }
            currentUrl = url;
            presenter.handlePageFinished(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // This runs on a WebView background thread for every request, so presenter calls made
            // from here are off the main thread.
            presenter.setIntercepting(true);
            // Matches when the query-stripped return URL appears anywhere inside the
            // query-stripped request URL.
            if (!triggerReturnUrl && PaymentUtils.stripQuery(request.getUrl().toString()).contains(PaymentUtils.stripQuery(merchantReturnUrl))) {
                presenter.handleReturnUrl(view, request.getUrl().toString());
                return loadSdkPage();
            }
            return super.shouldInterceptRequest(view, request);
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Older-API path: a matching request gets a small "In progress..." body labelled
            // text/css, and the presenter is not notified.
            if (!triggerReturnUrl && PaymentUtils.stripQuery(url).contains(PaymentUtils.stripQuery(merchantReturnUrl))) {
                return cssResponse(new StringBufferInputStream("In progress..."));
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // These prefixes open in an outside app through ACTION_VIEW instead of in the WebView.
            if (url.startsWith("gcash://")
                || url.startsWith("https://shopeepay.com.my")
                || url.startsWith("https://uat.shopeepay.com.my")
                || url.startsWith("https://uat.shopee.com.my")
                || url.startsWith("https://app.uat.shopeepay.ph")
                || url.startsWith("https://app.shopeepay.ph")
                || url.startsWith("https://wsa.uat.wallet.airpay.com.my")) {

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                    if (url.startsWith("https://uat.shopee.com.my")
                                || url.startsWith("https://shopeepay.com.my")
                                || url.startsWith("https://uat.shopeepay.com.my")
                                || url.startsWith("https://app.uat.shopeepay.ph")
                                || url.startsWith("https://app.shopeepay.ph")
                                || url.startsWith("https://wsa.uat.wallet.airpay.com.my")) {
                        shopeePayOpened = true;
                        getStatusText().setText(R.string.app_opened_message);
                        presenter.onExternalAppOpened();
                    }
                    return true;
                } catch (ActivityNotFoundException e) {
                    Log.e("PaymentActivity", e.getMessage());
                    // With no app to handle the link, false lets the WebView try to load it.
                    return false;
                }

            } else if(url.startsWith("https://pay.google.com")){
                googlePayUrl = url;
                // Navigation is cancelled and the native Google Pay flow starts instead.
                startGooglePay();
                return true;
            } else if (url.equals("https://www.provider.example/privacy-notice") || url.equals("https://www.gateway.example")) {
                view.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                return true;
            } else {
                // Other links go to the string overload, which handles the app-link domain and the
                // fixed links.
                return shouldOverrideUrlLoading(view, url);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The expected app-link domain depends on productionGateway.
            String gcashUrl = (productionGateway) ? "gcashapp.page.link" : "gcashdev.page.link";
            // Using regex to extract the domain name
            Pattern pattern = Pattern.compile("https://([^/]+)");
            Matcher matcher = pattern.matcher(url);

            if (matcher.find() && gcashUrl.equals(matcher.group(1))) {
                view.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                return true;
            } else if (url.equals("https://www.provider.example/privacy-notice") || url.equals("https://www.gateway.example")) {
                view.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                return true;
            }
            // Returning false lets the WebView load the URL itself.
            return false;
        }
    }

    private class JsBridge {

        @JavascriptInterface
        public void getResult(String content, String formContent) {
            AppLog.debug("PaymentActivity", "content read: " + content + " content " + formContent);
            // Called from the injected result scripts; the presenter receives both the input JSON
            // and the form HTML.
            presenter.handleResult(content, formContent);
        }

        @JavascriptInterface
        public void getCancelURL(String url) {
            AppLog.debug("PaymentActivity", "cancelURL read: " + url);
            cancelUrl = url;
        }

        @JavascriptInterface
        public void getForm(String content) {
            // Empty content keeps the previous formContent, which is "{}" if nothing has been
            // captured yet.
            if (content.isEmpty()) {
                Log.d("PaymentActivity", "getForm: isEmpty");
            } else {
                formContent = content;
            }
        }

        @JavascriptInterface
        public void closeSupportMultipleWindow(boolean isSupport) {
            // WebView settings must be changed on the UI thread, so the change is posted there.
            runOnUiThread(() -> setSupportMultipleWindows(isSupport));
        }

        private void setSupportMultipleWindows(boolean isSupport) {
            getWebView().getSettings().setSupportMultipleWindows(isSupport);
            AppLog.debug("PaymentActivity","closeSupportMultipleWindow: " + isSupport);
        }

    }

}
