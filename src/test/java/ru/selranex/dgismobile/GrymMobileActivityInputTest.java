/*
 * Robolectric tests showing that voice recognition, phone number hints and SMS codes reach the
 * native engine through GrymMobileActivity. setUp installs the Play Store and Google Play services
 * packages with a version code and adds a Play Store activity. It then launches the activity with
 * native pointer 1. Each test drives the result path and reads the native calls back from the
 * Calls record.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.speech.RecognizerIntent;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import standin.Calls;

@RunWith(RobolectricTestRunner.class)
public class GrymMobileActivityInputTest
{
    private GrymMobileActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp()
    {
        Calls.reset();
        // Play Store and Play services, as the hint picker and the SMS retriever need them.
        ShadowPackageManager pm = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        for (String name : new String[] { "com.android.vending", "com.google.android.gms" })
        {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.setLongVersionCode(240000);
            pm.installPackage(info);
        }
        pm.addActivityIfNotPresent(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"));
        activity = Robolectric.buildActivity(GrymMobileActivity.class).setup().get();
        activity.setActivityUtilPtr(1);
        shadow = shadowOf(activity);
    }

    @Test
    public void recognisedSpeechReachesEngine()
    {
        // The engine starts recognition under request code 5.
        Intent recognize = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Starting through the activity lets the shadow match the result to this intent and to
        // request code 5.
        activity.startActivityForResult(recognize, 5);
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("Red Square", "red square")));
        shadow.receiveResult(recognize, Activity.RESULT_OK, result);

        // Only the first recognition alternative is passed on, together with pointer 1 and the
        // request code.
        assertArrayEquals(new Object[][] { { 1L, 5, "Red Square" } },
                Calls.of("GrymMobileActivity.nativeVoiceRecognitionResult").toArray());
    }

    @Test
    public void pickedPhoneNumberReachesEngine()
    {
        activity.requestPhoneNumber();
        // The hint picker is started through an IntentSender under request code 6, so its results
        // are delivered directly with callOnActivityResult.
        assertEquals(6, shadow.getLastIntentSenderRequest().requestCode);

        Intent picked = new Intent().putExtra("com.google.android.gms.credentials.Credential", new Credential("+79001234567"));
        shadow.callOnActivityResult(6, Activity.RESULT_OK, picked);
        shadow.callOnActivityResult(6, Activity.RESULT_CANCELED, null);

        // A cancelled pick still reaches the engine, as an empty string.
        assertArrayEquals(new Object[][] { { 1L, "+79001234567" }, { 1L, "" } },
                Calls.of("GrymMobileActivity.nativePhoneRequestResult").toArray());
    }

    @Test
    public void smsCodeOfFourDigitsReachesEngine() throws Exception
    {
        // Here the sender is this process: it holds Play services' send permission.
        shadowOf(activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        // requestSmsCodeRetrieve is private, so it is called through reflection.
        Method request = GrymMobileActivity.class.getDeclaredMethod("requestSmsCodeRetrieve");
        request.setAccessible(true);
        sms(request, CommonStatusCodes.SUCCESS, "<#> Your code: 4821\nFA+9qCX9VSu");
        // A three-digit code is not accepted, so the engine gets an empty string, just as it does
        // on TIMEOUT with no message.
        sms(request, CommonStatusCodes.SUCCESS, "Code 482, valid 5 min");
        sms(request, CommonStatusCodes.TIMEOUT, null);

        // Each request starts a new retriever, so three requests give three calls.
        assertEquals(3, Calls.of("SmsRetrieverClient.startSmsRetriever").size());
        assertArrayEquals(new Object[][] { { 1L, "4821" }, { 1L, "" }, { 1L, "" } },
                Calls.of("GrymMobileActivity.nativeSmsCodeRetrieveResult").toArray());
    }

    /** The engine asks for the code; Play services broadcasts what it retrieved. */
    private void sms(Method request, int status, String message) throws Exception
    {
        // Each round asks for a code, broadcasts the status and message, and idles the main looper
        // so that the receiver runs before the next round.
        request.invoke(activity);
        Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        activity.sendBroadcast(retrieved);
        shadowOf(activity.getMainLooper()).idle();
    }
}
