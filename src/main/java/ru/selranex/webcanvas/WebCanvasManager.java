/*
 * Connects a native owner, identified by native_ptr_, to a web page shown in a fragment.
 * openCanvas adds the fragment on the UI thread and registers this object as the back handler.
 * When a page finishes loading, onPageFinished passes it the stored initial data through
 * init(...). The page reports events through emit. These are forwarded to native code, or they
 * open a link, reload the page or close the canvas. Closing removes the fragment, unregisters the
 * back handler, pops the back stack and calls webCanvasClosed. fragment_ is shared between the UI
 * thread and the page's bridge thread.
 */
package ru.selranex.webcanvas;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selranex.dgismobile.GrymMobileActivity;
import ru.selranex.dgismobile.MiniAppsFragment;
import ru.selranex.dgismobile.SystemBackHandler;
import ru.selranex.logging.Log;

public class WebCanvasManager extends WebViewClient implements SystemBackHandler {

    private static final String TAG = "Grym/WebCanvasManager/";
    /**
     * Read on the JavaScript bridge thread in handleEvent; volatile makes the constructor's write
     * visible there.
     */
    private volatile long native_ptr_ = 0;
    private MiniAppsFragment fragment_;
    private String initialData_;
    private GrymMobileActivity activity_;

    public WebCanvasManager(final long native_ptr) {
        native_ptr_ = native_ptr;
        // Taken once from native getActivity; the cast throws if that activity is not a
        // GrymMobileActivity, and a null activity turns the public methods into logged no-ops.
        activity_ = (GrymMobileActivity) getActivity();
    }

    @Override
    public boolean handleBackPressed() {
        return tryBackHandle();
    }

    // WebViewClient inheritance methods
    @Override
    public boolean shouldOverrideUrlLoading(final @NonNull WebView view, final WebResourceRequest request) {
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageFinished(final @NonNull WebView view, final @NonNull String url) {
        // String.valueOf turns a null initialData_ into the text "null", and quote escapes it into
        // a JS string literal: {"a":1} becomes init("{\"a\":1}").
        String javascript = "init(" + JSONObject.quote(String.valueOf(initialData_)) + ")";
        view.evaluateJavascript(javascript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d(TAG, "init status: " + s);
            }
        });
    }

    @Override
    public void onReceivedError(final @NonNull WebView view, final WebResourceRequest request, final @NonNull WebResourceError error) {
        Log.e(TAG, "onReceivedErrorFromWebView: " + error.getDescription());
        super.onReceivedError(view, request, error);
    }
    // WebViewClient inheritance methods end

    public void openCanvas(final String path, final String initialData) {
        if (activity_ == null) {
            Log.e(TAG, "openCanvas: There is no activity!");
            return;
        }
        // Stored before posting to the UI thread so that onPageFinished, which runs later, finds
        // it.
        initialData_ = initialData;
        activity_.runOnUiThread(() -> {
            try {
                FragmentManager fm = activity_.getSupportFragmentManager();
                Fragment fragment = fm.findFragmentByTag(FRAGMENT_TAG);

                // Only one canvas can be open at a time: a second open while the tagged fragment
                // exists only logs.
                if (fragment != null) {
                    Log.e(TAG, "Fragment already exist!");
                    return;
                }

                // The fragment receives this client only through a weak reference.
                WeakReference<WebViewClient> client = new WeakReference<>(this);
                fragment_ = new MiniAppsFragment(client);
                Bundle arguments = new Bundle();
                arguments.putSerializable("url", path);
                arguments.putSerializable("initialData", initialData);
                fragment_.setArguments(arguments);

                FragmentTransaction t = fm.beginTransaction();
                t.add(android.R.id.content, fragment_, FRAGMENT_TAG);
                // The back stack entry is what fm.popBackStack in closeWebCanvas removes.
                t.addToBackStack(FRAGMENT_TAG);
                t.commit();
                // From here on, back presses go to handleBackPressed until closeWebCanvas
                // unregisters this handler.
                activity_.registerSystemBackHandler(this);
                activity_.addFragment(fragment_);
            } catch (Throwable e) {
                Log.e(TAG, "exception: ", e);
            }
        });
    }

    /**
     * Needs an open canvas; the fragment receives the JSON text, and the page's reply is only
     * logged.
     */
    public void updateData(final @NonNull String jsonObject) {
        if (activity_ == null || fragment_ == null) {
            Log.e(TAG, "updateData: There is no fragment or activity!");
            return;
        }
        ValueCallback<String> valueCallback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.d(TAG, "sendHandleEvent result " + s);
            }
        };

        fragment_.sendHandleEvent(jsonObject, valueCallback);
    }

    /**
     * Called by page script on a bridge thread, not the UI thread. Input looks like
     * {"type":"closeApp","payload":{...}}. A missing type, or a payload that is not an object,
     * returns false. A missing payload gives an empty eventData.
     */
    @JavascriptInterface
    public boolean emit(@NonNull String jsonObjectStr) {
        String eventType = "";
        String eventData = "";
        try {
            JSONObject result = new JSONObject(jsonObjectStr);
            eventType = result.getString("type");
            if (result.has(PAYLOAD)) {
                eventData = result.getJSONObject(PAYLOAD).toString();
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONObject error " + e.toString());
            return false;
        }

        return handleEvent(eventType, eventData);
    }

    /**
     * Returns true when the event is handled; the unimplemented types return false just like
     * unknown ones.
     */
    private boolean handleEvent(final String eventType, final String eventData) {
        Log.d(TAG, "handleEvent: " + eventType);
        switch (eventType) {
            case "fatalError":
            //FALL THROUGH
            case "requirePhoneConfirm":
            //FALL THROUGH
            case "requireLogin":
            //FALL THROUGH
            case "storageSet":
                //not implemented
                return false;
            case "openUrl":
                openUrl(eventData);
                // closeWebCanvas only posts the removal, so webCanvasClosed reaches native code
                // before the fragment has actually gone.
                closeWebCanvas();
                webCanvasClosed(native_ptr_);
                return true;
            case "sendBssScreen":
                sendBssScreen(native_ptr_, eventData);
                return true;
            case "sendBssView":
                sendBssView(native_ptr_, eventData);
                return true;
            case "sendBssAction":
                sendBssAction(native_ptr_, eventData);
                return true;
            case "closeApp":
                closeWebCanvas();
                webCanvasClosed(native_ptr_);
                return true;
            case "reload":
                // Fragment and WebView work must run on the UI thread, while this method runs on
                // the bridge thread.
                activity_.runOnUiThread(() -> {
                    fragment_.reloadContent();
                });
                return true;
            default:
                Log.i(TAG, "Unknown event: " + eventType);
                return false;
        }
    }

    /**
     * Lets the page handle the back press first; if it declines, the canvas closes. Once a canvas
     * is open this always returns true, even when the wait fails, so the activity never handles
     * that press itself.
     */
    private boolean tryBackHandle() {
        if (activity_ == null || fragment_ == null) {
            Log.e(TAG, "handleBackPressed: There is no fragment or activity!");
            return false;
        }
        Callable<Boolean> callable;
        callable = new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return fragment_.backPressed();
            }
        };

        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise; get blocks until backPressed has returned.
        FutureTask<Boolean> futureTask = new FutureTask<Boolean>(callable);
        activity_.runOnUiThread(futureTask);
        try {
            if (futureTask.get()) {
                return true;
            }
            closeWebCanvas();
            webCanvasClosed(native_ptr_);
        } catch (ExecutionException e) {
            Log.e(TAG, e.toString());
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
        }

        return true;
    }

    private void closeWebCanvas() {
        if (activity_ == null || fragment_ == null) {
            Log.e(TAG, "handleBackPressed: There is no fragment or activity!");
            return;
        }
        // Fragments change on the main thread only; emit calls this on the page's bridge thread.
        activity_.runOnUiThread(() -> {
            if (fragment_ == null) return; // Already closed by an earlier call.
            activity_.removeFragment(fragment_);
            activity_.unregisterSystemBackHandler(this);
            FragmentManager fm = activity_.getSupportFragmentManager();
            fm.popBackStack();
            // A null fragment_ marks the canvas closed, so updateData, tryBackHandle and later
            // closes do nothing.
            fragment_ = null;
        });
    }

    private void openUrl(@NonNull final String urlStr) {
        // Uses the activity from native code at call time, not the one cached in activity_.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            // The payload's JSON carries the link in its "url".
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(new JSONObject(urlStr).getString("url")));
            activity.startActivity(i);
        } catch (RuntimeException | JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    private static final String PAYLOAD = "payload";
    private static final String FRAGMENT_TAG = "WEB_CANVAS_FRAGMENT";

    /**
     * Each native callback receives the pointer captured in the constructor to identify its owner.
     */
    public native void sendBssScreen(long native_ptr, String dataStr);

    public native void sendBssView(long native_ptr, String dataStr);

    public native void sendBssAction(long native_ptr, String dataStr);

    public native void webCanvasClosed(long native_ptr);

    public native Activity getActivity();
}
