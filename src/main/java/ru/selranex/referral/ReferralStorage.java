/*
 * Fetches the Play install referrer once, turns its query-string form into a JSON object of
 * decoded key/value pairs, and keeps it as one string in private SharedPreferences. initReferral
 * first checks whether any value is stored. If none is, it connects an InstallReferrerClient,
 * whose asynchronous callback parses and stores the referrer, or stores "{}" when the feature is
 * unsupported or the service is unavailable, and then ends the connection. getReferral reads the
 * stored string and falls back to "{}". Because a stored "{}" counts as already initialized, a
 * rejected or unavailable referrer is not requested again.
 */
package ru.selranex.referral;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.net.URLDecoder;

import org.json.JSONObject;

import ru.selranex.dgismobile.GrymMobileActivity;
import ru.selranex.logging.Log;

public class ReferralStorage {
  private static final String TAG = "Grym/ReferralStorage";
  private static final String PREFERENCE_REFERRAL_STORAGE = "PREFERENCE_REFERRAL_STORAGE";
  private static final String REFERRAL_KEY = "REFERRAL";
  private static final String REFERRAL_DEFAULT_VALUE = "{}";

  /**
   * Written with apply(), so the write is asynchronous; initReferral and getReferral read the same
   * preference file and key.
   */
  private static void recordReferral(final Context context, final String referral) {
    context.getSharedPreferences(PREFERENCE_REFERRAL_STORAGE, Context.MODE_PRIVATE).edit().putString(REFERRAL_KEY, referral).apply();
  }

  /**
   * Example: "utm_source=google&foo=a%20b" gives {"utm_source":"google","foo":"a b"}, while
   * "foo=1" has no key starting with "utm_" and gives "{}". A null referral throws inside the try
   * and also yields "{}".
   */
  private static String referralToJson(final String referral) {
    try {
      String json = referral;
      JSONObject data = new JSONObject();
      boolean isReferralValid = false;
      for (String pair : json.split("&")) {
        // With several '=' only the first two pieces count: "a=b=c" stores a→"b". A pair with no
        // '=', such as "flag", stores flag→"". A duplicate key keeps its last value.
        String[] kv = pair.split("=");
        // Each key and value is decoded after the split, so an encoded "&" or "=" stays in it.
        String key = kv.length >= 1 ? URLDecoder.decode(kv[0], "UTF-8") : "";
        String value = kv.length >= 2 ? URLDecoder.decode(kv[1], "UTF-8") : "";
        // Empty keys, from "&&", a leading "&" or a pair like "=x", are skipped and do not count
        // toward validity.
        if (!key.isEmpty()) {
          data.put(key, value);
          if (key.startsWith("utm_")) {
            isReferralValid = true;
          }
        }
      }
      if (isReferralValid) {
        json = data.toString();
      } else {
        Log.d(TAG, "Invalid referral data, ignoring: " + json);
        json = REFERRAL_DEFAULT_VALUE;
      }
      return json;
    } catch (Throwable t) {
      Log.e(TAG, "referralToJson exception: ", t);
    }
    return REFERRAL_DEFAULT_VALUE;
  }

  public static void initReferral(final Context context) {
    try {
      // The null default separates "never stored" from a stored "{}"; only the first case starts a
      // new request.
      String referral = context.getSharedPreferences(PREFERENCE_REFERRAL_STORAGE, Context.MODE_PRIVATE).getString(REFERRAL_KEY, null);
      if (referral != null) {
        Log.i(TAG, "initReferral: already initialized.");
      } else {
        Log.i(TAG, "initReferral: connecting to client...");
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        // The listener runs later, after this method has returned, so the stored value may not be
        // there yet when getReferral is next called.
        referrerClient.startConnection(new InstallReferrerStateListener() {
          @Override
          public void onInstallReferrerSetupFinished(int responseCode) {
            try {
              switch (responseCode) {
                case InstallReferrerClient.InstallReferrerResponse.OK:
                  ReferrerDetails installReferrer = referrerClient.getInstallReferrer();
                  String rawReferral = installReferrer.getInstallReferrer();
                  String rawJsonReferral = referralToJson(rawReferral);
                  Log.d(TAG, "initReferral: got response with referral = " + rawReferral + " => " + rawJsonReferral);
                  recordReferral(context, rawJsonReferral);
                  // Listeners are notified only on this path, once the parsed referral has been
                  // stored.
                  GrymMobileActivity.sendReferralChanged();
                  break;
                case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                  Log.d(TAG, "initReferral: feature not supported by current Google Play app.");
                  recordReferral(context, REFERRAL_DEFAULT_VALUE);
                  break;
                case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                  Log.d(TAG, "initReferral: service unavailable.");
                  recordReferral(context, REFERRAL_DEFAULT_VALUE);
                  break;
                // Other codes store nothing, so the next initReferral call connects and tries
                // again.
                default:
                  Log.d(TAG, "initReferral: unexpected code: " + responseCode);
              }
            } catch (Throwable t) {
              Log.e(TAG, "onInstallReferrerSetupFinished exception: ", t);
            } finally {
              // Runs on every path, including after an exception in the switch, so the client
              // connection is always released.
              referrerClient.endConnection();
            }
          }

          @Override
          public void onInstallReferrerServiceDisconnected() {
            Log.d(TAG, "initReferral: disconnected.");
          }
        });
      }
    } catch (Throwable t) {
      Log.e(TAG, "initReferral: exception while getting referral: ", t);
    }
  }

  /**
   * Returns the JSON stored by initReferral, or "{}" when nothing has been stored yet or reading
   * throws.
   */
  public static String getReferral(final Context context) {
    try {
      return context.getSharedPreferences(PREFERENCE_REFERRAL_STORAGE, Context.MODE_PRIVATE).getString(REFERRAL_KEY, REFERRAL_DEFAULT_VALUE);
    } catch (Throwable t) {
      Log.e(TAG, "getReferral: exception while reading saved referral: ", t);
    }
    return REFERRAL_DEFAULT_VALUE;
  }
}
