/*
 * Builds one SocialNetwork per NetworkType for an activity and routes every network's login,
 * cancel and error callbacks into a single replaceable SocialNetworkManagerListener, tagging each
 * event with its network type. The static initialize sets up the VK SDK and the Facebook SDK, and
 * a static flag guards the Facebook setup so it runs only until it first succeeds.
 * askAuthorization chooses a network, logs it out and shows its login screen. handleActivityResult
 * then offers each activity result to the networks in turn until one of them claims it.
 * storeCredentials and restoreCredentials keep one pending login in a private preferences file, so
 * it can be replayed to a listener later and then cleared.
 */
package ru.selranex.socialnetwork;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.FacebookSdk;
import com.vk.api.sdk.VK;

import java.lang.ref.WeakReference;
import java.util.EnumMap;

import ru.selranex.logging.Log;
import ru.selranex.qsdk.GrymTrace;
import ru.selranex.qsdk.LogElapsed;

public class SocialNetworkManager {

    private static final String TAG = "Grym/SocNetManager";

    /**
     * Each forwarding callback copies this field into a local before the null check, so replacing
     * or clearing the listener between the check and the call cannot null the call target.
     */
    private SocialNetworkManagerListener mSocialNetworkManagerListener = null;
    /**
     * Held weakly so the manager does not keep the activity alive; once the activity is collected,
     * storeCredentials and restoreCredentials log a warning and do nothing.
     */
    private final WeakReference<Context> mContext;
    private final EnumMap<NetworkType, SocialNetwork> mSocialNetworks;

    /**
     * Constant order is part of the contract because askAuthorization(int) indexes values(): 0
     * selects Vkontakte and 6 selects Sber. Inserting or reordering constants changes which
     * network a given integer picks.
     */
    public enum NetworkType {
        Vkontakte,
        Facebook,
        Twitter,
        GooglePlus,
        Odnoklassniki,
        Apple,
        Sber
    }

    public SocialNetworkManager(final Activity activity)
    {
        mContext = new WeakReference<>(activity);
        // EnumMap iterates in declaration order, so handleActivityResult always asks Vkontakte
        // first and Sber last.
        mSocialNetworks = new EnumMap<>(NetworkType.class);
        mSocialNetworks.put(NetworkType.Vkontakte, new SocialNetworkVkontakte(activity));
        mSocialNetworks.put(NetworkType.Facebook, new SocialNetworkFacebook(activity));
        mSocialNetworks.put(NetworkType.Twitter, new SocialNetworkTwitter(activity));
        mSocialNetworks.put(NetworkType.GooglePlus, new SocialNetworkGooglePlus(activity));
        mSocialNetworks.put(NetworkType.Odnoklassniki, new SocialNetworkOdnoklassniki(activity));
        mSocialNetworks.put(NetworkType.Apple, new SocialNetworkApple(activity));
        mSocialNetworks.put(NetworkType.Sber, new SocialNetworkSber(activity));

        // Each anonymous listener captures its own loop value of networkType, so the manager
        // listener learns which network raised the event.
        for(final NetworkType networkType : mSocialNetworks.keySet())
        {
            mSocialNetworks.get(networkType).setSocialNetworkListener(new SocialNetworkListener() {
                @Override
                public void login(String token, String secret, String email, String userName, String idToken)
                {
                    SocialNetworkManagerListener listener = mSocialNetworkManagerListener;
                    if (listener != null) {
                        listener.login(networkType, token, secret, email, userName, idToken);
                    }
                }

                @Override
                public void cancel()
                {
                    SocialNetworkManagerListener listener = mSocialNetworkManagerListener;
                    if (listener != null) {
                        listener.cancel(networkType);
                    }
                }

                @Override
                public void error(final String aMessage)
                {
                    SocialNetworkManagerListener listener = mSocialNetworkManagerListener;
                    if (listener != null) {
                        listener.error(networkType, aMessage);
                    }
                }
            });
        }
    }

    /**
     * Set only after sdkInitialize returns normally, so a failed attempt is retried on the next
     * call.
     */
    private static volatile boolean mFacebookInitialized = false;

    /**
     * The method is synchronized, so two concurrent callers cannot both run sdkInitialize. It
     * returns true when the SDK was already set up or was just set up, and false when setup threw.
     */
    public static synchronized boolean initializeFacebookOnly(final Context context) {
        if (mFacebookInitialized) {
            Log.i(TAG, "initializeFacebookOnly: already initialized.");
            return true;
        }
        try {
            Log.i(TAG, "initializeFacebookOnly: initializing...");
            LogElapsed fbInitLog = new LogElapsed("FacebookSdkInitialize");
            FacebookSdk.sdkInitialize(context);
            fbInitLog.end();
            Log.i(TAG, "FacebookSdk initialized successfully.");
            mFacebookInitialized = true;
            return true;
        } catch (Throwable exc) {
            Log.e(TAG, "FacebookSdk init failed: ", exc);
            return false;
        }
    }

    /**
     * A VK failure is only logged and does not stop the Facebook setup that follows, because each
     * step catches its own Throwable.
     */
    public static void initialize(final Application application)
    {
        GrymTrace.beginSection("SocialNetworkManager.initialize");
        try {
            Log.i(TAG, "initialize");
            VK.initialize(application);
            Log.i(TAG, "VKSdk initialized successfully.");
        } catch (Throwable exc) {
            Log.e(TAG, "Failed to initialize SDK: ", exc);
        }
        initializeFacebookOnly(application);
        GrymTrace.endSection();
    }

    public void setSocialNetworkManagerListener(final SocialNetworkManagerListener aListener)
    {
        mSocialNetworkManagerListener = aListener;
    }

    /**
     * Replays the login saved by storeCredentials to the given listener, not to the field
     * listener, and then wipes the preferences file. It returns early and leaves storage untouched
     * on a null context, a null listener or no stored type. An unknown type name makes valueOf
     * throw IllegalArgumentException, which is caught, so the entry is kept. Any missing string
     * reads as "".
     */
    public void restoreCredentials(final SocialNetworkManagerListener aListener) {
        try {
            Log.i(TAG, "restoreCredentials");
            final Context ctx = mContext.get();
            if (ctx == null || aListener == null) {
                Log.w(TAG, "restoreCredentials: context or listener is null!");
                return;
            }
            SharedPreferences tempPreferences = ctx.getSharedPreferences(PREFERENCE_AUTH_STORAGE, Context.MODE_PRIVATE);
            String networkTypeName = tempPreferences.getString(PREFERENCE_NETWORK_TYPE_KEY, "");
            if (networkTypeName.isEmpty()) {
                Log.w(TAG, "restoreCredentials: empty networkTypeName");
                return;
            }
            NetworkType networkType = NetworkType.valueOf(networkTypeName);
            String accessToken = tempPreferences.getString(PREFERENCE_TOKEN_KEY, "");
            String accessSecret = tempPreferences.getString(PREFERENCE_SECRET_KEY, "");
            String email = tempPreferences.getString(PREFERENCE_EMAIL_KEY, "");
            String username = tempPreferences.getString(PREFERENCE_USERNAME_KEY, "");
            String redirectUri = tempPreferences.getString(PREFERENCE_REDIRECT_URI_KEY, "");
            Log.i(TAG, "restoreCredentials: doing login...");
            // The stored redirect URI value is passed in the listener's sixth position, which is
            // named idToken.
            aListener.login(networkType, accessToken, accessSecret, email, username, redirectUri);
            // The clear runs only after login returns. If the listener throws, the catch skips the
            // clear and the entry survives for the next call.
            tempPreferences.edit().clear().apply();
        } catch (Throwable t) {
            Log.e(TAG, "Failed to call `sendCredentials`", t);
        }
    }

    /**
     * Overwrites any previously stored login with a single entry. A null networkType makes name()
     * throw, which is caught, so nothing is written. A null string value given to putString
     * removes that key, and restoreCredentials then reads it as "".
     */
    public void storeCredentials(final NetworkType networkType, final String accessToken, final String accessSecret,
                                 final String email, final String username, final String redirectUri) {
        try {
            Log.i(TAG, "storeCredentials");
            final Context ctx = mContext.get();
            if (ctx == null) {
                Log.w(TAG, "storeCredentials: null context!");
                return;
            }
            SharedPreferences tempPreferences = ctx.getSharedPreferences(PREFERENCE_AUTH_STORAGE, Context.MODE_PRIVATE);
            tempPreferences.edit()
                    .putString(PREFERENCE_NETWORK_TYPE_KEY, networkType.name())
                    .putString(PREFERENCE_TOKEN_KEY, accessToken)
                    .putString(PREFERENCE_SECRET_KEY, accessSecret)
                    .putString(PREFERENCE_EMAIL_KEY, email)
                    .putString(PREFERENCE_USERNAME_KEY, username)
                    .putString(PREFERENCE_REDIRECT_URI_KEY, redirectUri)
                    .apply();
        } catch (Throwable t) {
            Log.e(TAG, "Failed to call `storeCredentials`", t);
        }
    }

    /**
     * Maps an integer to a network by ordinal. With seven constants, 4 selects Odnoklassniki,
     * while -1 or 7 is only logged and ignored.
     */
    public void askAuthorization(int networkType) {
        Log.i(TAG, "askAuthorization " + networkType);
        final NetworkType[] networkTypes = NetworkType.values();
        if (0 <= networkType && networkTypes.length > networkType) {
            askAuthorization(networkTypes[networkType]);
        }
    }

    /**
     * logOut runs before showAuthorization so each request starts from a signed-out state. Any
     * Throwable from either call, such as from Twitter's logOut, which does not catch its own
     * errors, is caught here.
     */
    private void askAuthorization(final NetworkType networkType) {
        try {
            Log.i(TAG, "askAuthorization " + networkType.name());
            SocialNetwork socialNetwork = mSocialNetworks.get(networkType);
            if (socialNetwork != null) {
                socialNetwork.logOut();
                socialNetwork.showAuthorization();
            }
        } catch(Throwable t) {
            Log.e(TAG, "Error: ", t);
        }
    }

    /**
     * Returns true as soon as one network claims the result, and later networks are then not
     * asked. Twitter and Odnoklassniki always return false, so the loop continues past them. A
     * throw from any network ends the loop and yields false.
     */
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        try {
            Log.i(TAG, "handleActivityResult");
            if(mSocialNetworks != null)
            {
                for (NetworkType networkType:mSocialNetworks.keySet())
                {
                    if(mSocialNetworks.get(networkType).handleActivityResult(requestCode, resultCode, data)) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error: ", t);
        }
        return false;
    }

    /**
     * The file name and keys are shared by storeCredentials and restoreCredentials. Renaming any
     * of them orphans an entry that has already been stored.
     */
    private final static String PREFERENCE_AUTH_STORAGE = "PREFERENCE_AUTH_STORAGE";
    private final static String PREFERENCE_NETWORK_TYPE_KEY = "NETWORK_TYPE";
    private final static String PREFERENCE_TOKEN_KEY = "TOKEN";
    private final static String PREFERENCE_SECRET_KEY = "SECRET";
    private final static String PREFERENCE_EMAIL_KEY = "EMAIL";
    private final static String PREFERENCE_USERNAME_KEY = "USERNAME";
    private final static String PREFERENCE_REDIRECT_URI_KEY = "REDIRECT_URI";
}
