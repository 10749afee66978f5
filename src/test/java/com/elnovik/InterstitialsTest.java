/*
 * Robolectric tests of interstitial ads shown when the user returns to the main screen. They check
 * the cap per ad unit and per ad network, the fallback when the configured unit fails, and the
 * retry after a no-fill. Evidence comes from the log: `shown` counts "interstitial shown for"
 * messages, and `analytics` and `noFills` match events under the analytics tag. Caps are seeded
 * through `CapLimiter` and read back as `SharedPreference` string lists keyed by unit or by
 * "unit;network".
 */
package com.elnovik;

import android.os.Looper;

import com.elnovik.adapters.NativeAdsManager;
import com.elnovik.menu.SettingsFragmentActivity;
import com.elnovik.nfa.CapLimit;
import com.elnovik.nfa.CapLimiter;
import com.elnovik.utilities.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialsTest extends AppTest {

    static final String INTERSTITIAL_UNIT = "/6499/example/interstitial";

    @Before
    public void resetAds() {
        // The ad manager is a static instance; destroying it lets each test start with fresh ad
        // state.
        if (NativeAdsManager.mInstance != null) NativeAdsManager.mInstance.onDestroy();
    }

    /** Interstitials shown by the ad SDKs (they log each one). */
    static long shown(String placement) {
        // An empty placement matches every message, so `shown("")` counts all interstitials shown.
        return ShadowLog.getLogs().stream().filter(l -> l.msg != null && l.msg.startsWith("interstitial shown for") && l.msg.endsWith(placement)).count();
    }

    /** Whether the analytics sink (the Flurry stand-in logs each event) got the event with these parameters. */
    static boolean analytics(String event, String... parameters) {
        // One log message must start with the event and contain every parameter.
        return ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(l -> l.msg.startsWith(event) && Arrays.stream(parameters).allMatch(l.msg::contains));
    }

    /** The main screen, left for another screen (a story) before its interstitial has loaded. */
    static ActivityController<MainActivity> startAndLeaveMain() {
        // The main screen is left right after resuming. The helper then waits until the filled
        // request is logged, so the ad is ready for the return.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        main.pause().stop();
        waitUntil(() -> analytics("Ad request", "Type=NFA interstitial", "Filled=Yes", "Ad network name=Facebook"));
        return main;
    }

    @Test
    public void anInterstitialShowsBetweenScreensOnceWithinItsCap() {
        ActivityController<MainActivity> main = startAndLeaveMain();
        assertEquals(0, shown(""));
        // Returning shows the loaded interstitial once, and the request path carries the ad unit.
        main.restart().start().resume();
        assertEquals(1, shown("fb-inter-1"));
        assertTrue(server.requests().contains("v1" + INTERSTITIAL_UNIT + "/android/35/phone"));
        // A second round trip shows nothing more: the single impression is recorded both under
        // "unit;network" and under the unit alone.
        main.pause().stop().restart().start().resume();
        assertEquals(1, shown(""));
        assertEquals(1, SharedPreference.readStringList(INTERSTITIAL_UNIT + ";Facebook").size());
        assertEquals(1, SharedPreference.readStringList(INTERSTITIAL_UNIT).size());
    }

    @Test
    public void noInterstitialOnceTheAdUnitReachedItsCap() {
        // Two impressions recorded beforehand reach this limit, so the return shows nothing.
        CapLimiter adUnit = new CapLimiter(INTERSTITIAL_UNIT, new CapLimit(2, 1));
        adUnit.recordImpression();
        adUnit.recordImpression();
        startAndLeaveMain().restart().start().resume();
        assertEquals(0, shown(""));
    }

    @Test
    public void interstitialsComeFromDfpWhenTheAdNetworkConfigFails() {
        // Points the stored unit at one the server doesn't know. The fallback path must then log
        // an unfilled impression of the type named in the event, and show nothing.
        SharedPreference.writeString("IOS_CONFIG_NTERSTITIAL", "/6499/example/unknown");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> analytics("Ad impression", "Type=DFP interstitial", "Filled=NO"));
        assertTrue(server.requests().contains("v1/6499/example/unknown/android/35/phone"));
        assertEquals(0, shown(""));
    }

    @Test
    public void aNetworkAtItsCapLeavesTheInterstitialToTheNextOne() {
        // One recorded impression caps this network for the unit. The request then goes to the
        // next network, whose placement is the one shown.
        new CapLimiter(INTERSTITIAL_UNIT, "Facebook", new CapLimit(1, 1)).recordImpression();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        main.pause().stop();
        waitUntil(() -> analytics("Ad request", "Type=NFA interstitial", "Filled=Yes", "Ad network name=Flurry"));
        main.restart().start().resume();
        assertEquals(1, shown("flurry-inter-1"));
        assertEquals(1, shown(""));
    }

    @Test
    public void closingAnotherScreenKeepsTheRetryAfterANoFill() {
        // Waits until the stored unit equals the default before replacing it, so the replacement
        // is written after that value.
        waitUntil(() -> INTERSTITIAL_UNIT.equals(SharedPreference.readString("IOS_CONFIG_NTERSTITIAL", null)));
        SharedPreference.writeString("IOS_CONFIG_NTERSTITIAL", "/6499/example/interstitial-nofill");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> noFills() == 1);
        // A whole lifecycle of another screen, ending in destroy, then ten seconds of main-looper
        // time. The retry after the first no-fill must still fire and log a second one.
        Robolectric.buildActivity(SettingsFragmentActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, noFills());
    }

    static long noFills() {
        return ShadowLog.getLogsForTag("FlurryAgent").stream()
                .filter(l -> l.msg.startsWith("Ad request") && l.msg.contains("Type=NFA interstitial") && l.msg.contains("Filled=No")).count();
    }
}
