// Stand-in for Firebase Authentication's FirebaseUser.
package com.google.firebase.auth;

import java.util.Collections;
import java.util.List;

/**
 * Has no uid, unlike Firebase's FirebaseUser, whose getUid names the account.
 */
public class FirebaseUser {
    private final String mDisplayName;
    private final String mEmail;
    private final List<UserInfo> mProviderData;

    FirebaseUser(final String displayName, final String email) {
        mDisplayName = displayName;
        mEmail = email;
        // The one provider the user signed in with.
        mProviderData = Collections.<UserInfo>singletonList(new UserInfo() {
            @Override
            public String getDisplayName() {
                return displayName;
            }

            @Override
            public String getEmail() {
                return email;
            }
        });
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getEmail() {
        return mEmail;
    }

    public List<UserInfo> getProviderData() {
        return mProviderData;
    }
}
