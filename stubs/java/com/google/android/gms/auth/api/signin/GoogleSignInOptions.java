// Stand-in for Google Sign-In's GoogleSignInOptions.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    /**
     * Only the openid scope here; the Play services default also asks for the basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(Collections.singleton(new Scope("openid")));

    private final Set<Scope> mScopes;

    private GoogleSignInOptions(Set<Scope> scopes) {
        mScopes = scopes;
    }

    public static final class Builder {
        private final Set<Scope> mScopes;

        public Builder(GoogleSignInOptions options) {
            mScopes = new LinkedHashSet<>(options.mScopes);
        }

        public Builder requestId() {
            mScopes.add(new Scope("openid"));
            return this;
        }

        public Builder requestProfile() {
            mScopes.add(new Scope("profile"));
            return this;
        }

        public Builder requestEmail() {
            mScopes.add(new Scope("email"));
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            mScopes.add(scope);
            mScopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(Collections.unmodifiableSet(new LinkedHashSet<>(mScopes)));
        }
    }
}
