/*
 * Runs every social network sign-in through the activity and records what the engine hears.
 * showAuthentication calls the activity from a separate thread, as the engine does. signIn then
 * answers the started login activity, or the web OAuth flow for NetworkType.Apple, and polls until
 * a nativeAuthentication call appears. heard merges the Success, Cancel, Error and Restore calls
 * into one array, each prefixed by its kind, ordered by kind and not by call time.
 */
package ru.selranex.dgismobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import ru.selranex.socialnetwork.SocialNetworkManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Calls;
import standin.OAuthWeb;

@RunWith(RobolectricTestRunner.class)
public class GrymMobileActivitySignInTest
{
    private GrymMobileActivity activity;

    @Before
    public void setUp()
    {
        OAuthWeb.reset();
        activity = Robolectric.buildActivity(GrymMobileActivity.class).setup().get();
        // Drops any activity started for a result during setup, so signIn reads only the one that
        // showAuthentication starts.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { }
    }

    /** The engine's nativeAuthentication calls, each as its kind followed by its arguments. */
    static Object[] heard()
    {
        List<Object[]> heard = new ArrayList<>();
        for (String kind : new String[] { "Success", "Cancel", "Error", "Restore" })
            for (Object[] args : Calls.of("GrymMobileActivity.nativeAuthentication" + kind))
            {
                List<Object> call = new ArrayList<>(Arrays.asList(args));
                call.add(0, kind);
                // Each entry becomes its kind followed by the network number and the rest of the
                // call's arguments.
                heard.add(call.toArray());
            }
        return heard.toArray();
    }

    /** The engine's call, from its own thread. */
    private void showAuthentication(int network) throws InterruptedException
    {
        Thread engine = new Thread(() -> activity.showAuthentication(network));
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the engine's showAuthentication(network) and the provider's answer; returns what the engine heard. */
    private Object[] signIn(int network, int resultCode, Intent answer) throws InterruptedException
    {
        Calls.reset();
        showAuthentication(network);
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // When no login activity was started, only NetworkType.Apple is answered, through
        // OAuthWeb; any other network is left to finish by itself.
        if (login != null)
            shadowOf(activity).receiveResult(login.intent, resultCode, answer);
        else if (network == SocialNetworkManager.NetworkType.Apple.ordinal())
            OAuthWeb.answer(resultCode, answer);
        // Google asks for its token on a thread of its own.
        for (int i = 0; i < 300 && heard().length == 0; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return heard();
    }

    @Test
    public void eachNetworkEndsInTheEngine() throws Exception
    {
        Intent ok = new Intent().putExtra("access_token", "t").putExtra("id_token", "i")
                .putExtra("secret", "s").putExtra("email", "e").putExtra("display_name", "n");
        // Each network keeps a different subset of the answer's extras, and missing ones come back
        // as empty strings; network 5 sends id_token in place of access_token and adds
        // display_name.
        Object[][] success = {
                { "Success", 0, "t", "s", "e", "", "" },
                { "Success", 1, "t", "", "", "", "" },
                { "Success", 2, "t", "s", "", "", "" },
                { "Success", 3, "t", "", "e", "", "" },
                { "Success", 4, "t", "s", "", "", "" },
                { "Success", 5, "i", "s", "e", "n", "" } };
        for (int n = 0; n < success.length; n++)
        {
            assertArrayEquals(new Object[][] { success[n] }, signIn(n, Activity.RESULT_OK, ok));
            assertArrayEquals(new Object[][] { { "Cancel", n } }, signIn(n, Activity.RESULT_CANCELED, null));
            // Only the end of the error text is fixed, so the message may carry any prefix.
            Object[] error = signIn(n, Activity.RESULT_OK, new Intent().putExtra("error", "boom"));
            assertEquals(1, error.length);
            Object[] call = (Object[]) error[0];
            assertTrue(Arrays.toString(call), call.length == 3 && call[0].equals("Error") && call[1].equals(n)
                    && String.valueOf(call[2]).matches(".*boom"));
        }
        // Network 6 answers with an error at once, whatever the result, instead of completing a
        // login.
        assertArrayEquals(new Object[][] { { "Error", 6, "login is not available" } }, signIn(6, Activity.RESULT_OK, ok));

        Calls.reset();
        showAuthentication(7);
        showAuthentication(-1);
        // Networks 7 and -1 start nothing and tell the engine nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(0, heard().length);
    }
}
