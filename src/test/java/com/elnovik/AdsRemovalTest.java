/*
 * Robolectric tests of ad removal, run against an in-process billing service. installBilling makes
 * the billing bind intent resolve to a LocalBillingService offering one product. Each test then
 * starts the main screen, opens the remove-ads screen from the toolbar menu, and checks the ads,
 * the screen's texts and the trial requests counted on the shared stub server. startMain and
 * openRemoveAds wait for the asynchronous billing answers before returning, so the assertions see
 * settled screens.
 */
package com.elnovik;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.LocalBillingService;
import com.elnovik.adapters.NativeAdsManager;
import com.elnovik.utilities.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsRemovalTest extends AppTest {

    /**
     * The same intent is used both to resolve and to bind below, so the app's bind call finds the
     * local service.
     */
    static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

    @Before
    public void installBilling() {
        // The manager is a static singleton that outlives a test; destroying it lets each test
        // build a fresh one.
        if (NativeAdsManager.mInstance != null) NativeAdsManager.mInstance.onDestroy();
        LocalBillingService.reset();
        LocalBillingService.addProduct("ads_removal", "$1.99");
        Application app = RuntimeEnvironment.getApplication();
        // Fixed device id; trialChecks matches requests against a path containing this same value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = LocalBillingService.class.getName();
        // Registering a resolve entry makes the bind intent resolvable; the next call hands out
        // the given LocalBillingService instance on bind.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(BIND, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(BIND,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), new LocalBillingService());
    }

    /** The main screen once its feed is shown and the billing check has answered. */
    static MainActivity startMain() {
        MainActivity activity = NativeAdsTest.startWithFeed();
        // The serial executor runs tasks in queue order, so once this empty task is done, every
        // task queued before it, including the billing check, has run.
        FutureTask<Void> afterBillingCheck = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(afterBillingCheck);
        waitUntil(afterBillingCheck::isDone);
        // Delivers results those tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static ActivityController<AdsRemovalActivity> openRemoveAds(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.actionRemoveAds, 0);
        // The menu action only records a start intent under Robolectric; the screen is then built
        // from that intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AdsRemovalActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<AdsRemovalActivity> screen = Robolectric.buildActivity(AdsRemovalActivity.class, started).setup();
        // The progress view hides once billing has answered.
        waitUntil(() -> screen.get().findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        return screen;
    }

    @Test
    public void aRecordedPurchaseRemovesTheAds() {
        // Recorded before the main screen starts, so its first billing check already sees the
        // purchase.
        LocalBillingService.recordPurchase("ads_removal");
        // Only ad requests made after this count are inspected below.
        int adRequests = server.requests().size();
        MainActivity main = startMain();
        assertFalse(NativeAdsManager.getInstance(main).canShowAds());
        assertEquals("", NativeAdsTest.adRow(main));
        // Neither the native-ad API nor an interstitial was requested.
        assertTrue(server.requests().subList(adRequests, server.requests().size()).stream()
                .noneMatch(r -> r.startsWith("api/v1/ads") || r.contains("interstitial")));
        AdsRemovalActivity screen = openRemoveAds(main).get();
        // The exact joined texts of the container: the thank-you line and nothing else.
        assertEquals("Ads are removed. Thank you! | ", ElnovikLauncher.texts(screen.findViewById(R.id.container)));
    }

    @Test
    public void unpaidBillingShowsAdsAndOffersTrialAndPurchase() {
        MainActivity main = startMain();
        waitUntil(() -> NativeAdsTest.adRow(main).contains("Example Cloud"));
        AdsRemovalActivity screen = openRemoveAds(main).get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.trial_button).getVisibility());
        TextView removeAds = (TextView) screen.findViewById(R.id.remove_ads);
        assertEquals("Remove ads for $1.99", removeAds.getText().toString());
        // the billing service offers nothing to buy: no purchase screen opens
        removeAds.performClick();
        // No purchase flow was launched.
        assertNull(shadowOf(screen).getLastIntentSenderRequest());
    }

    @Test
    public void theTrialServerRefusesATrial() {
        AdsRemovalActivity screen = openRemoveAds(startMain()).get();
        long trialChecks = trialChecks();
        screen.findViewById(R.id.trial_button).performClick();
        waitUntil(() -> screen.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals("Connection error, please try again.", ((TextView) screen.findViewById(R.id.empty_view)).getText().toString());
        assertEquals(trialChecks + 2, trialChecks());
        // A refused trial leaves the on-trial flag unset.
        assertFalse(SharedPreference.readBoolean("on_trial", false));
    }

    @Test
    public void aStoredTrialDoesNotPassTheTrialCheck() {
        // Both trial flags are preset, yet the test below expects the server to be asked again and
        // ads to show.
        SharedPreference.writeBoolean("started_trial", true);
        SharedPreference.writeBoolean("on_trial", true);
        long trialChecks = trialChecks();
        MainActivity main = startMain();
        waitUntil(() -> NativeAdsTest.adRow(main).contains("Example Cloud"));
        assertEquals(trialChecks + 2, trialChecks());
    }

    @Test
    public void withoutBillingTheScreenShowsAnErrorAndClosesCleanly() {
        Application app = RuntimeEnvironment.getApplication();
        // With no resolve entry, the bind intent resolves to nothing.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(BIND, "com.android.vending");
        // as on a device: unbinding a connection that was never bound throws
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        // Started without startMain, because there is no billing answer to wait for.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<AdsRemovalActivity> screen = openRemoveAds(main.get());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.empty_view).getVisibility());
        // Full teardown of both screens; the test fails if unbinding throws on this path.
        screen.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /** Requests to the trial server (each check asks twice: without, then with credentials). */
    static long trialChecks() {
        // Counts only this exact path, including the device id set in installBilling.
        return server.requests().stream().filter(r -> r.equals("api/android/check_trial/5e1f00d/com.elnovik.ads")).count();
    }
}
