/*
 * Screen operations that PaymentPresenter calls; the implementation owns the WebView and the
 * activity. In finishWithResult, isValidResult is true for gateway results and false for a local
 * cancel.
 */
package core;

import android.content.Intent;
import android.webkit.WebView;

public interface PaymentView {

    void postEnrollment(String requestPayload);

    void showContent();

    void showWarningToast();

    void showErrorToast();

    void onInterrupted();

    void showPaymentExpired();

    void showInfoToast();

    void showPendingState();

    void requestCancelUrl(WebView webView);

    void readResult(WebView webView);

    void injectMultipleWindowScript(WebView webView);

    void loadPage(String url);

    void showExitConfirmation();

    void finishWithResult(int resultCode, Intent data, boolean isValidResult);
}
