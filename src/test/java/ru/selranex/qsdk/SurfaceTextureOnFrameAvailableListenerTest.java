/*
 * Checks that SurfaceTextureOnFrameAvailableListener passes frames to the native frameAvailable
 * only while a nonzero native pointer is set. Of three frames, sent before, during and after
 * pointer 42, only one call, with 42, is recorded.
 */
package ru.selranex.qsdk;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Calls;

@RunWith(RobolectricTestRunner.class)
public class SurfaceTextureOnFrameAvailableListenerTest {
    @Test
    public void framesReachTheEngineUntilThePointerIsCleared() {
        System.loadLibrary("v4android_arm64-v8a");
        SurfaceTextureOnFrameAvailableListener listener = new SurfaceTextureOnFrameAvailableListener();
        // Reset after construction so that only calls made by onFrameAvailable are counted.
        Calls.reset();
        listener.onFrameAvailable(null);
        listener.setNativePtr(42);
        listener.onFrameAvailable(null);
        listener.setNativePtr(0);
        listener.onFrameAvailable(null);
        assertArrayEquals(new Object[][] { { 42L } },
                Calls.of("SurfaceTextureOnFrameAvailableListener.frameAvailable").toArray());
    }
}
