package ru.selranex.statistic;

import android.content.Context;

import org.json.JSONObject;

import ru.selranex.logging.Log;

/**
 * Журнал событий, связанных с push-уведомлениями
 */

public class PushJournal {

    // Тэг для логов
    private static final String TAG = "Grym/PushJournal";
    // Максимальное кол-во хранимых сессий (примерно)
    private static final int MAX_LOGGED_SESSIONS = 100;

    // Журнал, хранящий сессии в подкаталоге push_journals
    private static final EventJournal mJournal =
            new EventJournal("push_journals", "Grym/PushJournal/EJ", MAX_LOGGED_SESSIONS);

    /**
     * These values are written into each record's "type" field.
     */
    public static int PUSH_RECEIVED = 1;
    public static int PUSH_CLICKED  = 2;

    /**
     * Returns an empty string on failure. log cannot parse that, so the event is not recorded.
     */
    public static String serializeData(String evt, String notificationCampaign, String title, String body, String url,
                                              String reportUrl) {
        String ret = "";
        try {
            JSONObject dataObject = new JSONObject();

            dataObject.put("tag",                 evt);
            dataObject.put("notificationCampaign", notificationCampaign);
            dataObject.put("title",               title);
            dataObject.put("body",                body);
            dataObject.put("url",                 url);
            dataObject.put("reportUrl",           reportUrl);

            ret = dataObject.toString();
        } catch (Throwable t) {
            Log.e(TAG, "serializeData exception: ", t);
        }

        return ret;
    }

    /** Запись произошедшего push-уведомления
     */
    public static synchronized void log(Context context, int eventID, String data) {

        try {
            // Дополняем событие информацией
            // data must be JSON object text. A parse error exits before any session starts.
            mJournal.startSession(context, data);
            // This overwrites any "type" key that came in with data.
            mJournal.sessionData().put("type", eventID);
            mJournal.addUtcOffset();
            mJournal.addLocation(context);

            // Пишем в файлик
            mJournal.endSession(context);

        } catch (Throwable t) {
            Log.e(TAG, "log() exception: ", t);
        }
    }

    /** Обработка записанных событий - получение JSON для рассылки
     */
    public static synchronized String processLogs(Context context) {

        try {
            JSONObject analytics = mJournal.processLogs(context);

            // When processLogs fails it returns null. The resulting exception is caught below and
            // null is returned, though some files may already be deleted.
            return analytics.toString();

        } catch (Throwable t) {
            Log.e(TAG, "processLogs exception: ", t);
        }
        return null;
    }
}
