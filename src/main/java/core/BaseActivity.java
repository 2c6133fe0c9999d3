/*
 * Hosts a JavaScript-enabled WebView, a message view that can take its place, and a status line,
 * all bound in onCreate from the activity_base layout. Subclasses drive the screen through the
 * getters and the two show methods, and each show method hides the other view. The getters return
 * null until onCreate has run.
 */
package core;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import res.R;

/**
 * Base of the SDK's web screens: a WebView, a message view for when the page can't go on, and a
 * status line.
 */
public class BaseActivity extends ComponentActivity {

    private WebView webView;
    private View messageView;
    private TextView messageText;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        webView = findViewById(R.id.web_view);
        messageView = findViewById(R.id.message_view);
        messageText = findViewById(R.id.message_text);
        statusText = findViewById(R.id.status_text);
        // JavaScript is enabled here, before any subclass loads a page, so every page shown in
        // this view can run scripts.
        webView.getSettings().setJavaScriptEnabled(true);
    }

    public WebView getWebView() {
        return webView;
    }

    public void showWebContent() {
        messageView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the page and shows the message; the text itself is set by callers through
     * getMessageText.
     */
    public void showMessageView() {
        webView.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
    }

    public TextView getMessageText() {
        return messageText;
    }

    public TextView getStatusText() {
        return statusText;
    }

    /**
     * The page's work is over: stop it and hide it while the screen closes.
     */
    public void handleFinished() {
        // Stops any load still in progress before the page is hidden.
        webView.stopLoading();
        webView.setVisibility(View.GONE);
    }
}
