// Stand-in for Play services' com.google.android.gms.auth.api.credentials.CredentialsClient: the hint picker is Play services' activity.
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

public class CredentialsClient {
    private static final String TAG = "StandIn";
    private static final String PICKER_ACTION = "com.google.android.gms.auth.api.credentials.PICKER";
    private static final String GMS_PACKAGE = "com.google.android.gms";

    private final Activity activity;

    CredentialsClient(Activity activity) {
        this.activity = activity;
    }

    /** The picker answers with a Credential; the stand-in does not pass the request on. */
    public PendingIntent getHintPickerIntent(HintRequest request) {
        Log.i(TAG, "CredentialsClient.getHintPickerIntent");
        Intent intent = new Intent(PICKER_ACTION).setPackage(GMS_PACKAGE);
        return PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
