/*
 * Logs one push-click event into PushJournal, then checks two things. processLogs must return it
 * as the single entry of a sessions array, with type, campaign, report URL and timestamps. A
 * second processLogs must find nothing, because the first emptied the journal.
 */
package ru.selranex.statistic;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushJournalTest {
    @Test
    public void processLogsReturnsTheSessionsAndEmptiesTheJournal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The second and sixth serializeData arguments come back as notificationCampaign and
        // reportUrl.
        PushJournal.log(app, PushJournal.PUSH_CLICKED, PushJournal.serializeData("t", "c", "Ti", "B", "dgis:", "r"));

        JSONArray sessions = new JSONObject(PushJournal.processLogs(app)).getJSONArray("sessions");
        assertEquals(1, sessions.length());
        JSONObject s = sessions.getJSONObject(0);
        assertEquals(PushJournal.PUSH_CLICKED, s.getInt("type"));
        assertEquals("c", s.getString("notificationCampaign"));
        assertEquals("r", s.getString("reportUrl"));
        assertEquals(true, s.has("ts") && s.has("endTs") && s.has("utcOffset"));
        assertEquals(0, new JSONObject(PushJournal.processLogs(app)).getJSONArray("sessions").length());
    }
}
