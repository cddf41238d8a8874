/*
 * Shows a single web page in a WebView with a title bar, a back button and a close button.
 * onCreate reads the title, url and isDarkMode extras, picks the matching layout and background
 * color, wires the listeners and clients, then loads the URL. The hardware back key and the back
 * button both step back through WebView history before leaving, while close always finishes. The
 * WebViewClient swaps the page for a progress bar during loads, and the WebChromeClient grants
 * geolocation only to the origin of the first URL.
 */
package ru.selranex.dgismobile;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class WebActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private LinearLayout closeButton;
    private LinearLayout backButton;
    private TextView titleText;
    private WebView webView;
    /**
     * Kept from the launching intent so isInitialOrigin can compare later geolocation requests
     * against it; it is set before loadUrl runs.
     */
    private String initialUrl;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        final String title = extras.getString("title");
        final String url = extras.getString("url");
        initialUrl = url;
        final boolean isDarkMode = extras.getBoolean("isDarkMode");
        // The layout must be set before the findViewById calls below, or those lookups return
        // null.
        setContentView(isDarkMode ? R.layout.dark_web_activity : R.layout.web_activity);

        progressBar = findViewById(R.id.progressBar);

        closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(closeHandler());

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(backHandler());

        titleText = findViewById(R.id.title);
        titleText.setText(title);

        webView = findViewById(R.id.webView);
        // JavaScript and DOM storage are enabled for the page. The transparent WebView background
        // lets the root color chosen from isDarkMode show through.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(chromeClient());
        webView.setWebViewClient(client());
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getRootView().setBackgroundColor(getResources().getColor(isDarkMode ? R.color.black91 : R.color.white));
        webView.loadUrl(url);

        Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Clearing translucent status and drawing system bar backgrounds are needed for the
            // bar colors set next to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0x33000000);
            window.setNavigationBarColor(Color.BLACK);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key is consumed only when the WebView could go back; otherwise default handling
        // runs and leaves the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && handleBackButtonClicked()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared by the back key and the back button: returns true after moving one step back in
     * history, and false when there is no history.
     */
    private boolean handleBackButtonClicked() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    private OnClickListener backHandler() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handleBackButtonClicked()) {
                    return;
                }
                // If web-view has nothing to rollback, close it
                onBackPressed();
            }
        };
    }

    private OnClickListener closeHandler() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes regardless of WebView history.
                finish();
            }
        };
    }

    private WebChromeClient chromeClient() {
        return new WebChromeClient() {
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
                // The prompt is answered at once: allowed only for the initial origin, with retain
                // false so the choice is not remembered for later requests.
                callback.invoke(origin, isInitialOrigin(origin), false);
            }
        };
    }

    /**
     * Compares scheme and host case-insensitively and port exactly. getPort is -1 when no port is
     * written, so an origin with explicit port 8443 checked against a URL without one gives 8443
     * versus -1 and is refused. A null origin or initial URL is also refused.
     */
    private boolean isInitialOrigin(final String origin) {
        if (origin == null || initialUrl == null) {
            return false;
        }
        final Uri requested = Uri.parse(origin);
        final Uri initial = Uri.parse(initialUrl);
        return requested.getScheme() != null
                && requested.getScheme().equalsIgnoreCase(initial.getScheme())
                && requested.getHost() != null
                && requested.getHost().equalsIgnoreCase(initial.getHost())
                && requested.getPort() == initial.getPort();
    }

    private WebViewClient client() {
        return new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Hides the WebView and shows the progress bar while each page load runs;
                // onPageFinished reverses both.
                view.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                progressBar.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

        };
    }
}
