/*
 * Connects the phone app to paired Wear OS watches through the Google Play services Wearable data,
 * message and capability clients. instance() returns one shared object. It turns notification
 * extras into JSON and pushes them to nearby watches that advertise the companion capability,
 * starting the watch activity on first use and stopping it on request. Incoming watch messages are
 * routed by path to the tap and button intents, to ping and version replies, and to map-frame
 * requests. The map frame image and azimuth are static fields shared with native code under
 * sNativeMutex. Blocking Wearable calls run on one single-thread executor, and many failures set
 * mDisableWearAPI, which turns later calls into no-ops.
 */
package ru.selranex.dgismobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.ArraySet;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.wearable.intent.RemoteIntent;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import ru.selranex.logging.Log;
import ru.selranex.qsdk.ApiAvailability;
import ru.selranex.qsdk.NotificationCreator;
import ru.selranex.qsdk.V4options;

public class WearConnection implements DataClient.OnDataChangedListener,
										MessageClient.OnMessageReceivedListener,
										CapabilityClient.OnCapabilityChangedListener
{

	/**
	 * Gates the most detailed logs (pending counters and every notification key); they are printed
	 * only when mVerbose is also true.
	 */
	private static boolean		mSuperVerbose	= false;

	private static final String TAG = "Grym/WearConnection";

	/**
	 * Empty JSON object used as the "no notification" value. stopCompanionInterface resets
	 * mLastCompanionData to it and notificationToString returns it on failure. A real notification
	 * always contains COMMAND, so it never equals this value and is always sent.
	 */
	private static String	EMPTY_COMPANION_DATA		= "{}";

	/**
	 * Sent as the body of the API_VERSION_RESPONSE_PATH reply when a watch asks for the version.
	 */
	private static final String MY_API_VERSION					= "3";

	/**
	 * Paths shared with the watch side. onMessageReceived compares incoming paths with exact
	 * equals, so each string must match the watch's string character for character.
	 */
	private static final String START_ACTIVITY_PATH 			= "/notification/start-activity";
	private static final String STOP_ACTIVITY_PATH 				= "/notification/stop-activity";
	private static final String UPDATE_NOTIFICATION_PATH 		= "/notification/maneuver";
	private static final String BUZZ_PATH						= "/notification/buzz";
	private static final String NOTIFICATION_TAP_PATH			= "/notification/tap";
	private static final String NOTIFICATION_BUTTON1_PATH		= "/notification/button/1";
	private static final String NOTIFICATION_BUTTON2_PATH		= "/notification/button/2";
	private static final String NOTIFICATION_BUTTON3_PATH		= "/notification/button/3";
	private static final String NOTIFICATION_REPEAT_PATH		= "/notification/repeat";
	private static final String API_VERSION_REQUEST_PATH 		= "/notification/api_version_request";
	private static final String API_VERSION_RESPONSE_PATH 		= "/notification/api_version";

	private static final String PING_PATH 						= "/util/ping";
	private static final String PONG_PATH 						= "/util/pong";
	private static final String NOOP_PATH						= "/util/noop";

	private static final String MAP_FRAME_REQUEST_PATH			= "/map/get";
	private static final String MAP_FRAME_CANCEL_PATH			= "/map/cancel";
	/**
	 * Map frames go out on this path, sometimes with an ?azimuth= query appended, which is why
	 * sendMessage counts map frames with startsWith rather than equals.
	 */
	private static final String MAP_FRAME_RESPONSE_PATH			= "/map/put";
	private static final String AZIMUTH_PATH					= "/map/set_azimuth";



// Instancing

	private static volatile WearConnection	sInstance = null;

// Members

	private	Context						mApplicationContext = null;		// we must work in app context!
	/**
	 * Last JSON payload handed to the watch. notifyCompanion skips sending when the new data
	 * equals it, and a repeat request from a watch resends it.
	 */
	private String						mLastCompanionData	= EMPTY_COMPANION_DATA;
	/**
	 * Taken from V4options.devMode at construction; gates most informational logging.
	 */
	private boolean						mVerbose			= false;
	/**
	 * Tells notifyCompanion whether to send a start or an update, and tells stopCompanionInterface
	 * whether listeners need removing.
	 */
	private boolean						mIsWorking			= false;

	/**
	 * Written by the worker thread in getNodes and getNodesWithCompanion and read from any thread
	 * by the seen* methods, hence volatile.
	 */
	private	volatile int				mNearbyWearables = 0;
	private volatile int				mNearbyWearablesWithCompanion = 0;
	/**
	 * One-way switch: set when Play services are missing or a Wearable call fails. Nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean			mDisableWearAPI = false;
	/**
	 * A single thread, so queued Wearable tasks (node scans, sends, store requests) run one at a
	 * time in submission order. It stays null when Play services are unavailable, which is why
	 * each entry point checks mDisableWearAPI before using it.
	 */
	private ExecutorService				mExecutor = null;

	/**
	 * Incremented when a send is queued and decremented after the worker has tried every target
	 * node, so it counts both queued and in-flight sends.
	 */
	private final AtomicInteger		mPendingMessageCount = new AtomicInteger ();		// sending, not receiving

// Actual connection

	private Intent						mTapIntent = null;
	/**
	 * Index i holds the intent for watch button i+1. An entry may be null when the creator
	 * returned null, so onMessageReceived checks both the list size and null.
	 */
	private final ArrayList<Intent>							mButtonIntents	= new ArrayList<Intent> ();

// Instancing stuff

	private WearConnection (Context applicationContext)
	{
		Log.i (TAG, "WearConnection: creating, companion supported: true");
		// Keeps only the application context, so the shared instance holds no activity.
		mApplicationContext = applicationContext.getApplicationContext();
		mVerbose = V4options.devMode (mApplicationContext);
		// Without Play services the executor is never created, and every method that would use it
		// returns early on mDisableWearAPI instead.
		if (!ApiAvailability.isGooglePlayServicesAvailable(mApplicationContext))
		{
		    Log.i (TAG, "WearConnection: GMS is not available. Disabling the API.");
		    mDisableWearAPI = true;
		}
		else
		{
		    mExecutor = Executors.newFixedThreadPool (1);
		}
	}

	/**
	 * Called from notifyCompanion's auto-start path. companionData is the JSON that becomes the
	 * first START_ACTIVITY_PATH payload.
	 */
	private synchronized void startCompanionInterface (String companionData)
	{
		if (!isCompanionApiAvailable ())
		{
			Log.e (TAG, "startCompanionInterface: the API is not available!");
			return;
		}

		Log.i (TAG, "startCompanionInterface");

		// Set before the listeners are registered, so later notifyCompanion calls take the update
		// path even if the registration below throws.
		mIsWorking = true;

		try
		{
		    // Add data & message listeners
			Wearable.getDataClient (mApplicationContext).addListener (this);
			Wearable.getMessageClient (mApplicationContext).addListener (this);
			Wearable.getCapabilityClient (mApplicationContext).addListener (
					this, Uri.parse ("wear://"), CapabilityClient.FILTER_REACHABLE);

			// logNodes and the start message below go to the same single-thread executor, so the
			// diagnostic scan finishes before the start message is sent.
			logNodes ();

            // A null node id means this goes to every nearby node that has the companion.
            sendMessageToAll (WearConnection.START_ACTIVITY_PATH, companionData);
        }
        catch (Throwable e)
        {
            Log.e (TAG, "startCompanionInterface exception: ", e);
            mDisableWearAPI = true;
        }
	}

	/**
	 * Resets state so the next notification counts as new. Because mLastCompanionData returns to
	 * the empty object, the next notifyCompanion always differs from it and auto-starts the
	 * interface again.
	 */
	public synchronized void stopCompanionInterface ()
	{
	    // When not working, only the stop message is sent; the listeners are left as they are.
	    if (!mIsWorking)
	    {
		    Log.i (TAG, "stopCompanionInterface: not working!");
	        // We are always trying to stop.
	        // Failed attempts to start are not recorded, so we always ping the watch:
	        sendMessageToAll (WearConnection.STOP_ACTIVITY_PATH);
            return;
	    }

	    Log.i (TAG, "stopCompanionInterface");

		mIsWorking = false;
		mLastCompanionData = EMPTY_COMPANION_DATA;
		mTapIntent = null;
		mButtonIntents.clear();

		try
		{
            // This only queues the send on the executor, so delivery happens after this method
            // returns.
            sendMessageToAll (WearConnection.STOP_ACTIVITY_PATH);

            // Remove data & message listeners
            Wearable.getDataClient (mApplicationContext).removeListener(this);
            Wearable.getMessageClient (mApplicationContext).removeListener(this);
			Wearable.getCapabilityClient (mApplicationContext).removeListener (this);
        }
        catch (Throwable e)
        {
            Log.e (TAG, "stopCompanionInterface exception: ", e);
        }
    }

	/**
	 * The button and tap intents are rebuilt on every call, even when the JSON payload turns out
	 * to be unchanged, so watch taps use the latest creators.
	 */
	public synchronized void notifyCompanion (Intent notificationIntent,
											  NotificationCreator.IntentCreator onTap,
											  NotificationCreator.IntentCreator invokeButton)
	{
		if (!isCompanionApiAvailable ())
		{
			Log.e (TAG, "notifyCompanion: the API is not available!");
			return;
		}

		mButtonIntents.clear();
		if (invokeButton != null)
		{
			// Reads the extras Button0Caption/Button0Id, Button1Caption/Button1Id and so on, up to
			// the first index where the caption or id is missing or empty. For example, buttons 0
			// and 1 present and 2 absent gives two entries.
			int count = 0;
            for ( ; ; )
            {
                String caption		= notificationIntent.getStringExtra("Button" + count + "Caption");
                String actionId		= notificationIntent.getStringExtra("Button" + count + "Id");
				if (caption == null || actionId == null || caption.isEmpty() || actionId.isEmpty())
					break;
				// Only the exact string "1" asks for foreground; null or any other value passes
				// false to the creator.
				String bringToForeground = notificationIntent.getStringExtra("Button" + count + "Foreground");
				Intent buttonIntent = invokeButton.create(
						bringToForeground != null && bringToForeground.equals("1"));
				if (buttonIntent != null)
				{
					// Restricts the intent to this app's package. The action id and foreground
					// flag are attached so the receiver can tell which button fired.
					buttonIntent.setPackage(mApplicationContext.getPackageName());
					buttonIntent.putExtra ("KeepaliveButtonCallback", actionId);
					buttonIntent.putExtra ("BringToForeground", bringToForeground);
				}
				// A null intent is still added, so list indices keep matching the watch's button
				// numbers.
				mButtonIntents.add(buttonIntent);
				count++;
            }
		}

		if (onTap != null)
		{
			// The tap intent is always created with the foreground flag set to true.
			mTapIntent = onTap.create (true);
			if (mTapIntent != null)
				mTapIntent.setPackage (mApplicationContext.getPackageName());
		}
		else
			mTapIntent = null;

		// The whole JSON string is compared, so a change to any extra that serialises differently
		// causes a send.
		String	data = notificationToString (notificationIntent);
		if (mLastCompanionData.equals (data))
			// no really important notification data changes
			return;

		mLastCompanionData = data;

		// The first notification after a stop auto-starts: its payload goes out as
		// START_ACTIVITY_PATH instead of UPDATE_NOTIFICATION_PATH.
		if (!mIsWorking)
		{
			Log.e (TAG, "notifyCompanion: not working yet - auto-starting...");
			startCompanionInterface (mLastCompanionData);
		}
		else
			sendMessageToAll (WearConnection.UPDATE_NOTIFICATION_PATH, data);
	}

	/**
	 * Lazy singleton guarded by the class lock. The context passed on the first call supplies the
	 * application context; later calls ignore their argument.
	 */
	public static synchronized WearConnection instance (Context context)
	{
		if (sInstance == null)
			sInstance = new WearConnection (context.getApplicationContext());

		return sInstance;
	}

	/**
	 * Registers a Runnable that runs at the end of every findNodes call, and returns this for
	 * chaining. Signals run on the worker thread, or on the caller's thread when the API is
	 * already disabled.
	 */
	WearConnection addUpdateSignals(Runnable signal) {
		synchronized (mUpdateSignals) {
			mUpdateSignals.add (signal);
		}
		return this;
	}

	/**
	 * Guarded by its own monitor. findNodes copies it under that lock, so signals added during a
	 * scan do not change the list that scan runs.
	 */
	List<Runnable>	mUpdateSignals = new ArrayList<> ();

	// Wearables and nodes
	// Worker thread locks inside!
	private void	findNodesImpl (List<Runnable> signals)
	{
		// mDisableWearAPI is checked both before queueing and inside the task, because a task
		// queued earlier may have disabled the API by the time this one runs. The signals run in
		// both disabled paths, so waiters still hear back.
		try
		{
			if (mDisableWearAPI)
			{
				if (mVerbose)
					Log.i (TAG, "findNodes: API not available");
				for (Runnable signal : signals)
					signal.run ();
				return;
			}
			mExecutor.execute (() ->
							   {
								   try
								   {
									   if (mDisableWearAPI)
									   {
										   if (mVerbose)
											   Log.i (TAG, "findNodes: API not available");
										   for (Runnable signal : signals)
											   signal.run ();
										   return;
									   }

									   // FIXME: concurrent access to variables
									   getNearbyNodes();
									   // This call and the getNearbyNodes call before it are made
									   // for their side effects on the two counters; the returned
									   // lists are not used.
									   getNearbyNodesWithCompanion ();
									   if (mVerbose)
										   Log.i (TAG, "findNodes: " + mNearbyWearables + " wearables, " + mNearbyWearablesWithCompanion + " with companion");
									   for (Runnable signal : signals)
										   signal.run ();
								   }
								   catch (Throwable t)
								   {
									   Log.e (TAG, "findNodes runnable exception: ", t);
									   // Any failure in the scan, including one thrown by a
									   // signal, disables the API from then on.
									   mDisableWearAPI = true;
								   }
							   });
		}
		catch (Throwable e)
		{
			// Reached if execute itself throws, for example when the executor rejects the task.
			Log.e (TAG, "findNodes exception: ", e);
			mDisableWearAPI = true;
		}
	}
	/**
	 * Copies the registered signals and appends the optional completionSignal, so a one-off
	 * callback runs once, after the permanent signals.
	 */
	public void	findNodes (Runnable completionSignal)
	{
		List<Runnable> runnables;
		synchronized (mUpdateSignals)
		{
			runnables = new ArrayList<Runnable> (mUpdateSignals);
		}

		if (completionSignal != null)
			runnables.add (completionSignal);

		findNodesImpl (runnables);
	}
	public void findNodes ()
	{
		findNodes (null);
	}

	/**
	 * Reflects the last completed scan; it stays false until a node scan has run at least once.
	 */
	public boolean seenNearbyDevices ()
	{
		return mNearbyWearables > 0 && !mDisableWearAPI;
	}

	public boolean seenNearbyDevicesWithCompanion ()
	{
		return mNearbyWearablesWithCompanion > 0 && isCompanionApiAvailable();
	}

	public boolean seenNearbyDevicesWithoutCompanion ()
	{
		// Example: 3 nearby wearables with 1 running the companion gives true; 2 and 2 gives
		// false.
		return !mDisableWearAPI && mNearbyWearables > 0 && mNearbyWearables > mNearbyWearablesWithCompanion;
	}

	public boolean isApiDisabled ()
	{
	    return mDisableWearAPI;
	}

	/**
	 * Returns the same value as !isApiDisabled(); this is the check made before each send.
	 */
	public boolean isCompanionApiAvailable ()
	{
	    return !mDisableWearAPI;
	}

	// DataClient.OnDataChangedListener

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		// Only logs the data items; nothing in this class acts on them.
		try
		{
			Log.i (TAG, "onDataChanged: " + dataEvents);

			for (DataEvent event : dataEvents)
			{
				if (event.getType() == DataEvent.TYPE_CHANGED)
				{
				    // DataItem changed
					Log.i (TAG, "Changed: " + event.getDataItem().toString());
				}
				else if (event.getType() == DataEvent.TYPE_DELETED)
				{
				    // DataItem deleted
					Log.i (TAG, "Deleted: " + event.getDataItem().toString());
				}
				else
					Log.i (TAG, "onDataChanged type " + event.getType() + ": " + event.getDataItem().toString());
			}
		}
		catch (Throwable e)
		{
			Log.e (TAG, "onDataChanged exception: ", e);
		}
	}

	// MessageClient.OnMessageReceivedListener

	@Override
	public synchronized void onMessageReceived (MessageEvent messageEvent)
	{
		// Synchronized like notifyCompanion and stopCompanionInterface, so it never reads
		// mTapIntent or mButtonIntents while they are being rebuilt.
		try
		{
			String path = messageEvent.getPath();
			String nodeId = messageEvent.getSourceNodeId();

			Log.i (TAG, "onMessageReceived: a message from watch was received from " + nodeId + ":" + messageEvent.getRequestId() + " " + path);

			if (path.equals(NOTIFICATION_TAP_PATH))
			{
				Log.i (TAG, "onMessageReceived: tap");

				if (mTapIntent != null)
					mApplicationContext.startActivity(mTapIntent);
				else
					Log.w (TAG, "onMessageReceived: tap intent not set!");
			}
			else if (path.equals(NOTIFICATION_BUTTON1_PATH))
			{
				Log.i (TAG, "onMessageReceived: button 1");

				// The size and null checks cover a watch offering more buttons than were built, or
				// a creator that returned null.
				if (mButtonIntents.size() < 1 || mButtonIntents.get(0) == null)
					Log.w (TAG, "onMessageReceived: button 1 intent is not set!");
				else
					NotificationCreator.sendButtonIntent(mApplicationContext, mButtonIntents.get(0));
            }
			else if (path.equals(NOTIFICATION_BUTTON2_PATH))
			{
				Log.i (TAG, "onMessageReceived: button 2");

				if (mButtonIntents.size() < 2 || mButtonIntents.get(1) == null)
					Log.w (TAG, "onMessageReceived: button 2 intent is not set!");
				else
					NotificationCreator.sendButtonIntent(mApplicationContext, mButtonIntents.get(1));
            }
			else if (path.equals(NOTIFICATION_BUTTON3_PATH))
			{
				Log.i (TAG, "onMessageReceived: button 3");

				if (mButtonIntents.size() < 3 || mButtonIntents.get(2) == null)
					Log.w (TAG, "onMessageReceived: button 3 intent is not set!");
				else
					NotificationCreator.sendButtonIntent(mApplicationContext, mButtonIntents.get(2));
            }
			else if (path.equals(NOTIFICATION_REPEAT_PATH))
			{
				if (mVerbose)
					Log.i (TAG, "onMessageReceived: data repeat request");
				// The reply goes only to the requesting node. After a stop, the payload is the
				// empty object.
				sendMessage (nodeId, UPDATE_NOTIFICATION_PATH, mLastCompanionData);
			}
			else if (path.equals(PING_PATH))
			{
				if (mVerbose)
					Log.i (TAG, "onMessageReceived: ping");
				// A ping gets an empty-body pong sent to the same node.
				sendMessage (nodeId, PONG_PATH);
			}
			else if (path.equals(PONG_PATH))
			{
				if (mVerbose)
					Log.i (TAG, "onMessageReceived: pong");
			}
			else if (path.equals(NOOP_PATH))
			{
				if (mVerbose)
					Log.i (TAG, "onMessageReceived: noop");
			}
			else if (path.equals(API_VERSION_REQUEST_PATH))
			{
				if (mVerbose)
					Log.i (TAG, "onMessageReceived: api version");
				sendMessage (nodeId, API_VERSION_RESPONSE_PATH, MY_API_VERSION);
			}
			else if (path.equals(MAP_FRAME_REQUEST_PATH))
			{
				// The message body holds the JSON map options. Every request also registers the
				// node as a map consumer.
				sendMapFrame (nodeId, messageEvent.getData());
			}
			else if (path.equals(MAP_FRAME_CANCEL_PATH))
			{
				cancelMapFrames (nodeId);
			}
			else if (path.equals(AZIMUTH_PATH))
			{
				// The body is the azimuth as UTF-8 text; it reaches native code only while the
				// native part is marked as working.
				setWatchAzimuth (messageEvent.getData());
			}
			else
			{
				Log.w (TAG, "onMessageReceived: unknown path: " + path);
			}
		}
		catch (Throwable e)
		{
			Log.e (TAG, "onMessageReceived exception: ", e);
		}
	}

// Native interface functions


	private static			boolean			sNativePartWorking = false;
	/**
	 * Latest frame bytes from setMapImage. An empty array means no frame yet, in which case
	 * sendMapFrame sends nothing.
	 */
	private static volatile	byte[]			sMapImage          = new byte[0];
	/**
	 * Added to map frames as an ?azimuth= query; a value of 0.0 means the plain path is used.
	 */
	private static volatile	float			sMapAzimuth		   = 0.0f;
	/**
	 * Guards sNativePartWorking, sMapConsumers and sMapOptions, and serialises the calls into the
	 * native methods.
	 */
	private static final Object sNativeMutex	= new Object();
	/**
	 * Ids of nodes currently receiving map frames. Because it is a set, repeated requests from one
	 * node store it only once.
	 */
	private static Set<String>  sMapConsumers	= new ArraySet<> ();
	/**
	 * Latest JSON options from a map request, read through getMapOtions. It stays null until a
	 * request with a non-empty body arrives.
	 */
	private static 			String				sMapOptions;

	/**
	 * Called on every map request that carries a node id, and when the last consumer cancels while
	 * the native part works.
	 */
	private static native void nativeMapEnabledChanged  ();
	private static native void nativeSetWatchAzimuth(float value);

	public static void setNativePartWorking (boolean value)
	{
		synchronized (sNativeMutex)
		{
			sNativePartWorking = value;
		}
	}

	/**
	 * Map rendering is wanted while at least one watch node is registered.
	 */
	public static boolean isMapEnabled ()
	{
		synchronized (sNativeMutex)
		{
			return !sMapConsumers.isEmpty();
		}
	}

	public static String getMapOtions ()
	{
		synchronized (sNativeMutex)
		{
			return sMapOptions;
		}
	}

	/**
	 * Stores the frame, then on the main thread resends it to every registered consumer. The null
	 * body passed there leaves the stored sMapOptions unchanged.
	 */
	public static synchronized void setMapImage (Context context, byte[] image, float azimuth)
	{
		sMapImage   = image;
		sMapAzimuth = azimuth;

		final Context appContext = context.getApplicationContext();
		// The post returns at once. Each sendMapFrame it triggers only queues work on the
		// executor.
		new Handler (appContext.getMainLooper()).post (() ->
													{
														synchronized (sNativeMutex)
														{
															for (String consumer : sMapConsumers)
																instance (appContext).sendMapFrame (consumer, null);
														}
													});
	}

	/**
	 * Called both for a watch request (node id and body) and from setMapImage (consumer id, null
	 * body). It stores the options if present, registers the node, then queues the current frame
	 * if there is one.
	 */
	private void sendMapFrame (String nodeId, byte[] requestJSON)
	{
		try
		{
			if (requestJSON != null && requestJSON.length > 0)
			{
				String optionsJSON = new String (requestJSON, StandardCharsets.UTF_8);
				if (!optionsJSON.isEmpty())
				{
					// The options are parsed only to log width, height and dpi; the raw string is
					// what gets stored.
					if (mVerbose)
					{
						JSONObject root;

						try
						{
							root = new JSONObject (optionsJSON);
							Log.i (TAG, "sendMapFrame, request size " + root.getInt("width") + "x" + root.getInt("height") +
									", DPI=" + root.getInt("dpi"));
						}
						catch (JSONException e)
						{
							Log.e (TAG, "sendMapFrame JSON parsing exception: ", e);
						}
					}

					synchronized (sNativeMutex)
					{
						sMapOptions = optionsJSON;
					}
				}
			}

			synchronized (sNativeMutex)
			{
				if (nodeId != null)
				{
					sMapConsumers.add (nodeId);
					// The native side is notified on every registration, even when the node was
					// already in the set.
					nativeMapEnabledChanged();
				}
			}


			// With no frame yet the node stays registered, so it receives the first frame when
			// setMapImage posts one.
			if (sMapImage.length == 0)
			{
				if (mVerbose)
					Log.w (TAG, "sendMapFrame: no data to send!");
				return;
			}

			// Example: azimuth 90.5 gives the path /map/put?azimuth=90.5; azimuth 0 gives plain
			// /map/put.
			sendMessage (nodeId, sMapAzimuth != 0.0f ? MAP_FRAME_RESPONSE_PATH + "?azimuth=" + sMapAzimuth :
													   MAP_FRAME_RESPONSE_PATH, sMapImage);
		}
		catch (Throwable t)
		{
			Log.e (TAG, "sendMapFrame exception: ", t);
		}
	}

	/**
	 * Removing an unknown node changes nothing. The native side is told only when the set becomes
	 * empty while the native part is working.
	 */
	private void cancelMapFrames (String nodeId)
	{
		Log.i (TAG, "cancelMapFrames " + nodeId);
		synchronized (sNativeMutex)
		{
			sMapConsumers.remove (nodeId);

			if (sNativePartWorking && sMapConsumers.isEmpty())
			{
				Log.i (TAG, "cancelMapFrames: no more map consumer nodes");
				nativeMapEnabledChanged();
			}
			else
				Log.i (TAG, "cancelMapFrames: still " + sMapConsumers.size() + " conmsumer nodes");
		}
	}

	/**
	 * An empty or unparseable body becomes 0.0f through parseFloat.
	 */
	private void setWatchAzimuth (byte[] bytes)
	{
		synchronized (sNativeMutex)
		{
			if (sNativePartWorking)
				nativeSetWatchAzimuth (parseFloat (bytes));
		}
	}

	// CapabilityClient.OnCapabilityChangedListener

	@Override
	public void onCapabilityChanged (CapabilityInfo capabilityInfo)
	{
		// Any reachable capability change triggers a fresh scan, which also runs the registered
		// update signals.
		try
		{
			Log.i (TAG, "onCapabilityChanged: " + capabilityInfo);
			findNodes();
		}
		catch (Throwable e)
		{
			Log.e (TAG, "onCapabilityChanged exception: ", e);
		}
	}


	// Nodes and other useful commands

	private ArrayList<Node> getNodes (boolean includeNotNearby)
	{
		// Returns the connected nodes, keeping only nearby ones unless includeNotNearby is set. As
		// a side effect it sets mNearbyWearables to the nearby count.
		ArrayList<Node> res = new ArrayList<Node> ();

		if (mDisableWearAPI)
		{
			mNearbyWearables = 0;
			return res;
		}

		try
		{
			// Tasks.await blocks and cannot be used on the main thread; every caller in this class
			// reaches it from the executor.
			List<Node> nodes = Tasks.await (Wearable.getNodeClient (mApplicationContext).getConnectedNodes ());

			int nearbyNodeCount = 0;
			for (Node node : nodes)
			{
				if (mVerbose)
					Log.i (TAG, "getNodes(" + includeNotNearby + ") : " + node.toString ());

				if (!includeNotNearby && !node.isNearby ())
				{
					if (mVerbose)
						Log.i (TAG, "getNodes: skipping not-nearby " + node.toString ());
					continue;
				}

				res.add (node);
				// Only nearby nodes are counted even when others are included. For example, 2
				// nearby and 1 remote with includeNotNearby gives 3 nodes and a count of 2.
				if (node.isNearby())
					++nearbyNodeCount;
			}

			if (mVerbose && nodes.isEmpty ())
				Log.i (TAG, "getNodes(" + includeNotNearby + "): nothing");

			mNearbyWearables = nearbyNodeCount;
		}
		catch (ExecutionException ex)
		{
			// It seems that this device doesn't have an API installed
			Log.i (TAG, "getNodes: the API is not availbale on this device.");
			// An ExecutionException is taken to mean the Wearable API is missing, so the API is
			// disabled from then on.
			mDisableWearAPI = true;
		}
		catch (InterruptedException ex)
		{
			// An interruption leaves the API enabled and the counter unchanged.
			Log.w (TAG, "getNodes interrupted: " + ex);
		}
		catch (Throwable t)
		{
			Log.e (TAG, "getNodes unexpected exception: ", t);
			mDisableWearAPI = true;
		}

		return res;
	}

	private ArrayList<Node> getAllNodes ()
	{
		return getNodes (true);
	}

	private ArrayList<Node> getNearbyNodes ()
	{
		return getNodes (false);
	}

	/**
	 * Asks for nodes that advertise WearCapability.CAPABILITY_WEAR_APP; includeNonReachable
	 * switches the filter from FILTER_REACHABLE to FILTER_ALL.
	 */
	private ArrayList<Node> getNodesWithCompanion (boolean includeNonReachable, boolean includeNotNearby)
	{
		ArrayList<Node> res = new ArrayList<Node> ();

		if (!isCompanionApiAvailable ())
		{
			mNearbyWearablesWithCompanion = 0;
			return res;
		}

		try
		{
			CapabilityInfo capabilityInfo =
					Tasks.await (
							Wearable.getCapabilityClient (mApplicationContext).getCapability (
								WearCapability.CAPABILITY_WEAR_APP, includeNonReachable ?
																CapabilityClient.FILTER_ALL :
																CapabilityClient.FILTER_REACHABLE));

			Set<Node> nodes = capabilityInfo.getNodes();

			int nearbyNodeCount = 0;
			for (Node node : nodes)
			{
				if (mVerbose)
					Log.i (TAG, "getNodesWithCompanion (" + includeNonReachable + ", " + includeNotNearby + "): " + node.toString ());

				// Nearby nodes are counted before the filter, the same as in getNodes.
				if (node.isNearby())
					++nearbyNodeCount;
				if (!includeNotNearby && !node.isNearby ())
				{
					if (mVerbose)
						Log.i (TAG, "getNodesWithCompanion: skipping not-nearby " + node.toString ());
					continue;
				}

				res.add (node);
			}

			if (mVerbose && nodes.isEmpty ())
				Log.i (TAG, "getNodesWithCompanion(" + includeNonReachable + ", " + includeNotNearby + "): nothing");

			// Only the reachable query updates the counter, so logNodes's FILTER_ALL scan does not
			// change what seenNearbyDevicesWithCompanion reports.
			if (!includeNonReachable)
				mNearbyWearablesWithCompanion = nearbyNodeCount;
		}
		catch (ExecutionException ex)
		{
			// It seems that this device doesn't have an API installed
			Log.i (TAG, "getNodesWithCompanion: the API is not availbale on this device.");
			mDisableWearAPI = true;
		}
		catch (InterruptedException ex)
		{
			Log.w (TAG, "getNodesWithCompanion interrupted: " + ex);
		}
		catch (Throwable t)
		{
			Log.e (TAG, "getNodesWithCompanion unexpected exception: ", t);
			mDisableWearAPI = true;
		}

		return res;
	}

	private ArrayList<Node> getNearbyNodesWithCompanion ()
	{
		return getNodesWithCompanion (false, false);
	}

	private ArrayList<Node> getAllNodesWithCompanion ()
	{
		return getNodesWithCompanion (true, true);
	}

	private ArrayList<Node> getNearbyNodesWithoutCompanion ()
	{
		// Subtracts the nearby companion nodes from all nearby nodes. ArrayList.remove matches
		// entries from the two queries with Node.equals. Both counters are refreshed as a side
		// effect.
		ArrayList<Node> nearbyNodes = getNearbyNodes();
		if (nearbyNodes == null)
		{
			Log.e (TAG, "getNearbyNodesWithoutCompanion: getNearbyNodes returned null");
			return null;
		}

		ArrayList<Node> nodesWithCompanion = getNearbyNodesWithCompanion();
		if (nodesWithCompanion == null)
		{
			Log.e (TAG, "getNearbyNodesWithoutCompanion: getNearbyNodesWithCompanion returned null");
			return nearbyNodes;
		}

		for (Node node : nodesWithCompanion)
			nearbyNodes.remove (node);

		return nearbyNodes;
	}

	/**
	 * Queues a diagnostic scan of all nodes, reachable or not. Through getNodes, this scan also
	 * rewrites mNearbyWearables.
	 */
	public void logNodes ()
	{
		try
		{
		    if (mDisableWearAPI)
            {
                Log.i (TAG, "logNodes: the API is disabled.");
		        return;
            }

			mExecutor.execute (() ->
							   {
								   if (mDisableWearAPI)
								   {
									   Log.i (TAG, "logNodes: the API is disabled.");
									   return;
								   }

								   for (Node node : getAllNodes ())
									   Log.i (TAG, "logNodes: all nodes: " + node.toString ());

								   if (isCompanionApiAvailable ())
								   {
									   for (Node node : getAllNodesWithCompanion ())
										   Log.i (TAG, "logNodes: with companion app: " + node.toString ());
								   }
							   });
		}
		catch (Throwable e)
		{
			Log.e (TAG, "logNodes exception: ", e);
		}
	}

	/**
	 * A subset of mPendingMessageCount: the sends whose path begins with the map response path.
	 */
	private final	AtomicInteger	mPendingMapFrameCount = new AtomicInteger ();

	/**
	 * A null or empty nodeId means the message goes to every nearby companion node. Otherwise only
	 * the matching node gets it, and nothing is sent if that node is not a nearby companion node.
	 */
	private void sendMessage (String nodeId, String path, byte[] data)
	{
		if (!isCompanionApiAvailable ())
		{
			Log.w (TAG, "sendMessage: API is not available!");
			return;
		}

		// The counters are raised on the caller's thread before queueing and lowered at the end of
		// the task, so readers also see work that has not run yet.
		mPendingMessageCount.incrementAndGet ();
		if (path.startsWith (MAP_FRAME_RESPONSE_PATH))
			mPendingMapFrameCount.incrementAndGet ();

		if (mVerbose && mSuperVerbose)
			Log.i (TAG, "[IN] Pending messages: " + mPendingMessageCount + "/" + mPendingMapFrameCount);

		mExecutor.execute (() ->
						   {
				               if (mVerbose)
				                   Log.i (TAG, "sendMessage("
										    + ((nodeId != null && !nodeId.isEmpty()) ? nodeId : "*") +
									        ", \"" + path + "\", " + data.length + " bytes)");

							   // The target list is fetched again for every message, which also
							   // refreshes mNearbyWearablesWithCompanion.
							   for (Node node : getNearbyNodesWithCompanion())
							   {
								   try
								   {
									   if (nodeId != null && !nodeId.isEmpty())
									   {
										   if (!node.getId ().equals (nodeId))
											   continue;
									   }

									   // Send the path to node (it could be one node or all nodes).
									   if (mVerbose)
										   Log.i (TAG, "sendMessage: do send to \"" + node.getId() + "\"");

									   // Each send is awaited in turn, so one slow node delays the
									   // remaining nodes and every later queued task.
									   Integer res = Tasks.await (Wearable.getMessageClient (mApplicationContext).sendMessage(node.getId(), path, data));

									   if (mVerbose)
										   Log.i (TAG, "sendMessage: message sent with result=" + res);
								   }
								   catch (ExecutionException e)
								   {
									   // A failure on one node is only logged; it neither stops
									   // the loop nor disables the API.
									   Log.e (TAG, "sendMessage: execution exception: " + e);
								   }
								   catch (InterruptedException e)
								   {
									   Log.w (TAG, "sendMessage interrupted: " + e);
								   }
								   catch (Throwable t)
								   {
									   Log.e (TAG, "sendMessage: unexpected exception: ", t);
								   }
							   }

							   mPendingMessageCount.decrementAndGet ();
							   if (path.startsWith (MAP_FRAME_RESPONSE_PATH))
								   mPendingMapFrameCount.decrementAndGet ();

							   if (mVerbose && mSuperVerbose)
								   Log.i (TAG, "[OUT] Pending messages: " + mPendingMessageCount + "/" + mPendingMapFrameCount);
						   });
	}

	/**
	 * Encodes the text as UTF-8 before the byte-array overload queues it.
	 */
	private void sendMessage (String nodeId, String path, String data)
	{
		sendMessage (nodeId, path, data.getBytes(StandardCharsets.UTF_8));
	}

	private void sendMessage (String nodeId, String path)
	{
		sendMessage (nodeId, path, new byte[] {});
	}

	private void sendMessageToAll (String path, byte[] data)
	{
		sendMessage (null, path, data);
	}

	private void sendMessageToAll (String path, String data)
	{
		sendMessage (null, path, data);
	}

	private void sendMessageToAll (String path)
	{
		sendMessage (null, path);
	}

	/**
	 * Sent only when the last scan saw a nearby companion node; before any scan the count is 0 and
	 * nothing is sent.
	 */
	public void buzz ()
	{
	    if (!isCompanionApiAvailable ())
	        return;

		if (mNearbyWearablesWithCompanion > 0)
			sendMessageToAll (BUZZ_PATH); // Manually provoke the vibration on all watches with companions
	}

	/**
	 * Builds {"COMMAND":"NOTIFICATION", key: value, ...} from the extras, turning each value into
	 * a string with toString and skipping null values. For example, extras Title="Turn" and
	 * Distance=120 become the strings "Turn" and "120".
	 */
	private String notificationToString (Intent notification)
	{
		try
		{
			// An intent with no extras gives a null bundle, so keySet throws and the outer catch
			// returns the empty object.
			Bundle bundle = notification.getExtras ();
			Set<String> keys = bundle.keySet ();

			JSONObject jsonObject = new JSONObject();
			jsonObject.put ("COMMAND", "NOTIFICATION");

			for (String key : keys)
			{
				try
				{
					Serializable serializable = notification.getSerializableExtra (key);
					if (serializable == null)
						continue;
					String value = serializable.toString ();

					if (mVerbose && mSuperVerbose)
						Log.i (TAG, "[NOTIFICATION]: \"" + key + "\" = \"" + value + "\"");

					jsonObject.put (key, value);
				}
				catch (Throwable t)
				{
					Log.e (TAG, "notificationToString unexpected key exception: ", t);
				}
			}

			return jsonObject.toString ();
		}
		catch (Throwable e)
		{
			Log.e (TAG, "notificationToString exception: ", e);
			return EMPTY_COMPANION_DATA;
		}
	}

	// Open the app's Play Store page on all companion-less nearby wearables
	private void openPlayStoreOnWearDevicesWithoutCompanion ()
	{
		try
		{
		    // The node lookup and the remote requests run on the executor; each result callback
		    // arrives on the main looper.
		    if (!isCompanionApiAvailable ())
            {
                Log.w (TAG, "openPlayStoreOnWearDevicesWithoutCompanion: API is not available!");
                return;
            }

			Context context = mApplicationContext;
			mExecutor.execute (() ->
							   {
								   try
								   {
									   if (mVerbose)
										   Log.i (TAG, "openPlayStoreOnWearDevicesWithoutCompanion");

									   ArrayList<Node> nodesWithoutCompanion = getNearbyNodesWithoutCompanion ();

									   Log.i (TAG, "openPlayStoreOnWearDevicesWithoutCompanion: found " + nodesWithoutCompanion.size () + " devices.");

									   final Intent intent = new Intent (Intent.ACTION_VIEW);
									   intent.addCategory (Intent.CATEGORY_BROWSABLE);
									   intent.setData (Uri.parse ("market://details?id=" + context.getPackageName ()));

									   for (final Node node : nodesWithoutCompanion)
									   {
										   try
										   {
											   Log.i (TAG, "openPlayStoreOnWearDevicesWithoutCompanion: sending request to " + node.getId ());
											   // Sends the view intent to one node, chosen by id;
											   // the ResultReceiver only logs the result code.
											   RemoteIntent.startRemoteActivity (context, intent, new ResultReceiver (new Handler (Looper.getMainLooper ())) {
												   @Override
												   public void onReceiveResult (int resultCode, Bundle resultData) {
													   Log.i (TAG, "openPlayStoreOnWearDevicesWithoutCompanion: result " + resultCode + " for " + node.getId ());
												   }
											   }, node.getId ());
											   // Logged once the request has been handed off,
											   // before any result arrives.
											   Log.i (TAG, "openPlayStoreOnWearDevicesWithoutCompanion: success with " + node.getId ());
										   }
										   catch (CancellationException c)
										   {
											   Log.i (TAG, "openPlayStoreOnWearDevicesWithoutCompanion: cancelled on " + node.getId ());
										   }
										   catch (Throwable e)
										   {
											   Log.e (TAG, "openPlayStoreOnWearDevicesWithoutCompanion remote activity helper exception on node " + node.getId () + ": ", e);
										   }
									   }
								   }
								   catch (Throwable e)
								   {
									   Log.e (TAG, "openPlayStoreOnWearDevicesWithoutCompanion worker thread exception: ", e);
								   }
							   });
		}
		catch (Throwable e)
		{
			Log.e (TAG, "openPlayStoreOnWearDevicesWithoutCompanion main body exception: ", e);
		}
	}

	/**
	 * These getters create the instance if needed, then read the atomic counters without
	 * locking.
	 */
	public static final int pendingMessageCount (Context context)
	{
		return instance (context).mPendingMessageCount.get ();
	}

	public static final int pendingMapFrameCount (Context context)
	{
		return instance (context).mPendingMapFrameCount.get ();
	}

	/**
	 * Null or malformed text returns 0.0f; for example "12.5" gives 12.5f, and "abc" logs the
	 * error and gives 0.0f.
	 */
	private float parseFloat (String stringValue)
	{
		try
		{
			if (stringValue != null)
				return Float.parseFloat (stringValue);
		}
		catch (Throwable t)
		{
			Log.e (TAG, "Exception while parsing float: " + stringValue, t);
		}

		return 0.0f;
	}

	/**
	 * Decodes the bytes as UTF-8 and delegates to the string version; null or empty input returns
	 * 0.0f.
	 */
	private float parseFloat (byte[] value)
	{
		try
		{
			if (value != null && value.length > 0)
				return parseFloat (new String (value, StandardCharsets.UTF_8));
		}
		catch (Throwable e)
		{
			Log.e (TAG, "Exception while converting string:", e);
		}

		return 0.0f;
	}

}
