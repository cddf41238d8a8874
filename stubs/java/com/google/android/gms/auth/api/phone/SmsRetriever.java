// Stand-in for Play services' com.google.android.gms.auth.api.phone.SmsRetriever: its client and the SMS_RETRIEVED broadcast's names.
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    /** A com.google.android.gms.common.api.Status parcelable. */
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    public static final String SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND";

    private static final SmsRetrieverClient client = new SmsRetrieverClient();

    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Context context) {
        // The context is ignored and every call returns the same client, whereas Play services
        // builds a client for the given context.
        return client;
    }
}
