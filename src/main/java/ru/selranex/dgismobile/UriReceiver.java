/*
 * Activity that reads the incoming intent's URI on resume and routes it in one of three ways.
 * Authentication responses go to the main activity's processAuth. Internal deeplinks notify the
 * registered listeners and then start the main activity with the URI without its language part,
 * plus the referrer. Every other URI is opened in an external app. The activity finishes after
 * routing in every case, so it never stays on screen.
 */
package ru.selranex.dgismobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.ArraySet;

import ru.selranex.logging.Log;

public class UriReceiver extends Activity {

  private static final String TAG = "Grym/UriReceiver";
  private Uri mCurrentData = null;

  public interface UriReceivedListener {
    void onInternalUriAccepted(Intent intent);
  }
  /**
   * A static set, so listeners outlive any single activity instance and each listener is stored
   * once. Callers must remove their listeners to stop receiving callbacks.
   */
  private static ArraySet<UriReceivedListener> sListeners = new ArraySet<>();
  public static void addListener(UriReceivedListener listener) {
    sListeners.add(listener);
  }
  public static void removeListener(UriReceivedListener listener) {
    sListeners.remove(listener);
  }
  /**
   * A throwing or null listener is skipped, so the remaining listeners are still notified.
   */
  private static void notifyListenersOnInternalUri(Intent intent) {
    for (UriReceivedListener listener : sListeners) {
      if (listener != null) {
        try {
          listener.onInternalUriAccepted(intent);
        } catch (Throwable t) {
          Log.e(TAG, "Listener exception: ", t);
        }
      }
    }
  }

  @Override
  protected void onResume() {
    Log.i(TAG, "onResume");
    super.onResume();

    Intent intent = getIntent();
    mCurrentData = (intent != null) ? intent.getData() : null;
    if (mCurrentData != null) {
      Log.i(TAG, "Try to open: " + mCurrentData.toString());
    }

    if (DeeplinkDetector.isAuth(mCurrentData)) {
      Log.i(TAG, "Processing authentication response");
      GrymMobileActivity gmapp = GrymMobileActivity.getInstance();
      if (gmapp != null) gmapp.processAuth(intent);
    } else if (DeeplinkDetector.shouldOpenIn2GIS(mCurrentData, this)) {
      Log.i(TAG, "Processing internal deeplink");
      String referrer = null;
      try {
        // getReferrer may return null; the resulting NullPointerException is caught and the
        // referrer stays null, so no EXTRA_REFERRER is added.
        referrer = getReferrer().toString();
      } catch (NullPointerException e) {
        Log.e(TAG, "Failed to get extra referrer" + e);
      }
      notifyListenersOnInternalUri(intent);
      // Listeners receive the original intent, while the main activity gets the URI with the
      // language removed.
      startApp(DeeplinkDetector.getUriWithoutLang(mCurrentData), referrer);
    } else {
      Log.i(TAG, "Opening URL in external app");
      openUrlExternally(mCurrentData);
    }

    // Called after every branch, including when an auth response arrives but no main activity
    // instance exists.
    finish();
  }

  private boolean openUrlExternally(Uri uri) {
    return new UriSmartOpener(this).openUrlExternally(uri.toString());
  }

  /**
   * A null URI starts the main activity without data, and any failure to build or start the intent
   * is only logged.
   */
  private void startApp(Uri data, String referrer) {
    try {
      Log.i(TAG, "startApp");
      Intent intent = GrymMobileActivity.startAppIntent(this);
      if (data != null) {
        Log.i(TAG, "startApp: passing previous intent data");
        intent.setData(data);
      }
      if (referrer != null) {
        intent.putExtra(Intent.EXTRA_REFERRER, referrer);
      }
      Log.i(TAG, "startApp: starting main activity");
      startActivity(intent);
    } catch (Throwable t) {
      Log.e(TAG, "startApp exception: ", t);
    }
  }
}
