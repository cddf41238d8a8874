/*
 * Retrieves a verification code from an SMS for the activity. start registers one broadcast
 * receiver on the application context and asks Play services to listen; the retrieved message
 * arrives in onSmsRetrieved, which matches it against the compiled pattern and calls sendResult.
 * Each broadcast and each failed start ends in one smsRetrieveResult call on the activity from the
 * weak reference, or on GrymMobileActivity.getInstance once that reference is cleared. The
 * receiver field is the only state set after construction, and it is set under the object lock.
 */
package ru.selranex.dgismobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.selranex.logging.Log;

/**
 * Waits for the verification SMS through Play services' SMS Retriever and passes the first match
 * of the code pattern to smsRetrieveResult. A timeout, a failure or a message without a match
 * gives "", as a cancelled phone number request does.
 */
class SmsCodeRetriever {
    private static final String TAG = "Grym/SmsCodeRetriever";

    private final WeakReference<GrymMobileActivity> mActivity;
    private final Pattern mCodePattern;
    private BroadcastReceiver mReceiver = null;

    SmsCodeRetriever(WeakReference<GrymMobileActivity> activity, String regex) {
        mActivity = activity;
        // Compiled once here, so an invalid regex throws PatternSyntaxException from the
        // constructor, not during retrieval.
        mCodePattern = Pattern.compile(regex);
    }

    /**
     * Each call starts a new retrieval; the receiver is registered once, on the application
     * context.
     */
    void start() {
        try {
            GrymMobileActivity activity = getActivity();
            if (activity == null) {
                Log.e(TAG, "start: no activity");
                return;
            }
            // The application context outlives the activity, so the receiver and the retriever
            // client stay valid when the activity is recreated.
            final Context appContext = activity.getApplicationContext();
            // The receiver is registered before the retriever starts, so a message that arrives
            // right after start still reaches it.
            registerReceiver(appContext);
            SmsRetriever.getClient(appContext).startSmsRetriever()
                    .addOnSuccessListener(result -> Log.i(TAG, "SMS retriever started"))
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "Failed to start SMS retriever: ", e);
                        // A failed start still sends a result, so the caller is not left waiting
                        // for a message that will not come.
                        sendResult("");
                    });
        } catch (Throwable t) {
            Log.e(TAG, "start exception: ", t);
            sendResult("");
        }
    }

    private synchronized void registerReceiver(Context appContext) {
        // Repeated start calls reuse the first receiver; a second registration would deliver each
        // message twice.
        if (mReceiver != null)
            return;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onSmsRetrieved(intent);
            }
        };
        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Play services sends the broadcast from its own process, so the receiver is exported and
        // protected by the sender's permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(mReceiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(mReceiver, filter, SmsRetriever.SEND_PERMISSION, null);
        }
    }

    private void onSmsRetrieved(Intent intent) {
        String code = "";
        try {
            if (intent != null && SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Status status = intent.getParcelableExtra(SmsRetriever.EXTRA_STATUS);
                // A missing status is treated as an error, which falls to the last branch and
                // gives an empty code.
                int statusCode = status != null ? status.getStatusCode() : CommonStatusCodes.ERROR;
                if (statusCode == CommonStatusCodes.SUCCESS) {
                    String message = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                    Matcher matcher = mCodePattern.matcher(message != null ? message : "");
                    // find takes the first match anywhere in the text: with the regex \d{6} and
                    // the message "Code 123456, valid 5 min", the code is "123456".
                    if (matcher.find()) {
                        code = matcher.group();
                    } else {
                        Log.w(TAG, "The SMS contains no code");
                    }
                } else if (statusCode == CommonStatusCodes.TIMEOUT) {
                    Log.i(TAG, "SMS retriever timed out");
                } else {
                    Log.w(TAG, "SMS retriever status: " + statusCode);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "onSmsRetrieved exception: ", t);
        }
        // Runs on every path, so each broadcast produces exactly one result, empty unless a code
        // matched.
        sendResult(code);
    }

    private void sendResult(String code) {
        try {
            GrymMobileActivity activity = getActivity();
            if (activity == null) {
                Log.e(TAG, "sendResult: no activity");
                return;
            }
            // smsRetrieveResult catches Exception only, not UnsatisfiedLinkError.
            activity.smsRetrieveResult(code);
        } catch (Throwable t) {
            Log.e(TAG, "sendResult exception: ", t);
        }
    }

    private GrymMobileActivity getActivity() {
        GrymMobileActivity activity = mActivity != null ? mActivity.get() : null;
        // Falls back to the current instance when the activity given at construction has been
        // collected, for example after recreation.
        return activity != null ? activity : GrymMobileActivity.getInstance();
    }
}
