package ru.selranex.referral;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.selranex.dgismobile.GrymMobileActivity;
import standin.Calls;
import standin.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class ReferralStorageTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        // Calls and PlayStore keep static state, so without these resets one test's recorded calls
        // or referrer would leak into the next.
        Calls.reset();
        PlayStore.reset();
    }

    private void installPlayStore()
    {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(context.getPackageManager()).installPackage(store);
    }

    private void idle()
    {
        // Runs the posted referrer answer. Nothing is stored until it has run.
        shadowOf(context.getMainLooper()).idle();
    }

    @Test
    public void utmReferrerIsStoredAsJsonAndEngineTold() throws Exception
    {
        installPlayStore();
        PlayStore.installReferrer("utm_source=google-play&utm_medium=organic&gclid=x1");
        // The launch asks for the referrer; the engine links before the answer arrives.
        ActivityController<GrymMobileActivity> launch = Robolectric.buildActivity(GrymMobileActivity.class).create();
        // The assertions below expect one nativeReferralChanged call in all, after both this link
        // and the referrer's arrival.
        launch.get().setActivityUtilPtr(1);
        idle();

        // The query string comes back as a JSON object keyed by parameter name, so gclid=x1
        // becomes "gclid":"x1".
        JSONObject stored = new JSONObject(ReferralStorage.getReferral(context));
        assertEquals("google-play", stored.getString("utm_source"));
        assertEquals("organic", stored.getString("utm_medium"));
        assertEquals("x1", stored.getString("gclid"));
        assertEquals(1, Calls.of("GrymMobileActivity.nativeReferralChanged").size());
    }

    @Test
    public void noUtmOrNoPlayStoreGivesEmptyJson()
    {
        // Without a Play Store "{}" is stored, and the referrer is not asked for again.
        ReferralStorage.initReferral(context);
        idle();
        installPlayStore();
        PlayStore.installReferrer("utm_source=late");
        ReferralStorage.initReferral(context);
        idle();
        assertEquals("{}", ReferralStorage.getReferral(context));

        // Removing this preferences file clears what the first part stored, so the next
        // initReferral starts afresh with the store installed.
        context.deleteSharedPreferences("PREFERENCE_REFERRAL_STORAGE");
        PlayStore.installReferrer("gclid=x1&source=ads");
        ReferralStorage.initReferral(context);
        idle();
        // This referrer has a gclid but no utm_ parameter, and it still gives {}.
        assertEquals("{}", ReferralStorage.getReferral(context));
    }
}
