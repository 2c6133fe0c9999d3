/*
 * Runs one payment through a PaymentView. startPayment or startEMandate opens the gateway, and the
 * WebView client forwards page events here. Every page that is not the merchant return URL is
 * shown and prepared. Reaching the return URL produces the result from its TxnStatus query, or
 * else asks the view to read it from the page, and handleResult takes that page's result form as
 * JSON. The finished flag makes the first result, cancellation or release final, so later events
 * do nothing.
 */
package core;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import payment.query.AppLog;
import payment.query.PaymentUtils;

/**
 * Runs a payment in the page: loads the gateway, watches its pages, and turns the merchant return
 * URL into the result that goes back to the merchant.
 */
public class PaymentPresenter {

    private static final String TAG = "PaymentPresenter";

    private final Context context;
    private final PaymentView view;
    private final Bundle bundle;
    /**
     * Empty when the extras carry no return URL, which turns off return-URL detection in
     * isReturnUrl.
     */
    private final String returnUrl;
    private final boolean triggerReturnUrl;
    /**
     * Set by the view through setIntercepting. While it is true and TriggerReturnURL is false, a
     * finished return page is skipped.
     */
    private boolean intercepting = false;
    /**
     * Once true, every handler returns early. It is set by a gateway result, a local cancel or
     * release.
     */
    private boolean finished = false;

    public PaymentPresenter(Context context, PaymentView view, Bundle bundle) {
        this.context = context;
        this.view = view;
        this.bundle = bundle;
        this.returnUrl = PaymentUtils.replaceSemicolons(bundle.getString("MerchantReturnURL", ""));
        this.triggerReturnUrl = bundle.getBoolean("TriggerReturnURL");
    }

    public void startPayment() {
        // Without internet capability the page is never loaded, and the view is told the payment
        // was interrupted.
        if (!PaymentUtils.hasInternetCapability(context)) {
            view.onInterrupted();
            return;
        }
        view.loadPage(PaymentUtils.buildPaymentUrl(context, bundle, bundle.getString("PaymentGateway")));
    }

    public void startEMandate() {
        // buildEMandateUrl gives "?key=value&...": the enrolment gateway takes the query as the body.
        view.postEnrollment(PaymentUtils.buildEMandateUrl(context, bundle).substring(1));
    }

    public void handlePageStarted(WebView webView, String url) {
        AppLog.debug(TAG, "handlePageStarted: " + url);
    }

    public void handlePageFinished(WebView webView, String url) {
        if (finished) {
            return;
        }
        if (isReturnUrl(url)) {
            // An intercepted return URL was handled when it was requested.
            if (triggerReturnUrl || !intercepting) {
                // Example: with TriggerReturnURL false and intercepting true, nothing happens
                // here; TriggerReturnURL true, or no interception, reads the result now.
                handleReturnUrl(webView, url);
            }
            return;
        }
        // For an ordinary gateway page, on every finish: show it, ask the view for the page's
        // cancel URL, and inject the multiple-window script.
        view.showContent();
        view.requestCancelUrl(webView);
        view.injectMultipleWindowScript(webView);
    }

    public void handleReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        AppLog.info(TAG, "handleReceivedError: " + errorCode + " " + description + " " + failingUrl);
        view.showErrorToast();
        // Any load error ends the payment as interrupted after the toast; no result intent is
        // built here.
        view.onInterrupted();
    }

    public void setIntercepting(boolean intercepting) {
        this.intercepting = intercepting;
    }

    /**
     * The result is in the return URL's query when it carries TxnStatus, else in the page's form.
     */
    public void handleReturnUrl(WebView webView, String url) {
        if (finished) {
            return;
        }
        Uri uri = Uri.parse(url);
        // Example: a return URL ending in ?TxnStatus=0&TxnMessage=ok finishes with status 0,
        // message ok, and the URI converted by uriToJson as the raw response.
        String status = uri.getQueryParameter("TxnStatus");
        if (TextUtils.isEmpty(status)) {
            view.readResult(webView);
            return;
        }
        finishWithResult(Integer.parseInt(status), uri.getQueryParameter("TxnMessage"), PaymentUtils.uriToJson(uri));
    }

    /**
     * @param content the result form as JSON
     */
    public void handleResult(String content, String formContent) {
        if (finished || TextUtils.isEmpty(content)) {
            return;
        }
        try {
            JSONObject result = new JSONObject(content);
            // TxnStatus must be present and numeric, while a missing TxnMessage becomes an empty
            // string. Either failure is only logged and leaves the payment unfinished.
            finishWithResult(Integer.parseInt(result.getString("TxnStatus")), result.optString("TxnMessage"), content);
        } catch (JSONException | NumberFormatException e) {
            AppLog.error(TAG, "handleResult: no result in " + formContent, e);
        }
    }

    public void onExternalAppOpened() {
        // The wallet app takes the payment; its end comes back to the page through the return URL.
        view.showInfoToast();
    }

    public void handleBackPressed() {
        view.showExitConfirmation();
    }

    public void cancelPayment(String currentUrl, String cancelUrl) {
        AppLog.debug(TAG, "cancelPayment: " + currentUrl);
        // When the page supplied a cancel URL, cancelling loads it and the gateway's own flow
        // continues. Only without one does the presenter end at once with -999 and "Buyer
        // cancelled".
        if (!TextUtils.isEmpty(cancelUrl)) {
            view.loadPage(cancelUrl);
            return;
        }
        finished = true;
        // The false flag, unlike the true passed by the private finishWithResult below, marks a
        // result that did not come from the gateway.
        view.finishWithResult(-999, PaymentUtils.createResultIntent(-999, "Buyer cancelled", ""), false);
    }

    /**
     * Later page events and results are ignored.
     */
    public void release() {
        finished = true;
    }

    private boolean isReturnUrl(String url) {
        // Compares both URLs after PaymentUtils.stripQuery, and accepts any page URL that contains
        // the return URL, not only an equal one.
        return !TextUtils.isEmpty(returnUrl)
                && PaymentUtils.stripQuery(url).contains(PaymentUtils.stripQuery(returnUrl));
    }

    private void finishWithResult(int status, String message, String rawResponse) {
        // Set before calling the view, so any event that the view triggers while finishing is
        // ignored.
        finished = true;
        view.finishWithResult(status, PaymentUtils.createResultIntent(status, message, rawResponse), true);
    }
}
