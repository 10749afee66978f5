/*
 * Robolectric tests of native ads in the feed and of the ad classes on their own. Feed tests start
 * MainActivity, wait until the list is long enough, then read row AD_ROW, the first ad slot,
 * through the adapter. Impression caps are kept in SharedPreference string lists keyed "<ad
 * unit>;<network>", one timestamp per impression, and impressions() counts them. resetAds destroys
 * the singleton ads manager before each test, so a test's ads do not reach the next test. The
 * waterfall test runs its own stub server and restores the host and data properties in finally.
 */
package com.elnovik;

import android.app.Activity;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elnovik.adapters.NativeAd;
import com.elnovik.adapters.NativeAdItem;
import com.elnovik.adapters.NativeAdsManager;
import com.elnovik.adapters.tests.NativeAdsManagerTest;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.nfa.Network;
import com.elnovik.stubserver.StubServer;
import com.elnovik.utilities.SharedPreference;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendevio.ZenitAdListener;
import com.zendevio.ZenitAdapter;
import com.zendevio.ZenitView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeAdsTest extends AppTest {

    /**
     * Ad unit whose config the feed uses; it also forms the cap keys and appears in the ad request
     * path.
     */
    static final String NATIVE_UNIT = "/6499/example/native";
    /**
     * Index of the first ad slot in the feed adapter, the fourth row.
     */
    static final int AD_ROW = 3;

    @Before
    public void resetAds() {
        // The manager is a static singleton; only an instance a previous test created is torn
        // down.
        if (NativeAdsManager.mInstance != null) NativeAdsManager.mInstance.onDestroy();
    }

    static MainActivity startWithFeed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for more than AD_ROW + 1 rows, so the ad slot and a row after it both exist.
        waitUntil(() -> ElnovikLauncher.visibleList(activity) != null && ElnovikLauncher.visibleList(activity).getAdapter().getCount() > AD_ROW + 1);
        return activity;
    }

    static NativeAdItem adSlot(MainActivity activity) {
        ListView list = ElnovikLauncher.visibleList(activity);
        // Fails with a cast error if the row at AD_ROW is not an ad slot.
        return (NativeAdItem) list.getAdapter().getItem(AD_ROW);
    }

    /** What the feed row of the first ad slot shows ("" when it is hidden). */
    static String adRow(MainActivity activity) {
        ListView list = ElnovikLauncher.visibleList(activity);
        return ElnovikLauncher.texts(list.getAdapter().getView(AD_ROW, null, list));
    }

    @Test
    public void feedShowsTheZenitAdOfTheAdNetworkConfig() {
        // Beacon count before the start, since the shared server's count carries over from earlier
        // tests.
        int loadBeacons = server.beaconHits("AD_LOAD");
        MainActivity activity = startWithFeed();
        waitUntil(() -> adRow(activity).contains("Example Cloud: 50 GB free"));
        assertTrue(adRow(activity).contains("Back up your photos"));
        assertTrue(server.requests().contains("v1" + NATIVE_UNIT + "/android/35/phone"));
        assertTrue(server.beaconHits("AD_LOAD") > loadBeacons);
        assertTrue(impressions("Zenit") > 0);
    }

    @Test
    public void waterfallFallsThroughToTheNextNetworkByPriority() throws Exception {
        // the ad server has no Zenit ad for this placement, and Admob fails offline
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject config = data.getAsJsonObject("adConfigs").getAsJsonObject(NATIVE_UNIT);
        // Gives the first network of the config a placement that gets no ad from the stub server.
        config.getAsJsonArray("networks").get(0).getAsJsonObject().getAsJsonObject("customFields").addProperty("placementID", "zk-no-fill");
        File file = File.createTempFile("ads", ".json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("stubserver.data", file.getPath());
        StubServer adServer = StubServer.start();
        // The app's host property is pointed at this server and is set back to the shared one in
        // finally.
        System.setProperty("elnovik.host", adServer.url());
        try {
            MainActivity activity = startWithFeed();
            // after a failure the manager asks again once its backoff has passed
            waitUntil(() -> {
                // Each poll advances the main looper five seconds, so retries after a failure
                // happen without real waiting.
                shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(5));
                return adRow(activity).contains("Sponsored story");
            });
            assertTrue(adRow(activity).contains("for placement bx-native-1"));
            // The no-fill placement must still have been requested before the waterfall moved on.
            assertTrue(adServer.requests().stream().anyMatch(r -> r.startsWith("api/v1/ads?ak=zk-no-fill")));
        } finally {
            System.setProperty("elnovik.host", server.url());
            System.clearProperty("stubserver.data");
            adServer.stop();
            file.delete();
        }
    }

    @Test
    public void aNetworkAtItsCapShowsNoMoreAds() {
        // CapLimit(5, 1) allows five impressions per hour; five are stored first, so the network
        // starts at its cap.
        CapLimiter zenit = new CapLimiter(NATIVE_UNIT, "Zenit", new CapLimit(5, 1));
        for (int i = 0; i < 5; i++) zenit.recordImpression();
        MainActivity activity = startWithFeed();
        // The ad still loads, but the capped network must leave its row blank and add no
        // impression.
        waitUntil(() -> adSlot(activity).getAssignedAd() != null && adSlot(activity).getAssignedAd().isLoaded());
        assertEquals("", adRow(activity));
        assertEquals(5, impressions("Zenit"));
    }

    @Test
    public void capLimiterCountsImpressionsWithinTheWindowPerNetworkAndAdUnit() {
        CapLimit twicePerHour = new CapLimit(2, 1);
        CapLimiter zenit = new CapLimiter(NATIVE_UNIT, "Zenit", twicePerHour);
        // A limiter without a network name counts the whole ad unit under its own key, so the two
        // network impressions don't reach it.
        CapLimiter adUnit = new CapLimiter(NATIVE_UNIT, twicePerHour);
        zenit.recordImpression();
        assertFalse(zenit.hasReachedCap());
        zenit.recordImpression();
        assertTrue(zenit.hasReachedCap());
        assertFalse(adUnit.hasReachedCap());
        // Caps are per network: another network with the same limit is still free.
        assertFalse(new CapLimiter(NATIVE_UNIT, "Britevex", twicePerHour).hasReachedCap());
        // With no limit a network is never capped.
        assertFalse(new CapLimiter(NATIVE_UNIT, "Zenit", null).hasReachedCap());
        // an impression older than the window no longer counts
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3600 * 1000L;
        // Replaces the stored list with one timestamp two hours old and one from now; with a
        // one-hour window only one counts, below the limit of 2.
        SharedPreference.writeStringList(NATIVE_UNIT + ";Zenit",
                new ArrayList<>(Arrays.asList(String.valueOf(twoHoursAgo), String.valueOf(System.currentTimeMillis()))));
        assertFalse(zenit.hasReachedCap());
        // The check also drops the expired entry from the stored list, leaving one.
        assertEquals(1, impressions("Zenit"));
    }

    @Test
    public void networksWithoutAPlacementAnswerThatTheyFailed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String name : new String[]{"Admob", "Zenit"}) {
            Network network = new Network();
            network.setNetworkName(name);
            // Empty custom fields mean no placement, and each network must answer once through its
            // listener without loading.
            network.setCustomFields(new Network.CustomFields());
            NativeAd ad = new NativeAd(activity, network, null);
            List<NativeAd> answers = new ArrayList<>();
            ad.setListener(answers::add);
            ad.loadAd();
            waitUntil(() -> answers.size() == 1);
            assertFalse(ad.isLoaded());
        }
    }

    @Test
    public void theDebugAdsManagerPassesItsOwnChecks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeAdsManagerTest.getInstance(activity); // runs its consumer switching checks on first use
        new NativeAdsManagerTest(activity).testCase1(); // no consumer set
        // Tears down the singleton that getInstance created so the next test starts without it.
        NativeAdsManager.mInstance.onDestroy();
        List<String> checks = ShadowLog.getLogsForTag("Assert").stream().map(l -> l.msg).collect(Collectors.toList());
        // The two calls above must log seven checks under the tag Assert, each ending in "OKAY!".
        assertEquals(7, checks.size());
        assertTrue(checks.toString(), checks.stream().allMatch(m -> m.endsWith("OKAY!")));
    }

    @Test
    public void zenitAdapterAddsItsAdsOnTheMainThreadAndReportsOnlyAdsSeenOnScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        activity.setContentView(list);
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < 40; i++) rows.add("Row " + i);
        // Wraps a plain 40-row adapter; the ad adapter inserts its own rows among them.
        ZenitAdapter adapter = new ZenitAdapter(activity, new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows), list, rows);
        adapter.setAdInterval(10);
        ZenitEvents events = new ZenitEvents();
        adapter.setListener(events);
        list.setAdapter(adapter);
        adapter.loadAd("zk-native-1");
        waitUntil(() -> !events.isEmpty());
        // Lets the view checks scheduled on the main thread run before reading the events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // the ad in row 1 shows, the one in row 12 below the screen is neither shown nor hidden
        assertEquals(Arrays.asList("loaded", "show"), events);
        // scrolled off before a second has passed: hidden, never viewed
        list.setSelection(25);
        // Two seconds pass with the ad off screen; it was seen for less than a second, so no view
        // event is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the feed rows shown next get no ad row to reuse
        list.setSelection(14);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Exactly one hide, and no view, for the ad that left the screen.
        assertEquals(Arrays.asList("loaded", "show", "hide"), events);
    }

    @Test
    public void zenitViewAnswersOnTheMainThreadAndShowsOneAdAtATime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ZenitEvents events = new ZenitEvents();
        ZenitView empty = new ZenitView(activity);
        empty.setListener(events);
        empty.loadAd("zk-no-fill");
        waitUntil(() -> !events.isEmpty());
        // An empty placement gives one fail callback on the main thread.
        assertEquals(Arrays.asList("fail"), events);

        ZenitView view = new ZenitView(activity);
        view.setListener(events);
        view.loadAd("zk-native-1");
        waitUntil(() -> events.contains("loaded"));
        int children = view.getChildCount();
        view.loadAd("zk-native-1");
        waitUntil(() -> Collections.frequency(events, "loaded") == 2);
        // A second load replaces the ad instead of adding another child.
        assertEquals(children, view.getChildCount());
        shadowOf(view).clearWasInvalidated();
        view.invalidate();
        // The view must still accept an invalidate after the reload.
        assertTrue(shadowOf(view).wasInvalidated());
    }

    /** The Zenit callbacks by name, marked when one comes off the main thread. */
    static class ZenitEvents extends Vector<String> implements ZenitAdListener {
        void note(String event) { add(Looper.myLooper() == Looper.getMainLooper() ? event : event + " off the main thread"); }
        @Override public void onZenitAdLoaded() { note("loaded"); }
        @Override public void onZenitAdLoadFail() { note("fail"); }
        @Override public void onZenitAdClicked() { note("clicked"); }
        @Override public void onZenitAdView() { note("view"); }
        @Override public void onZenitAdShow() { note("show"); }
        @Override public void onZenitAdHide() { note("hide"); }
    }

    static int impressions(String network) {
        // Counts the stored impression timestamps for this ad unit and network.
        return SharedPreference.readStringList(NATIVE_UNIT + ";" + network).size();
    }
}
