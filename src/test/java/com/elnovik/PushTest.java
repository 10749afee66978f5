/*
 * Tests push registration against the test server. Starting MainActivity registers the device: the
 * stored `dev_hash` leaves its -1 default, and the stored `gcm_reg_id` token shows up in
 * `server.deviceTokens()`. Picking another language in ManageLocaleActivity deletes the English
 * registration before the German one is sent. A stored registration for an older app version makes
 * the next start register again, and a later start does not. The checks slice `server.requests()`
 * from a size taken before the action, so only the requests that action caused are counted.
 * `@Before` sets English, and `@After` puts both the stored locale and the live locale back.
 */
package com.elnovik;

import android.widget.RadioGroup;

import com.elnovik.locale.LocaleManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {

    /**
     * Compared by exact equality with each entry of `server.requests()`. REGISTER_DE is the path
     * the test expects after picking radio index 1.
     */
    private static final String REGISTER_EN = "api7/en/notify_android_device_token.do";
    private static final String REGISTER_DE = "api7/de/notify_android_device_token.do";
    private static final String DELETE_EN = "api7/en/delete_android_device_token.do";

    @Before
    public void english() {
        LocaleManager.getInstance().setLocale("en", RuntimeEnvironment.getApplication());
    }

    /** Back to English without a registration move, so that later tests see the English feed. */
    @After
    public void backToEnglish() {
        SharedPreference.writeString("current_locale", "en");
        english();
    }

    @Test
    public void registersOnStartAndMovesTheRegistrationWithTheLanguage() {
        // `setup()` runs the activity through create, start and resume. Registration finishes
        // asynchronously, so the test polls until `dev_hash` is no longer -1.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> SharedPreference.readLong("dev_hash", -1) != -1);
        String token = SharedPreference.readString("gcm_reg_id", "");
        assertTrue(server.deviceTokens().contains(token));

        // Taken before the language picks, so `since(from)` holds only the requests those picks
        // caused.
        int from = server.requests().size();
        pickLanguage(0); // unchanged: nothing to do
        pickLanguage(1);
        waitUntil(() -> since(from).contains(REGISTER_DE));
        List<String> requests = since(from);
        // Exactly one delete: picking index 0, the language already in use, adds none.
        assertEquals(1, count(requests, DELETE_EN));
        // `indexOf` finds the first occurrence, so the English token is deleted before the German
        // registration goes out.
        assertTrue(requests.indexOf(DELETE_EN) < requests.indexOf(REGISTER_DE));
        // The token itself stays registered and `dev_hash` stays set after the move.
        assertTrue(server.deviceTokens().contains(token));
        assertTrue(SharedPreference.readLong("dev_hash", -1) != -1);
    }

    @Test
    public void registersAgainOnlyForANewAppVersion() {
        // Seeds a stored token with a registration version one below the running app's version.
        SharedPreference.writeString("gcm_reg_id", "APA91b-old");
        SharedPreference.writeInteger("registered_app_ver", CommonUtilities.getAppVersion(RuntimeEnvironment.getApplication()) - 1);
        int from = server.requests().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The locale is English from `@Before`, so registering again uses the English path.
        waitUntil(() -> since(from).contains(REGISTER_EN));

        // the feed is fetched after the registration on the same serial executor: once it is in, none was queued
        int again = server.requests().size();
        // A second start, with the registration version now current.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A list with more than one child means the feed has arrived, which per the comment above
        // means any queued registration would already be in.
        waitUntil(() -> ElnovikLauncher.visibleList(second) != null && ElnovikLauncher.visibleList(second).getChildCount() > 1);
        // No English registration since `again`, so the second start sent none.
        assertEquals(0, count(since(again), REGISTER_EN));
    }

    /**
     * Opens the language screen, clicks the radio child at `index`, then leaves by back press as a
     * user would.
     */
    private void pickLanguage(int index) {
        ManageLocaleActivity activity = Robolectric.buildActivity(ManageLocaleActivity.class).setup().get();
        ((RadioGroup) activity.findViewById(R.id.radio_group)).getChildAt(index).performClick();
        activity.onBackPressed();
    }

    /**
     * Returns a `subList` of the list `server.requests()` gave. `from` must not exceed its size,
     * or `subList` throws IndexOutOfBoundsException.
     */
    private static List<String> since(int from) {
        List<String> requests = server.requests();
        return requests.subList(from, requests.size());
    }

    /**
     * Counts exact matches, e.g. [A, B, A] with A gives 2.
     */
    private static int count(List<String> requests, String path) {
        int n = 0;
        for (String request : requests) if (request.equals(path)) n++;
        return n;
    }
}
