// Stand-in for the Install Referrer library's com.android.installreferrer.api.ReferrerDetails.
package com.android.installreferrer.api;

/**
 * Holds only the referrer string. The library's timestamps and instant-app flag are absent.
 */
public class ReferrerDetails {
    private final String installReferrer;

    ReferrerDetails(String installReferrer) {
        this.installReferrer = installReferrer;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }
}
