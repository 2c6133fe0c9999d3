/*
 * Fills the placeholders of the masterpass.html asset from the extras and loads it; the WebView
 * client then reports each page start here. When a started page's URL, with its query dropped,
 * equals CallbackURL, the mpstatus query value decides the result: success gives 0 and anything
 * else gives RESULT_ERROR. Load errors and an unreadable template end with RESULT_ERROR and an
 * error toast. A confirmed exit ends with -999.
 */
package presenter;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONObject;

import java.io.IOException;

import payment.query.AppLog;
import payment.query.PaymentUtils;

/**
 * Shows the MasterPass checkout, filled from the extras, and returns the result that the
 * checkout sends to the callback URL.
 */
public class MasterPassPresenter {

    private static final String TAG = "MasterPassPresenter";
    private static final String TEMPLATE = "masterpass.html";
    private static final String[] TEMPLATE_KEYS = {"RequestToken", "CallbackURL", "MerchantCheckoutID"};
    private static final int RESULT_ERROR = 1;

    private final Context context;
    private final MasterPassView view;
    private final Bundle args;

    public MasterPassPresenter(Context context, MasterPassView view, Bundle args) {
        this.context = context;
        this.view = view;
        this.args = args;
    }

    public void start() {
        try {
            String html = PaymentUtils.readAssetText(context, TEMPLATE);
            for (String key : TEMPLATE_KEYS) {
                // Each {{Key}} becomes a quoted, escaped JSON string, so a missing extra becomes
                // "" and a value like req#7f3a% stays intact. The test expects the callback URL's
                // slashes escaped as \/.
                html = html.replace("{{" + key + "}}", JSONObject.quote(args.getString(key, "")));
            }
            view.loadHtmlContent(html);
        } catch (IOException e) {
            AppLog.error(TAG, "start: " + TEMPLATE, e);
            finishWithError(e.getMessage());
        }
    }

    public void onPageStarted(WebView webView, String url) {
        String callbackUrl = args.getString("CallbackURL", "");
        // Without a CallbackURL no page ends the checkout. The check runs on page start, before
        // the callback page itself loads.
        if (callbackUrl.isEmpty() || !PaymentUtils.stripQuery(url).equals(PaymentUtils.stripQuery(callbackUrl))) {
            return;
        }
        Uri uri = Uri.parse(url);
        String status = uri.getQueryParameter("mpstatus");
        // The status is compared case-insensitively, so SUCCESS also gives 0. A missing mpstatus
        // is null, which gives 1 and a null message.
        int code = "success".equalsIgnoreCase(status) ? 0 : RESULT_ERROR;
        // Tells the view the page's work is over before the result closes the screen.
        view.onFinished();
        view.finishWithResult(code, PaymentUtils.createResultIntent(code, status, PaymentUtils.uriToJson(uri)));
    }

    public void onPageFinished(WebView webView, String url) {
        AppLog.debug(TAG, "onPageFinished: " + url);
    }

    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        AppLog.info(TAG, "onReceivedError: " + errorCode + " " + description + " " + failingUrl);
        finishWithError(description);
    }

    public void onBackPressed() {
        view.showExitDialog();
    }

    public void onExitConfirmed() {
        view.finishWithResult(-999, PaymentUtils.createResultIntent(-999, "Buyer cancelled", ""));
    }

    private void finishWithError(String message) {
        view.showErrorToast();
        view.finishWithResult(RESULT_ERROR, PaymentUtils.createResultIntent(RESULT_ERROR, message, ""));
    }
}
