/*
 * Serves as the default manager listener: it only logs each event with the network name, using
 * "<null>" for a null type or message. Subclasses override its methods to act on logins,
 * cancellations and errors.
 */
package ru.selranex.socialnetwork;

import ru.selranex.logging.Log;

public class SocialNetworkManagerListener {

    private static final String TAG = "Grym/SocNetMgrListener";

    /**
     * Logs only the network name; the tokens, secret, email and username are not logged.
     */
    public void login(SocialNetworkManager.NetworkType networkType, String userToken, String userSecret,
                      String email, String username, String idToken)
    {
        Log.i(TAG, "login: " + (networkType == null ? "<null>" : networkType.name()));
    }

    public void cancel(SocialNetworkManager.NetworkType networkType)
    {
        Log.i(TAG, "cancel: " + (networkType == null ? "<null>" : networkType.name()));
    }

    public void error(SocialNetworkManager.NetworkType networkType, String message)
    {
        Log.i(TAG, "error: " + (networkType == null ? "<null>" : networkType.name())
                + ", message: " + (message == null ? "<null>": message));
    }
}
