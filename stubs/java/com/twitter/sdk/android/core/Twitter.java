// Stand-in for Twitter Kit's Twitter.
package com.twitter.sdk.android.core;

import android.util.Log;

public class Twitter {
    private Twitter() {
    }

    /**
     * Ignores the config and only logs, where Twitter Kit sets itself up here.
     */
    public static void initialize(TwitterConfig config) {
        Log.i("StandIn", "Twitter.initialize");
    }
}
