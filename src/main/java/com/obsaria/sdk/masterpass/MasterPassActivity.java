/*
 * Shows HTML supplied by MasterPassPresenter in the WebView inherited from BaseActivity. It
 * forwards page start, page finish and page error events, back presses and exit confirmation to
 * that presenter, which drives the activity back through the MasterPassView methods. onCreate
 * reads the exit dialog text from the launching Intent's extras and installs PageEventClient. Only
 * then does it create and start the presenter with the same extras. A back press does nothing by
 * itself: the presenter decides whether to call showExitDialog, confirming Exit hands control back
 * to it, and finishWithResult sets the result and closes the activity.
 */
package com.obsaria.sdk.masterpass;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import res.R;

import presenter.MasterPassPresenter;
import presenter.MasterPassView;

import payment.query.AppLog;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import core.BaseActivity;

public class MasterPassActivity extends BaseActivity implements MasterPassView{
    /**
     * Exit dialog title and message, filled in onCreate from the "ExitTitle" and "ExitMessage"
     * extras, with string resources used when either is missing or empty.
     */
    String exitTitle = "";
    String exitMessage = "";
    MasterPassPresenter presenter;

    @Override
    public void loadHtmlContent(String content) {
        // The content is passed as inline base64 data with a UTF-8 charset rather than loaded from
        // a URL, so '#', '%' and non-ASCII text in it are shown as they are.
        getWebView().loadData(Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING),
                "text/html; charset=utf-8", "base64");
    }

    @Override
    public void finishWithResult(int code, Intent data) {
        setResult(code, data);
        finish();
    }


    @Override
    public void showErrorToast() {
        Toast.makeText(this, R.string.error_message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFinished() {
       handleFinished();
    }

    @Override
    public void showExitDialog() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(exitTitle);
        builder1.setMessage(exitMessage);
        builder1.setPositiveButton("Exit", (dialog, which) -> onExitConfirmed(dialog, which));
        // Cancel only closes the dialog, because its handler does nothing.
        builder1.setNegativeButton("Cancel", MasterPassActivity::onExitCancelled);

        AlertDialog dialog = builder1.create();
        dialog.show();
    }


    private void onExitConfirmed(DialogInterface dialog, int which) {
        presenter.onExitConfirmed();
    }

    private static void onExitCancelled(DialogInterface dialog, int which) {

    }

   

    /**
     * Does not call super, so a back press never closes the activity directly; the presenter
     * decides what happens.
     */
    @Override
    public void onBackPressed() {
        presenter.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        AppLog.log("MasterPassActivity", "onCreate: ");
        Bundle args = getIntent().getExtras();
        // The client is installed before the presenter exists; nothing is loaded into the WebView
        // until presenter.start runs, so no page event can reach a null presenter.
        getWebView().setWebViewClient(new PageEventClient());
        // Extras are required; launching without any throws NullPointerException here.
        Objects.requireNonNull(args);
        exitTitle = args.getString("ExitTitle");
        exitMessage = args.getString("ExitMessage");
        if (TextUtils.isEmpty(exitTitle)) {
            exitTitle = getResources().getString(R.string.exit_title);
        }
        if (TextUtils.isEmpty(exitMessage)) {
            exitMessage = getResources().getString(R.string.exit_message);
        }

        // The presenter receives this activity both as its Context and as its view, together with
        // the full extras Bundle.
        presenter = new MasterPassPresenter(this, this, args);
        presenter.start();
    }


    /**
     * Passes the three WebView callbacks to the presenter unchanged; the error callback is the
     * four-argument form that takes a failing URL string.
     */
    class PageEventClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            presenter.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            presenter.onPageStarted(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            presenter.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
