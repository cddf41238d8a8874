/*
 * Shows web mini-apps in a transparent WebView whose URL comes from the "url" argument. A bridge
 * object, held weakly, serves both as the WebViewClient and as the JavaScript interface "Bridge"
 * for page-to-app calls. App-to-page events go through sendHandleEvent, which runs the page's
 * global handler function on the UI thread. onCreateView assigns webView, so reloadContent,
 * backPressed and sendHandleEvent depend on it having run. An insets listener on the activity's
 * decor view pads the content clear of the status bar and keyboard, and onDestroyView removes it.
 */
package ru.selranex.dgismobile;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

import ru.selranex.logging.Log;

public class MiniAppsFragment extends Fragment {

    private static final String TAG = "Grym/MiniAppsFragment";

    /**
     * The referent must be a WebViewClient because of the cast in onCreateView; if it has already
     * been cleared there, the page loads with neither client nor "Bridge" interface.
     */
    WeakReference bridgeWeak_;
    private WebView webView;

    public MiniAppsFragment(WeakReference bridgeWeak) {
        this.bridgeWeak_ = bridgeWeak;
    }

    public void reloadContent() {
        webView.reload();
    }

    /**
     * Returns true when the web history consumed the back press, false so the caller handles it.
     */
    public boolean backPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void sendHandleEvent(String event, ValueCallback<String> callback) {

        // Without an attached activity the event is dropped and the callback is never invoked.
        Activity activity = getActivity();

        if (activity == null) {
            Log.e(TAG, "sendHandleEvent: No activity!");
            return;
        }
        activity.runOnUiThread(() -> {
            // The event is passed as a quoted JS string literal.
            String script = "handler(" + JSONObject.quote(String.valueOf(event)) + ")";
            // For the event ab"c the script is handler("ab\"c"); a null event becomes the string
            // "null". The callback receives the JavaScript result.
            webView.evaluateJavascript(script, callback);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_mini_apps, container, false);
        webView = v.findViewById(R.id.miniAppsView);
        View webViewLayout = v.findViewById(R.id.webViewLayout);
        Bundle args = getArguments();

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        if (bridgeWeak_.get() != null) {
            webView.setWebViewClient((WebViewClient) (bridgeWeak_.get()));
            webView.addJavascriptInterface(bridgeWeak_.get(), "Bridge");
        } else {
            Log.e(TAG, " There is no WebViewClient and JavascriptInterface");
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d(TAG + "/webView", cm.message());
                return true;
            }
        });

        // The URL is read from the fragment arguments under the key "url".
        webView.loadUrl(args.getString("url"));

        if (getActivity() != null && getActivity().getWindow() != null) {
            // The listener is installed on the decor view, so it outlives this fragment's views
            // unless onDestroyView clears it.
            ViewCompat.setOnApplyWindowInsetsListener(getActivity().getWindow().getDecorView(), (view, insets) -> {
                if (webViewLayout != null) {
                    final Insets imeInset = insets.getInsets(WindowInsetsCompat.Type.ime());
                    final int stableInsetBottom = insets.getStableInsetBottom();
                    // The bottom padding is the keyboard height minus the stable bottom inset: an
                    // 800 px keyboard over a 48 px navigation bar gives 752, and with the keyboard
                    // hidden 0 − 48 is clamped to 0.
                    final int delta = imeInset.bottom - stableInsetBottom;
                    webViewLayout.setPadding(0, insets.getStableInsetTop(), 0, delta <= 0 ? 0 : delta);
                }
                // Insets are returned unconsumed so the rest of the hierarchy still sees them.
                return insets;
            });
        } else {
            Log.e(TAG, " Cant setOnApplyWindowInsetsListener!");
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // The insets listener on the activity's decor view holds this fragment's views.
        if (getActivity() != null && getActivity().getWindow() != null) {
            ViewCompat.setOnApplyWindowInsetsListener(getActivity().getWindow().getDecorView(), null);
        }
        super.onDestroyView();
    }
}
