package ru.selranex.qsdk;

/**
 * Notification ids and channels common interface.
 */
public class NotificationIds {
    /**
     * Notification color to use.
     */
    public final static int NOTIFICATION_COLOR = 0xff30b300;

    /*
    ====================================================================================
    == Channels
    ====================================================================================
    */

    /** This is where all the app-launched ongoing or "in progress" notifications should go. */
    public final static String NOTIFICATIONS_GROUP_ID = "notificationGroup";

    /** This is where the low impact app functioning notifications go. */
    public final static String APP_FUNCTIONING_CHANNEL_ID = "appFunctioningNotificationChannel";

    // The navigation software notifications
    /** This channel can be used by the background navigation notifications. */
    public final static String APP_BACKGROUND_NAVIGATION_CHANNEL_ID = "appBackgroundNavigationChannel";

    // The navigation popup software notifications
    /** This channel can be used by the background navigation popup notifications. */
    public  final static String APP_BACKGROUND_NAVIGATION_POPUP_CHANNEL_ID = "appBackgroundNavigationChannelPopup";

    // The navigation software notifications (wearable)
    /** This channel can be used by the background navigation "wearable" notifications. */
    public  final static String APP_BACKGROUND_NAVIGATION_WEARABLE_CHANNEL_ID = "appBackgroundNavigationChannelWearable";

    /** This is where the general update service progress notifications should go. */
    public final static String UPDATE_PROGRESS_CHANNEL_ID = "updateProgressNotificationChannel";

    // The city installed channel
    /** This channel can be used for notification about city installs. */
    public final static String CITY_INSTALLED_CHANNEL_ID = "cityInstalledNotificationChannel";

    /** The group for the push notification channels. */
    public final static String PUSH_NOTIFICATION_GROUP_ID = "pushNotificationsGroup";
    // The push notifications channel
    /** This is where private messages go. */
    public final static String MESSENGER_NOTIFICATION_CHANNEL_ID = "messengerNotificationsChannel";
    /** This is where normal, non-private pushes are shown. */
    public final static String PUSH_NOTIFICATION_CHANNEL_ID = "pushNotificationsChannel";

    /*
    ====================================================================================
    == Unique IDs
    ====================================================================================
    */

    public final static int NOTIFICATION_ID_REGION_READY_BASE = 31; /* N regions notifications */

    /** Push notification. */
    public final static int ID_PUSH_NOTIFICATION = 17;
    /** Messenger notification. */
    public final static int ID_PUSH_NOTIFICATION_MESSENGER = 18;
    /** The update notification. **/
    public final static int ID_UPDATE_NOTIFICATION = 19;

    /** Car GPS keepalive notification. */
    public final static int CAR_KEEPALIVE_NOTIFICATION_ID = 20;
    /** Ongoing button base notification ID. */
    public final static int ONGOING_NOTIFICATION_BUTTON_ID_BASE = 21;
    /** Ongoing notification ID. */
    public final static int ONGOING_NOTIFICATION_ID = 13;
    /** The ID for the hidden wearable notification. */
    public final static int ONGOING_NOTIFICATION_WEARABLE_ID = 14;

    /** Debug notification for the app. */
    public final static int DEBUG_NOTIFICATION_ID_APP = 15;
    /** Debug notification for the service. */
    public final static int DEBUG_NOTIFICATION_ID_SERVICE = 16;

    /** App's starting activity. */
    public final static int ID_START_ACTIVITY = 11;
    /** Close notification ID. */
    public final static int ID_CLOSE_NOTIFICATION = 12;
}
