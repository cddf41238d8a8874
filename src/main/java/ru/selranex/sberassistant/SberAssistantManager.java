/*
 * Java peer of a native object identified by the handle native_ptr_, which is given to the
 * constructor and set to 0 by cppDestroyed. Back presses are routed to tryCloseShutter, which
 * returns false, so handleBackPressed reports every back press as not handled. Most public methods
 * have empty bodies or return fixed values such as "", false or null. The native methods, declared
 * at the end, take the handle as their first argument where they have one.
 */
package ru.selranex.sberassistant;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import ru.selranex.dgismobile.SystemBackHandler;
import ru.selranex.dgismobile.UriReceiver;
import ru.selranex.logging.Log;

public class SberAssistantManager implements SystemBackHandler,
                                             LifecycleObserver,
                                             UriReceiver.UriReceivedListener {
									private String cachedToken_ = "";
										private long tokenExpiredIn_ = 0;
            
	/**
	 * Volatile, so a zero written by cppDestroyed on one thread is seen by others reading the
	 * handle.
	 */
	private volatile long native_ptr_;
	private volatile boolean mIsInitialized = false;
	private volatile boolean mShutterOpen = false;

	public SberAssistantManager(long native_ptr) {
		Log.i(TAG, "ctor");
		native_ptr_ = native_ptr;
	}

	/**
	 * Returns false as tryCloseShutter is written, so the press is reported as not handled.
	 */
	@Override
	public boolean handleBackPressed() {
		return tryCloseShutter();
	}

	@Override
	public void onInternalUriAccepted(Intent intent) {}

	public void init(String clientApplicationId, String clientSecret, String redirectUri, boolean debug) {}

	public void updateToken(String token, long tokenExpiredIn) {}

	
	public void assistantCharacterChanged() {}

	public void openShutter(boolean start) {}

	public String assistantCharacter() { return ""; }

	/**
	 * Returns "" whatever cachedToken_ holds.
	 */
	public String getCachedToken() { return ""; }

	public boolean isTokenCached() { return false; }

	public String getHostMeta() { return null; }

	public void setSpotterEnabled(boolean enabled) {}

	public void sendReaction(String reaction) {}

  public void resetToken() {}

	public void resetTokenLocally() {}

	public void requestSberToken() {}

	public void stopTtsAndListening() {}

	public void setDarkTheme(boolean enable) {}

	public void setShutterOpen(boolean shutterOpen) {}

	/**
	 * Synchronized on this instance; after it returns, native_ptr_ reads 0, which is the value any
	 * later code can test for.
	 */
	synchronized public void cppDestroyed() {
		native_ptr_ = 0;
	}

	private boolean tryCloseShutter() {
		return false;
	}

	public void action(String type, String screen, long ts) {}

	static final String TAG = "Grym/SberManager";
	static final String FRAGMENT_TAG = "SBERASSISTANT_FRAGMENT";
	private static final String SBERASSISTANT_STORAGE = "SBERASSISTANT_STORAGE";
	private static final String STORAGE_TOKEN_KEY = "TOKEN";
	private static final String STORAGE_TOKEN_EXPIRED_IN_KEY = "TOKEN_EXPIRED_IN";

	/**
	 * Called through the lifecycle observer mechanism on ON_RESUME and ON_PAUSE once this object
	 * is added as an observer; both bodies are empty.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	void resume() {}

	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	void pause() {}

	/**
	 * Several of these overloads share a name with a Java method above and differ only by the
	 * leading long, which is the native handle.
	 */
	public native Activity getActivity();
	public native void setShutterOpen(long nativePtr, boolean shutterOpen);
	public native void requestSberToken(long nativePtr);
	public native void assistantCharacterChanged(long nativePtr);
	public native String getHostMeta(long nativePtr);
	public native void initialised(long nativePtr, String session_id, String device_id);
	public native void action(long nativePtr, String type, String screen, long ts);
	public native void updateTokenCachedStatus(long native_ptr, boolean isTokenCached);
}
