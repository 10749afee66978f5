/*
 * Robolectric tests that drive the drawer's topic editor and the first-run topics wizard by
 * clicking real views, then check the spinner entries, the feed titles and the requests the test
 * server recorded. Each test launches MainActivity with start and usually waits for a loaded feed
 * before opening the drawer and tapping the add-topic text. Rows in the popular, search and wizard
 * lists are found by their topic tag and read back through topics. closeDrawer idles the main
 * looper, so work that closing the drawer triggers has run before a test checks the spinner or the
 * feed.
 */
package com.elnovik;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.menu.TopicRowView;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.views.TopicsWizardDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.elnovik.MainScreenTest.favourite;
import static com.elnovik.MainScreenTest.loadedFeed;
import static com.elnovik.MainScreenTest.requests;
import static com.elnovik.MainScreenTest.resetApp;
import static com.elnovik.MainScreenTest.select;
import static com.elnovik.MainScreenTest.spinnerItems;
import static com.elnovik.MainScreenTest.spinnerText;
import static com.elnovik.MainScreenTest.start;
import static com.elnovik.MainScreenTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopicsDrawerTest extends AppTest {

    /**
     * Runs before every test, so each test starts from the state resetApp restores and not from
     * favourites, blocks or wizard flags left by the previous test.
     */
    @Before
    public void resetSingletons() {
        resetApp();
    }

    @Test
    public void popularTopicStarredInTheDrawerJoinsTheSpinner() {
        MainActivity activity = start();
        loadedFeed(activity);
        openDrawer(activity);
        activity.findViewById(R.id.txtAddTopic).performClick();
        // The popular list holds five topics in a fixed order, and the request log shows they came
        // from the English sections file.
        ViewGroup popular = (ViewGroup) activity.findViewById(R.id.linearLayoutPopularTopic);
        assertEquals(Arrays.asList("Politics", "Sports", "Technology", "Business", "Science"), topics(popular));
        assertTrue(requests().contains("config/en/sections.json"));

        // Stars Sports by clicking the favourite icon inside the row tagged with that topic.
        popular.findViewWithTag("Sports").findViewById(R.id.imgFavoriteTopic).performClick();
        activity.findViewById(R.id.btnDone).performClick();
        // After Done, the drawer's topic list holds only the one starred topic.
        assertEquals(1, ((ListView) activity.findViewById(R.id.listViewTopic)).getAdapter().getCount());
        closeDrawer(activity);
        // The spinner keeps its four fixed entries first and adds starred topics after them, so
        // Sports is fifth.
        assertEquals(Arrays.asList("All News", "Read Later", "Notifications", "My Topics", "Sports"), spinnerItems(activity));
    }

    @Test
    public void topicFoundBySearchAndBlockedLeavesTheFeed() {
        MainActivity activity = start();
        assertTrue(titles(loadedFeed(activity)).contains("Highlights: five-set final"));
        openDrawer(activity);
        activity.findViewById(R.id.txtAddTopic).performClick();
        activity.findViewById(R.id.search_tab_btn).performClick();
        ((EditText) activity.findViewById(R.id.edtSerchTopic)).setText("tenn");
        ViewGroup found = (ViewGroup) activity.findViewById(R.id.linearLayoutSearchTopic);
        // Autocomplete results arrive asynchronously, so the test polls until the first row
        // appears before reading the list.
        waitUntil(() -> found.getChildCount() > 0);
        assertEquals(Collections.singletonList("Tennis"), topics(found));
        assertTrue(requests().contains("api4/en/autocomplete/tenn.json"));

        found.findViewWithTag("Tennis").findViewById(R.id.imgBlockTopic).performClick();
        activity.findViewById(R.id.btnDone).performClick();
        // Switches the drawer list to blocked topics, so the count of one below means Tennis was
        // blocked, not starred.
        activity.findViewById(R.id.blockedTopicBtn).performClick();
        assertEquals(1, ((ListView) activity.findViewById(R.id.listViewTopic)).getAdapter().getCount());
        closeDrawer(activity);
        // The feed reloads after the drawer closes, so the test waits for the tennis story to drop
        // out; eight stories remain.
        waitUntil(() -> !titles(loadedFeed(activity)).contains("Highlights: five-set final"));
        assertEquals(8, titles(loadedFeed(activity)).size());
    }

    @Test
    public void aSearchAnsweredByAHotspotSignInPageShowsNoTopics() throws Exception {
        MainActivity activity = start();
        loadedFeed(activity);
        openDrawer(activity);
        activity.findViewById(R.id.txtAddTopic).performClick();
        activity.findViewById(R.id.search_tab_btn).performClick();
        // Port 0 lets the system choose a free port, which is read back from getAddress when
        // building the host URL.
        HttpServer hotspot = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hotspot.createContext("/", exchange -> {
            byte[] page = "<html>Sign in to the hotspot</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        hotspot.start();
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        // Points the static content host at the local page, so the search for tenn is answered
        // with HTML instead of autocomplete JSON.
        locale.setStaticContentHost("http://127.0.0.1:" + hotspot.getAddress().getPort() + "/");
        try {
            ((EditText) activity.findViewById(R.id.edtSerchTopic)).setText("tenn");
            View progress = activity.findViewById(R.id.searchProgress);
            // The progress view turning GONE marks the end of the search, whether or not it
            // produced rows.
            waitUntil(() -> progress.getVisibility() == View.GONE);
        } finally {
            // Restores the test server's host and stops the local server even if the wait fails,
            // so later requests reach the normal test server again.
            locale.setStaticContentHost(server.url());
            hotspot.stop(0);
        }
        // An HTML answer must yield no rows in the search list.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.linearLayoutSearchTopic)).getChildCount());
    }

    @Test
    public void unstarringATopicBeforeTheSelectedOneKeepsItSelected() {
        // Three favourites give spinner entries All News, Read Later, Notifications, My Topics,
        // Politics, Sports, Science at indexes 0 to 6.
        favourite("Politics");
        favourite("Sports");
        favourite("Science");
        MainActivity activity = start();
        loadedFeed(activity);
        // Index 5 is Sports; after Politics goes, Sports moves to index 4 and Science takes index
        // 5, so the selection must follow the topic, not the index.
        select(activity, 5);
        openDrawer(activity);
        activity.findViewById(R.id.txtAddTopic).performClick();
        // Clicking btnDefaultTopic on the Politics row is the unstarring step this test relies on.
        activity.findViewById(R.id.linearLayoutPopularTopic).findViewWithTag("Politics").findViewById(R.id.btnDefaultTopic).performClick();
        closeDrawer(activity);
        assertEquals("Sports", spinnerText(activity));
        // The feed still shows only Sports stories, proving the selected topic did not change.
        assertEquals(Arrays.asList("Late goal wins the derby", "Highlights: five-set final"), titles(loadedFeed(activity)));
    }

    @Test
    public void firstRunWizardStarsTopicsAndOpensMyTopics() {
        // With this flag false, start shows the topics wizard dialog.
        SharedPreference.writeBoolean("didSeeTopicsWizard", false);
        MainActivity activity = start();
        Dialog wizard = ShadowDialog.getLatestDialog();
        assertTrue(wizard instanceof TopicsWizardDialog);
        ViewGroup popular = (ViewGroup) wizard.findViewById(R.id.linearLayoutPopularTopic);
        // The wizard loads its popular topics asynchronously; the test waits for all five rows.
        waitUntil(() -> popular.getChildCount() == 5);

        popular.findViewWithTag("Science").findViewById(R.id.imgFavoriteTopic).performClick();
        wizard.findViewById(R.id.btnDone).performClick();
        // Idling the main looper runs the work posted by Done, so the dialog is dismissed and the
        // spinner has switched before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wizard.isShowing());
        assertEquals("My Topics", spinnerText(activity));
        assertEquals(Collections.singletonList("Probe sends first images of comet"), titles(loadedFeed(activity)));
        // The request path ends in Science, showing the My Topics feed was fetched for the topic
        // starred in the wizard.
        assertTrue(requests().contains("api6/en/get_my_news_global/0/0/10/Science.json"));

        openDrawer(activity);
        activity.findViewById(R.id.txtAddTopic).performClick();
        View drawerRow = activity.findViewById(R.id.linearLayoutPopularTopic).findViewWithTag("Science");
        // A topic starred in the wizard shows as selected in the drawer's own popular list.
        assertTrue(drawerRow.findViewById(R.id.imgFavoriteTopic).isSelected());
    }

    @Test
    public void wizardSkippedStaysOnAllNewsAndComesOnlyOnce() {
        SharedPreference.writeBoolean("didSeeTopicsWizard", false);
        MainActivity activity = start();
        loadedFeed(activity);
        Dialog wizard = ShadowDialog.getLatestDialog();
        wizard.findViewById(R.id.btnSkip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("All News", spinnerText(activity));

        // A second start opens no new dialog: the latest dialog is still the one skipped, so the
        // wizard appears only once.
        start();
        assertEquals(wizard, ShadowDialog.getLatestDialog());
    }

    /** The toolbar's drawer icon, then the opening itself: Robolectric never ends the animated one. */
    static void openDrawer(MainActivity activity) {
        // Clicks every ImageButton directly under the toolbar, so any other image button placed
        // there would be clicked too.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
    }

    /**
     * Closes the drawer without animation, then idles the main looper so the callbacks run by
     * closing finish before the caller asserts.
     */
    static void closeDrawer(MainActivity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.LEFT, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns topic names in child order; every child must be a TopicRowView or the cast throws,
     * and an empty group gives an empty list.
     */
    private static List<String> topics(ViewGroup rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) names.add(((TopicRowView) rows.getChildAt(i)).getTopic());
        return names;
    }
}
