// Stand-in for Firebase Authentication's UserInfo.
package com.google.firebase.auth;

/**
 * Firebase's UserInfo also declares getUid and other getters, missing here.
 */
public interface UserInfo {
    String getDisplayName();

    String getEmail();
}
