// Stand-in for the Odnoklassniki Android SDK's OkAuthType.
package ru.ok.android.sdk.util;

public enum OkAuthType {
    /**
     * Only ANY of the SDK's auth types.
     */
    ANY
}
