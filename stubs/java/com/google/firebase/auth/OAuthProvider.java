// Stand-in for Firebase Authentication's OAuthProvider.
package com.google.firebase.auth;

import java.util.ArrayList;
import java.util.List;

public class OAuthProvider {
    final String mProviderId;
    final List<String> mScopes;

    private OAuthProvider(String providerId, List<String> scopes) {
        mProviderId = providerId;
        mScopes = scopes;
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    public static class Builder {
        private final String mProviderId;
        private List<String> mScopes = new ArrayList<>();

        private Builder(String providerId) {
            mProviderId = providerId;
        }

        public Builder setScopes(List<String> scopes) {
            mScopes = new ArrayList<>(scopes);
            return this;
        }

        public OAuthProvider build() {
            return new OAuthProvider(mProviderId, mScopes);
        }
    }
}
