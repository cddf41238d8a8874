// Stand-in for Twitter Kit's TwitterAuthConfig.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    /**
     * Discards both arguments, which Twitter Kit keeps as the app's consumer credentials.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
