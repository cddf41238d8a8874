package ru.selranex.dgismobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import ru.selranex.socialnetwork.SocialNetworkManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import standin.OAuthWeb;

@RunWith(RobolectricTestRunner.class)
public class GrymMobileActivitySignInTest
{
    private static final String ENGINE = "[engine] GrymMobileActivity.nativeAuthentication";
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private final PrintStream stderr = System.err;
    private GrymMobileActivity activity;

    @Before
    public void setUp()
    {
        OAuthWeb.reset();
        activity = Robolectric.buildActivity(GrymMobileActivity.class).setup().get();
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { }
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void tearDown()
    {
        System.setErr(stderr);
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
    private String signIn(int network, int resultCode, Intent answer) throws InterruptedException
    {
        err.reset();
        showAuthentication(network);
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        if (login != null)
            shadowOf(activity).receiveResult(login.intent, resultCode, answer);
        else if (network == SocialNetworkManager.NetworkType.Apple.ordinal())
            OAuthWeb.answer(resultCode, answer);
        // Google asks for its token on a thread of its own.
        for (int i = 0; i < 300 && !err.toString().contains(ENGINE); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return err.toString().trim();
    }

    @Test
    public void eachNetworkEndsInTheEngine() throws Exception
    {
        Intent ok = new Intent().putExtra("access_token", "t").putExtra("id_token", "i")
                .putExtra("secret", "s").putExtra("email", "e").putExtra("display_name", "n");
        String[] success = {
                "0, \"t\", \"s\", \"e\", \"\", \"\"",
                "1, \"t\", \"\", \"\", \"\", \"\"",
                "2, \"t\", \"s\", \"\", \"\", \"\"",
                "3, \"t\", \"\", \"e\", \"\", \"\"",
                "4, \"t\", \"s\", \"\", \"\", \"\"",
                "5, \"i\", \"s\", \"e\", \"n\", \"\""};
        for (int n = 0; n < success.length; n++)
        {
            assertEquals(ENGINE + "Success(" + success[n] + ")", signIn(n, Activity.RESULT_OK, ok));
            assertEquals(ENGINE + "Cancel(" + n + ")", signIn(n, Activity.RESULT_CANCELED, null));
            String error = signIn(n, Activity.RESULT_OK, new Intent().putExtra("error", "boom"));
            assertTrue(error, error.matches("\\Q" + ENGINE + "Error(" + n + ", \"\\E.*boom\"\\)"));
        }
        assertEquals(ENGINE + "Error(6, \"login is not available\")", signIn(6, Activity.RESULT_OK, ok));

        err.reset();
        showAuthentication(7);
        showAuthentication(-1);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("", err.toString());
    }
}
