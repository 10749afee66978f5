/*
 * Robolectric tests of the grow items (the rate-us card and the +1 card) and of the session
 * counter they depend on. `newProcess` puts each test on the English feed and empties the topic
 * and source tables. It also zeroes the static session fields by reflection, so counts start as in
 * a fresh process. Tests then seed `SharedPreference` keys (`session_count` and the rate-us keys)
 * to place the app at a given session or rating state. After that they check which items
 * `GrowManager` offers for a feed length, and what the items open.
 */
package com.elnovik;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.GPlusItem;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.GrowManager;
import com.elnovik.grow.RateUsItem;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Topic;
import com.elnovik.utilities.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GrowTest extends AppTest {

    private static final String STORE = "https://market.android.com/details?id=com.elnovik";
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** The app's session counters live in static fields: start each test as a new process would, on the whole feed. */
    @Before
    public void newProcess() throws Exception {
        // The English edition, whose feed the list assertions expect.
        LocaleManager.getInstance().setLocale("en", RuntimeEnvironment.getApplication());
        forgetTopicsAndSources();
        for (String name : new String[]{"sSessionID", "sStartedActivities", "sBackgroundSince"}) {
            Field field = ElnoVikApplication.class.getDeclaredField(name);
            field.setAccessible(true);
            // `sBackgroundSince` is the long field and gets `0L`; the int counters get a boxed 0.
            field.set(null, field.getType() == long.class ? (Object) 0L : (Object) 0);
        }
    }

    @Test
    public void rateUsItemOnTheFifthSessionOpensTheStore() {
        // Four stored sessions; this launch opens the fifth, the one on which rate-us appears.
        SharedPreference.writeInteger("session_count", 4);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> ElnovikLauncher.visibleList(activity) != null && ElnovikLauncher.visibleList(activity).getChildCount() > 1);
        ListView list = ElnovikLauncher.visibleList(activity);
        assertEquals(5, GrowManager.getSessionCount());
        List<Integer> rateUs = new ArrayList<>();
        // Exactly one adapter position may hold the rate-us card.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (list.getAdapter().getItem(i) instanceof RateUsItem) rateUs.add(i);
        assertEquals(1, rateUs.size());

        View item = list.getAdapter().getView(rateUs.get(0), null, list);
        assertEquals("Enjoying Elnovik?", ((TextView) item.findViewById(R.id.title)).getText().toString());
        // The first right-button click turns the question into the rating prompt; the second opens
        // the store.
        item.findViewById(R.id.right).performClick();
        assertEquals("Would you mind rating us?", ((TextView) item.findViewById(R.id.title)).getText().toString());
        item.findViewById(R.id.right).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
        // The engagement is logged once, and a new `RateUsItem` may no longer be shown after it.
        assertEquals(1, AnalyticsTest.flurryEvents("Rate us item engaged {Type=Rate us}"));
        assertFalse(new RateUsItem().canBeShown());
    }

    @Test
    public void newSessionOnlyAfterThreeHoursInTheBackground() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, GrowManager.getSessionCount());

        controller.pause().stop();
        // Two hours in the background is under the threshold, so the count stays 1.
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        controller.restart().resume();
        assertEquals(1, GrowManager.getSessionCount());

        controller.pause().stop();
        // 3 × 60 + 1 = 181 minutes, just past three hours, starts session two. The current ID
        // follows the count to 2.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3 * 60 + 1));
        controller.restart().resume();
        assertEquals(2, GrowManager.getSessionCount());
        assertEquals(2, ElnoVikApplication.getCurrentSessionID());
    }

    @Test
    public void growItemsWaitForSessionsALongFeedAndNoAnswerYet() {
        SharedPreference.writeInteger("session_count", 4);
        // Session four: nothing is offered even for a 20-row feed.
        assertEquals(0, new GrowManager().getGrowItems(20).size());

        GrowManager.incSessionCount();
        // At session five rate-us needs at least nine rows: eight gives nothing, nine gives
        // rate-us first.
        assertEquals(0, new GrowManager().getGrowItems(8).size());
        assertEquals(GrowItem.RATE_US, new GrowManager().getGrowItems(9).get(0).getType());

        // once rated (over a week ago), the +1 item follows, where the feed is long enough for its place
        SharedPreference.writeBoolean("rate_useng", true);
        // Marked engaged 8 days ago (8 × `DAY` = 691,200,000 ms), which is past the week mentioned
        // above.
        SharedPreference.writeLong("rate_usimp", System.currentTimeMillis() - 8 * DAY);
        // Ten rows are too few for the +1 slot. Eleven give exactly one item, `G_PLUS`, and
        // rate-us no longer appears.
        assertEquals(0, new GrowManager().getGrowItems(10).size());
        List<Integer> types = new ArrayList<>();
        for (GrowItem item : new GrowManager().getGrowItems(11)) types.add(item.getType());
        assertEquals(Collections.singletonList(GrowItem.G_PLUS), types);

        // Once the +1 item is removed, nothing is offered even for eleven rows.
        GrowManager.itemRemoved(GPlusItem.class);
        assertEquals(0, new GrowManager().getGrowItems(11).size());
    }

    @Test
    public void plusOneAndRateDialogOpenTheStore() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The rate menu action shows an `AlertDialog`. Idling the main looper runs the posted work
        // before and after its positive button is clicked.
        activity.onClickMenuActionRate(new RoboMenuItem(R.id.actionRate));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.elnovik", shadowOf(activity).getNextStartedActivity().getDataString());

        // The +1 view is inflated against a throwaway `FrameLayout` parent. Its button starts an
        // activity for result with `PLUS_ONE_REQUEST_CODE` and the web store address.
        View plusOne = new GPlusItem().getView(new FrameLayout(activity), null, activity);
        plusOne.findViewById(R.id.plus_one_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GPlusItem.PLUS_ONE_REQUEST_CODE, started.requestCode);
        assertEquals(STORE, started.intent.getDataString());
    }

    /** The topic and source tables outlive a test (the adapters are singletons): empty them through their API. */
    static void forgetTopicsAndSources() {
        TopicDBAdapter topics = TopicDBAdapter.getInstance(RuntimeEnvironment.getApplication());
        // Deletes topics by name and unblocks sources one by one, because the adapters offer no
        // clear-all.
        for (Topic topic : topics.getAllTopics()) topics.deleteByTopicName(topic.getTopicName());
        SourceDBAdapter sources = SourceDBAdapter.getInstance(RuntimeEnvironment.getApplication());
        for (String source : sources.getAllSourcesNames()) sources.removeBlockedSource(source);
    }
}
