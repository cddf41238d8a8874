// Test side of the stand-ins: the Play Store's record of this install, read by the Install Referrer stand-in.
package standin;

public final class PlayStore {
    private static volatile String installReferrer = "";

    private PlayStore() {
    }

    /** The referrer the Play Store reports for this install; "" until set. */
    public static void installReferrer(String referrer) {
        installReferrer = referrer;
    }

    public static void reset() {
        installReferrer = "";
    }

    /** Wiring for InstallReferrerClient. */
    public static String referrer() {
        return installReferrer;
    }
}
