/*
 * Extracts the recognised text from the result intent of a speech recognition activity; a
 * cancelled or empty result gives null.
 */
package ru.selranex.androidhelpers;

import android.content.Intent;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

import ru.selranex.logging.Log;

public final class VoiceRecognitionListener {
    private static final String TAG = "Grym/VoiceRecognitionListener";

    private VoiceRecognitionListener() {}

    /**
     * Returns the best match from a speech recognition result, or null if there is none.
     */
    public static String getVoiceRecognitionActivityResult(Intent data) {
        try {
            if (data == null)
                return null;
            final ArrayList<String> results =
                    data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results == null || results.isEmpty())
                return null;
            // Recognizers list results by decreasing confidence, so for ["turn left", "turn loft"]
            // this returns "turn left".
            return results.get(0);
        } catch (Throwable e) {
            Log.e(TAG, "getVoiceRecognitionActivityResult exception: ", e);
            return null;
        }
    }
}
