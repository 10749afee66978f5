package com.elnovik;

import android.view.ViewGroup;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends AppTest {

    @Test
    public void userActionsReachFlurryAndAmplitude() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // More than one list row means the feed has loaded.
        waitUntil(() -> ElnovikLauncher.visibleList(activity) != null && ElnovikLauncher.visibleList(activity).getChildCount() > 1);
        // Saved before the clicks, so older records never satisfy the checks below.
        long lastEvent = lastId(amplitude("getEvents")), lastIdentify = lastId(amplitude("getIdentifys"));

        // The SlidingTabLayout's only child is its tab strip; child 1 is the second tab, whose
        // click changes the pager page.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        activity.onClickMenuActionListMode(new RoboMenuItem(R.id.list_mode));

        // Exactly one matching log entry, parameters included.
        assertEquals(1, flurryEvents("Perspective Changed {Which perspective=Day}"));
        // Amplitude stores records asynchronously, hence waiting rather than asserting at once.
        waitUntil(() -> stored("getEvents", lastEvent).contains("\"event_properties\":{\"Which perspective\":\"Day\"}")
                && stored("getIdentifys", lastIdentify).contains("{\"$set\":{\"Summary view mode\":\"collapsed\"}}"));
    }

    /** How often the Flurry stand-in logged this event (with its parameters). */
    static int flurryEvents(String event) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) if (item.msg.equals(event)) n++;
        return n;
    }

    /** What Amplitude keeps on the device (offline under tests): its events or its user property updates. */
    @SuppressWarnings("unchecked")
    private static List<JSONObject> amplitude(String table) throws Exception {
        // Reads the client's private dbHelper field and then calls one of its private methods by
        // name, so these names must match the library's internals.
        Field helper = AmplitudeClient.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        Object db = helper.get(Amplitude.getInstance());
        Method get = db.getClass().getDeclaredMethod(table, long.class, long.class);
        get.setAccessible(true);
        return (List<JSONObject>) get.invoke(db, -1L, -1L);
    }

    private static long lastId(List<JSONObject> stored) throws Exception {
        // -1 for an empty table, so a later stored call keeps every record, since all ids exceed
        // it.
        return stored.isEmpty() ? -1 : stored.get(stored.size() - 1).getLong("event_id");
    }

    private static String stored(String table, long afterId) throws Exception {
        List<String> found = new ArrayList<>();
        // Keeps records after afterId and returns the list's toString, for example "[{...},
        // {...}]", which callers search with contains.
        for (JSONObject o : amplitude(table)) if (o.getLong("event_id") > afterId) found.add(o.toString());
        return found.toString();
    }
}
