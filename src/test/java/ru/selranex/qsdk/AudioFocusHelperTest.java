/*
 * Checks AudioFocusHelper against Robolectric's AudioManager shadow. Mute-others takes transient
 * exclusive focus marked as navigation guidance, and releasing it abandons that same request
 * object. Ignore-others makes no new focus request when music is already playing.
 */
package ru.selranex.qsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioAttributes;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusHelperTest {
    @Test
    public void guidanceRequestsAndAbandonsFocusPerBehaviour() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        AudioFocusHelper.setAudioFocus(app, true, AudioFocusHelper.BEHAVIOUR_MUTE_OTHERS);
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, request.durationHint);
        assertEquals(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE,
                request.audioFocusRequest.getAudioAttributes().getUsage());
        AudioFocusHelper.setAudioFocus(app, false, AudioFocusHelper.BEHAVIOUR_MUTE_OTHERS);
        // assertSame: abandoning has to pass the very AudioFocusRequest object that was requested,
        // so the helper keeps that object between the two calls.
        assertSame(request.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());

        // Ignoring others while music plays leaves the music alone.
        audio.setIsMusicActive(true);
        // The last request is captured before the call, so any new request would show up as a
        // different object.
        request = audio.getLastAudioFocusRequest();
        AudioFocusHelper.setAudioFocus(app, true, AudioFocusHelper.BEHAVIOUR_IGNORE_OTHERS);
        assertSame(request, audio.getLastAudioFocusRequest());
    }
}
