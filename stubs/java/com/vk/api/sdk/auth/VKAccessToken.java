// Stand-in for the VK Android SDK's VKAccessToken.
package com.vk.api.sdk.auth;

import android.os.Bundle;

public class VKAccessToken {
    private final String mAccessToken;
    private final String mSecret;
    private final String mEmail;

    public VKAccessToken(String accessToken, String secret, String email) {
        mAccessToken = accessToken;
        mSecret = secret;
        mEmail = email;
    }

    /** Puts the token under "vk_access_token" as a Bundle of access_token, secret and email. */
    public void save(Bundle bundle) {
        final Bundle token = new Bundle();
        token.putString("access_token", mAccessToken);
        token.putString("secret", mSecret);
        token.putString("email", mEmail);
        bundle.putBundle("vk_access_token", token);
    }
}
