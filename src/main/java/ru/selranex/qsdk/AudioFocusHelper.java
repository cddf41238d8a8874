/*
 * Requests and releases transient audio focus for spoken navigation guidance, keeping the current
 * state in static fields shared by all callers. setAudioFocus runs under the class lock, ignores
 * repeats of the current state, and chooses the stream-based call before Android 8.0 or the
 * AudioFocusRequest call from 8.0 on. The request built on 8.0 and later is stored so the matching
 * release can abandon that same object. setVolumeControl separately points an activity's volume
 * keys at the music stream or back to the default.
 */
package ru.selranex.qsdk;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import ru.selranex.logging.Log;

public class AudioFocusHelper {
    private static final String TAG = "Grym/AudioFocusH";
    /**
     * Most recent request built on Android 8.0 and later; release needs this exact object and
     * clears it after abandoning.
     */
    private static AudioFocusRequest mRequest;
    /**
     * Focus state as last applied; it is set after the request or release call whatever that call
     * returns, and stays unchanged when an exception is caught.
     */
    private static boolean mFocus = false;

    public static final int BEHAVIOUR_IGNORE_OTHERS = 0;
    public static final int BEHAVIOUR_DUCK_OTHERS = 1;
    public static final int BEHAVIOUR_MUTE_OTHERS = 2;

    /**
     * BEHAVIOUR_IGNORE_OTHERS has no case here, so it reaches default, logs an error and still
     * maps to the may-duck gain.
     */
    private static int behaviourToFocusGain(int behaviour) {
        switch (behaviour) {
            case BEHAVIOUR_DUCK_OTHERS:
                return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;

            case BEHAVIOUR_MUTE_OTHERS:
                return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;

            default:
                Log.e(TAG, "Unknown behaviour: " + behaviour);
                return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
        }
    }

    private static AudioFocusRequest getFocusRequest(int behaviour) {
        // Speech content used as navigation guidance.

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .build();

        // Overwrites mRequest as a side effect, so the latest request is the one a later release
        // abandons.
        mRequest = new AudioFocusRequest.Builder(behaviourToFocusGain(behaviour))
                .setAudioAttributes(audioAttributes)
                .build();

        return mRequest;
    }

    public static synchronized void setAudioFocus(Context context, boolean focus, int behaviour) {
        try {
            if (context == null) {
                Log.e(TAG, "setAudioFocus: context is null!");
                return;
            }

            // Makes repeated ON or OFF calls no-ops; e.g. two ON calls in a row issue a single
            // request.
            if (focus == mFocus) {
                Log.w(TAG, "setAudioFocus: focus is already " + focus);
                return;
            }

            if (focus) {
                Log.v(TAG, "setAudioFocus ON, behaviour: " + behaviour);
            } else {
                Log.v(TAG, "setAudioFocus OFF");
            }

            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

            // With IGNORE_OTHERS while music plays, no focus is taken and mFocus stays false, so a
            // later ON call tries again.
            if (focus && behaviour == BEHAVIOUR_IGNORE_OTHERS && audioManager.isMusicActive()) {
                Log.v(TAG, "setAudioFocus: ignoring focus because music is active.");
                return;
            }

            if (focus) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // The pre-8.0 request names STREAM_MUSIC and passes no listener; the pre-8.0
                    // release below likewise passes null.
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, behaviourToFocusGain(behaviour));
                } else {
                    audioManager.requestAudioFocus(getFocusRequest(behaviour));
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    audioManager.abandonAudioFocus(null);
                } else if (mRequest != null) {
                    audioManager.abandonAudioFocusRequest(mRequest);
                    mRequest = null;
                }
            }

            mFocus = focus;
        } catch (Throwable e) {
            Log.e(TAG, "setAudioFocus(" + focus + ") exception: ", e);
        }
    }

    /**
     * Not synchronized and independent of the focus state; enable selects STREAM_MUSIC and disable
     * restores USE_DEFAULT_STREAM_TYPE.
     */
    public static void setVolumeControl(Activity activity, boolean enable) {
        int stream;
        if (enable) {
            stream = AudioManager.STREAM_MUSIC;
        } else {
            stream = AudioManager.USE_DEFAULT_STREAM_TYPE;
        }

        try {
            Log.v(TAG, "Setting volume control stream: " + stream);
            activity.setVolumeControlStream(stream);
        } catch (Throwable e) {
            Log.e(TAG, "Could not set volume control stream: ", e);
        }
    }
}
