// Test side of the stand-ins: the provider's web page of a Firebase Auth sign-in (OAuth web flow).
package standin;

import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Deque;

public final class OAuthWeb {
    /** The sign-in a page was opened for; it gets the page's result as an activity result. */
    public interface SignIn {
        void onResult(int resultCode, Intent data);
    }

    private static SignIn sPending;
    /** Answers given while no sign-in was waiting, for the next ones. */
    private static final Deque<Object[]> sAnswers = new ArrayDeque<>();

    private OAuthWeb() {
    }

    /**
     * Answers the pending sign-in, or the next one, as the page would: extra "error" fails it,
     * RESULT_OK with "id_token" (also "secret", "email", "display_name") signs in, anything else
     * cancels.
     */
    public static void answer(int resultCode, Intent data) {
        final SignIn signIn;
        synchronized (OAuthWeb.class) {
            signIn = sPending;
            sPending = null;
            if (signIn == null) {
                sAnswers.add(new Object[] {resultCode, data});
                return;
            }
        }
        signIn.onResult(resultCode, data);
    }

    /** Opens the page for a sign-in (the Firebase Auth stand-in calls this). */
    public static void open(SignIn signIn) {
        final Object[] answer;
        synchronized (OAuthWeb.class) {
            answer = sAnswers.poll();
            if (answer == null) {
                sPending = signIn;
                return;
            }
        }
        signIn.onResult((Integer) answer[0], (Intent) answer[1]);
    }

    public static synchronized void reset() {
        sPending = null;
        sAnswers.clear();
    }
}
