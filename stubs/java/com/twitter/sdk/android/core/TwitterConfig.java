// Stand-in for Twitter Kit's TwitterConfig.
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {
    private final TwitterAuthConfig mAuthConfig;

    private TwitterConfig(TwitterAuthConfig authConfig) {
        mAuthConfig = authConfig;
    }

    public static class Builder {
        private TwitterAuthConfig mAuthConfig;

        public Builder(Context context) {
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            mAuthConfig = authConfig;
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(mAuthConfig);
        }
    }
}
