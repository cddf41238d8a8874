package ru.selranex.qsdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class SurfaceTextureOnFrameAvailableListenerTest {
    @Test
    public void framesReachTheEngineUntilThePointerIsCleared() {
        System.loadLibrary("v4android_arm64-v8a");
        SurfaceTextureOnFrameAvailableListener listener = new SurfaceTextureOnFrameAvailableListener();
        PrintStream err = System.err;
        ByteArrayOutputStream engine = new ByteArrayOutputStream();
        System.setErr(new PrintStream(engine, true));
        try {
            listener.onFrameAvailable(null);
            listener.setNativePtr(42);
            listener.onFrameAvailable(null);
            listener.setNativePtr(0);
            listener.onFrameAvailable(null);
        } finally {
            System.setErr(err);
        }
        assertEquals("[engine] SurfaceTextureOnFrameAvailableListener.frameAvailable(42)", engine.toString().trim());
    }
}
