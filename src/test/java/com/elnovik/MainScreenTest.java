/*
 * Robolectric tests of the main screen against a shared stub server. Each test builds MainActivity
 * and waits until the visible page's list or empty view settles. It then drives the spinner, tabs,
 * menu, scrolling or a pull-to-refresh, and checks row titles and the request paths recorded by
 * the server. resetApp runs before each test and clears the singleton databases and locale, since
 * they outlive a test. Tests that point the current locale's static content host somewhere else
 * restore it to server.url() in a finally block, because that locale object is shared by every
 * later test.
 */
package com.elnovik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.fragments.PerspectivesFragment;
import com.elnovik.fragments.ReadLaterFragment;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.Topic;
import com.elnovik.stubserver.StubServer;
import com.elnovik.utilities.SharedPreference;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {

    /**
     * Size of the shared server's request list when the current test began; requests() slices from
     * here to keep only this test's paths.
     */
    private static int firstRequest;

    @Before
    public void resetSingletons() {
        resetApp();
    }

    /**
     * Singletons outlive a test: point the locale at this test's app, empty the topics and the stored feed.
     * A returning user: the first-run topics wizard was seen.
     */
    static void resetApp() {
        // Taken before anything else so every request from this point on counts as the current
        // test's.
        firstRequest = server.requests().size();
        Context app = RuntimeEnvironment.getApplication();
        LocaleManager.getInstance().setLocale("en", app);
        TopicDBAdapter topics = TopicDBAdapter.getInstance(app);
        // Removes each stored topic, so the spinner lists only the topics a test adds through
        // favourite() before start().
        for (Topic topic : topics.getAllTopics()) topics.deleteByTopicName(topic.getTopicName());
        ClusterDBAdapter.getInstance(app).clearDatabase();
        SharedPreference.writeBoolean("didSeeTopicsWizard", true);
    }

    @Test
    public void startsOnAllNewsWithThreeTabsAndStoresTheFeed() {
        MainActivity activity = start();
        List<String> latest = titles(loadedFeed(activity));
        assertEquals("All News", spinnerText(activity));
        assertEquals(Arrays.asList("Latest", "Day", "Week"), tabTitles(activity));
        // The Latest tab of All News is expected to hold nine stories, and the same nine must
        // reach the cluster table.
        assertEquals(9, latest.size());
        assertEquals("Vote count starts after record turnout", latest.get(0));
        assertTrue(requests().contains("api6/en/get_mixed_summary_global/0/All%20Topics/0/10.json"));
        // Storing the clusters happens after the list shows, so this polls instead of checking
        // once.
        waitUntil(() -> ClusterDBAdapter.getInstance(activity).getAllClustersByTopic("All News", false).size() == 9);

        // Tab 2 is Week, going by the order tabTitles checks above.
        tab(activity, 2).performClick();
        List<String> week = titles(loadedFeed(activity));
        assertEquals(8, week.size());
        // Week keeps eight of Latest's nine; this story is the one it leaves out.
        assertFalse(week.contains("Festival opens with a silent film"));
    }

    @Test
    public void spinnerSwitchesBetweenFeeds() {
        favourite("Sports");
        favourite("Science");
        MainActivity activity = start();
        loadedFeed(activity);
        // The fixed entries take positions 0 to 3, and the favourites follow at 4 and 5 in the
        // order they were added.
        assertEquals(Arrays.asList("All News", "Read Later", "Notifications", "My Topics", "Sports", "Science"), spinnerItems(activity));

        select(activity, 4);
        assertEquals(Arrays.asList("Late goal wins the derby", "Highlights: five-set final"), titles(loadedFeed(activity)));
        // A single topic is asked for by name at the end of the my-news path.
        assertTrue(requests().contains("api6/en/get_my_news_global/0/0/10/Sports.json"));

        select(activity, 3);
        assertEquals(Arrays.asList("Late goal wins the derby", "Highlights: five-set final", "Probe sends first images of comet"),
                titles(loadedFeed(activity)));
        // My Topics asks for both favourites in one path, Science before Sports, though Sports was
        // added first.
        assertTrue(requests().contains("api6/en/get_my_news_global/0/0/10/Science/Sports.json"));

        select(activity, 2);
        assertEquals(Arrays.asList("Vote count starts after record turnout", "Leaders meet on energy prices"), titles(loadedFeed(activity)));
        assertTrue(requests().contains("api3/en/get_notifications_summary/0/10.json"));

        select(activity, 1);
        // Read Later swaps the content fragment instead of loading a feed into the perspective
        // tabs.
        assertTrue(content(activity) instanceof ReadLaterFragment);
        select(activity, 0);
        assertEquals(9, titles(loadedFeed(activity)).size());
    }

    @Test
    public void theNotificationsCountLeavesOutTheReadStories() {
        // One item of cluster 1001 is stored as read before the app starts, so the Notifications
        // count must drop it from the start.
        ItemMetadata read = new ItemMetadata();
        read.clusterID = 1001;
        read.itemId = 50001;
        read.isRead = true;
        read.locale = "en";
        ItemMetaDataDbAdapter.getInstance(RuntimeEnvironment.getApplication()).addReadItem(read, false);
        MainActivity activity = start();
        loadedFeed(activity);
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
        // The badge is read from a drop-down row built fresh for position 2, Notifications, and is
        // polled because the count arrives after the feed.
        waitUntil(() -> "1".equals(text(spinner.getAdapter().getDropDownView(2, null, spinner), R.id.value)));
    }

    @Test
    public void myTopicsWithoutFavouritesAsksForTopicsAndOpensTheDrawer() {
        MainActivity activity = start();
        loadedFeed(activity);
        // Position 3 is My Topics, which has no favourites in this test.
        select(activity, 3);
        View page = waitForEmptyView(activity);
        assertEquals(activity.getString(R.string.no_topics_selected), text(page, R.id.txtEmptyNewsList));
        // Without favourites no my-news request may be sent at all.
        for (String path : requests()) assertFalse(path, path.contains("get_my_news_global"));

        // The empty view's action should open the drawer, seen here through its topic search view
        // becoming visible.
        page.findViewById(R.id.empty_action).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drawerTopicSearchView).getVisibility());
    }

    @Test
    public void feedsWithoutStoriesSayWhy() {
        // A favourite for which the stub data has no stories, so both topic feeds come back empty.
        favourite("Astronomy");
        MainActivity activity = start();
        loadedFeed(activity);
        select(activity, 3);
        View page = waitForEmptyView(activity);
        assertEquals(activity.getString(R.string.no_results_my_topics), text(page, R.id.txtEmptyNewsList));
        // With a topic already chosen there is nothing to ask for, so the action button stays
        // hidden.
        assertEquals(View.GONE, page.findViewById(R.id.empty_action).getVisibility());
        select(activity, 4);
        // A single-topic feed names its topic in the empty message.
        assertEquals("No stories about Astronomy right now.", text(waitForEmptyView(activity), R.id.txtEmptyNewsList));
    }

    @Test
    public void serverErrorAsksToPullDownAndPullingDownReloads() throws Exception {
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        // Sends the first load to a loopback port that the test never listens on, so the first
        // load ends in an error.
        locale.setStaticContentHost("http://127.0.0.1:1/");
        MainActivity activity;
        View page;
        try {
            activity = start();
            page = waitForEmptyView(activity);
        } finally {
            // Restored once the error shows, so the pull-down below reaches the stub server.
            locale.setStaticContentHost(server.url());
        }
        assertEquals(activity.getString(R.string.timeout_error), text(page, R.id.txtEmptyNewsList));
        pullDown((SwipeRefreshLayout) page.findViewById(R.id.swipe_view));
        assertEquals(9, titles(loadedFeed(activity)).size());
        // A successful reload must also hide the error's empty view.
        assertEquals(View.GONE, page.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void pullingDownWhileTheFirstPageHangsLoadsItAfresh() throws Exception {
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        MainActivity activity;
        // A listening socket that never answers: the first request connects and then hangs until
        // the socket closes at the end of the try block.
        try (ServerSocket silent = new ServerSocket(0)) {
            locale.setStaticContentHost("http://127.0.0.1:" + silent.getLocalPort() + "/");
            try {
                activity = start();
                // A visible progress view means the first page is still waiting on the silent
                // socket.
                waitUntil(() -> page(activity) != null && page(activity).findViewById(R.id.progress).getVisibility() == View.VISIBLE);
            } finally {
                locale.setStaticContentHost(server.url());
            }
            // Pulls down while the first request is still pending; the reload goes to the stub
            // server restored just above.
            pullDown((SwipeRefreshLayout) page(activity).findViewById(R.id.swipe_view));
        } // the slow answer fails at last
        // The fresh page must stay on screen even though the hung request fails later.
        assertEquals(9, titles(loadedFeed(activity)).size());
    }

    @Test
    public void theListEndInViewLoadsTheNextPageUntilAllDone() throws Exception {
        // With nine clusters doubled there are 18, more than the first page of 10, so a second
        // page is needed.
        StubServer twice = serverWithEveryClusterTwice();
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        locale.setStaticContentHost(twice.url());
        try {
            MainActivity activity = start();
            ListView list = loadedFeed(activity);
            // under Robolectric the rows are short: the list end is in view (5 rows or closer) from the first page on
            list.setSelection(list.getCount() - 1);
            // 18 titles means both pages were appended to one list.
            waitUntil(() -> titles(list).size() == 18);
            List<String> requests = twice.requests();
            // The second page starts at offset 10 and asks for 25; it must be requested after the
            // first page (offset 0, 10).
            assertTrue(requests.indexOf("api6/en/get_mixed_summary_global/0/All%20Topics/10/25.json")
                    > requests.indexOf("api6/en/get_mixed_summary_global/0/All%20Topics/0/10.json"));
            // Once the server has nothing more, the all-done footer row appears.
            waitUntil(() -> allDone(list).getVisibility() == View.VISIBLE);
        } finally {
            locale.setStaticContentHost(server.url());
            twice.stop();
        }
    }

    @Test
    public void theListEndInViewOfflineKeepsTheStoriesAndLoadsOnceOnline() throws Exception {
        StubServer twice = serverWithEveryClusterTwice();
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        // Starts with the first load failing, so the page opens on its empty view.
        locale.setStaticContentHost("http://127.0.0.1:1/");
        try {
            MainActivity activity = start();
            View page = waitForEmptyView(activity);
            locale.setStaticContentHost(twice.url());
            pullDown((SwipeRefreshLayout) page.findViewById(R.id.swipe_view));
            // the first page is on its way when the network goes
            ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo online = network.getActiveNetworkInfo();
            // A null active network makes the app see itself as offline; the previous value is
            // kept so it can be put back.
            shadowOf(network).setActiveNetworkInfo(null);
            ListView list = loadedFeed(activity);
            list.setSelection(list.getCount() - 1);
            // Runs the pending main-thread work, so the load triggered at the list end meets the
            // offline state.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, list.getVisibility());
            // Offline, the stories loaded so far stay visible and the empty view stays hidden.
            assertEquals(View.GONE, page.findViewById(R.id.empty_view).getVisibility());

            shadowOf(network).setActiveNetworkInfo(online);
            // Back online, scrolling to the end again must fetch the second page.
            list.setSelection(list.getCount() - 1);
            waitUntil(() -> titles(list).size() == 18);
        } finally {
            locale.setStaticContentHost(server.url());
            twice.stop();
        }
    }

    @Test
    public void listModeAndFontSizeChangeTheRows() {
        MainActivity activity = start();
        ListView list = loadedFeed(activity);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Font size of a title row currently on screen, taken before any change.
        float size = firstTitle(list).getTextSize();

        menu.performIdentifierAction(R.id.actionFontSize, 0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Three presses of the plus button in the font popup.
        for (int i = 0; i < 3; i++) popup.getContentView().findViewById(R.id.imgFontPlus).performClick();
        waitUntil(() -> firstTitle(list).getTextSize() != size);
        float sp = activity.getResources().getDisplayMetrics().scaledDensity;
        // After three presses the title must be two scaled pixels larger; for example 16 px at
        // scaledDensity 1.0 becomes 18 px. The tolerance absorbs float rounding.
        assertEquals(size + 2 * sp, firstTitle(list).getTextSize(), 0.01f);

        // The default list mode has a comment area under the first row; switching the mode removes
        // it.
        assertNotNull(list.getAdapter().getView(0, null, list).findViewById(R.id.latest_comment_container));
        menu.performIdentifierAction(R.id.list_mode, 0);
        waitUntil(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.latest_comment_container) == null);
        // After switching, the menu item offers the way back to expanded mode.
        assertEquals(activity.getString(R.string.list_mode_expanded), menu.findItem(R.id.list_mode).getTitle());
    }

    @Test
    public void aSourceNamedWithAPercentSignShowsInBothListModes() throws Exception {
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        // A copy of data.json in which the source name gets a percent sign, which must show
        // literally in the row text.
        Files.write(file.toPath(), new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)
                .replace("\"Daily Example\"", "\"Daily 100%\"").getBytes(StandardCharsets.UTF_8));
        // The property is set only around start(), so later servers in other tests use the default
        // data.
        System.setProperty("stubserver.data", file.getPath());
        StubServer percent = StubServer.start();
        System.clearProperty("stubserver.data");
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        locale.setStaticContentHost(percent.url());
        try {
            MainActivity activity = start();
            ListView list = loadedFeed(activity);
            // The expanded row writes "and 2 others"; the other mode below writes "+ 2". The name
            // must show intact in both.
            assertTrue(text(list.getAdapter().getView(0, null, list), R.id.metadata).startsWith("Daily 100% and 2 others  •  "));
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.list_mode, 0);
            waitUntil(() -> text(list.getAdapter().getView(0, null, list), R.id.metadata).startsWith("Daily 100% + 2  •  "));
        } finally {
            locale.setStaticContentHost(server.url());
            percent.stop();
        }
    }

    // ---- helpers shared with TopicsDrawerTest

    /** The paths this test's app asked the shared server for. */
    static List<String> requests() {
        // A subList view, not a copy: requests made later by the same test still show up in it.
        List<String> all = server.requests();
        return all.subList(firstRequest, all.size());
    }

    static MainActivity start() {
        // setup() takes the activity through create, start, resume and becomes visible, so the
        // first feed load is already underway on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void favourite(String name) {
        Topic topic = new Topic();
        topic.setTopicName(name);
        // Stored for the "en" locale with type 0, and it must be added before start() so the
        // spinner lists it.
        topic.setTopicType(0);
        topic.setLocale("en");
        TopicDBAdapter.getInstance(RuntimeEnvironment.getApplication()).addTopic(topic);
    }

    static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** The page the user sees: the selected perspective tab's, or the content fragment's own. */
    static View page(MainActivity activity) {
        Fragment content = content(activity);
        if (content instanceof PerspectivesFragment && content.getView() != null) {
            ViewPager pager = (ViewPager) content.getView().findViewById(R.id.pager);
            // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
            // this finds the fragment of the selected tab.
            content = content.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
        }
        // null while the content fragment or its view does not exist yet; the wait helpers check
        // for that.
        return content == null ? null : content.getView();
    }

    static ListView loadedFeed(MainActivity activity) {
        // Loaded means at least one story row and no progress view, so a page still fetching more
        // rows does not count.
        waitUntil(() -> page(activity) != null && titles((ListView) page(activity).findViewById(R.id.listView)).size() > 0
                && page(activity).findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        return (ListView) page(activity).findViewById(R.id.listView);
    }

    static View waitForEmptyView(MainActivity activity) {
        waitUntil(() -> page(activity) != null && page(activity).findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        return page(activity);
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is built fresh from the adapter, so rows off screen count too; rows without
            // a title view are left out.
            View row = adapter.getView(i, null, list);
            if (row.findViewById(R.id.textViewArticleTitle) != null) titles.add(text(row, R.id.textViewArticleTitle));
        }
        return titles;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void select(MainActivity activity, int position) {
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(position);
        // Idling the main looper lets the selection listener and the fragment change it starts run
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String spinnerText(MainActivity activity) {
        return ((TextView) ((Spinner) activity.findViewById(R.id.spinner)).getSelectedView()).getText().toString();
    }

    static List<String> spinnerItems(MainActivity activity) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) items.add((String) spinner.getItemAtPosition(i));
        return items;
    }

    private static View tab(MainActivity activity, int i) {
        // The tab views sit inside the first child of the sliding tabs layout.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(i);
    }

    private static List<String> tabTitles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        // Reads exactly three tabs; a fourth would not be checked.
        for (int i = 0; i < 3; i++) titles.add(((TextView) tab(activity, i)).getText().toString());
        return titles;
    }

    private static TextView firstTitle(ListView list) {
        // Only laid-out children are searched, so the size read reflects the rows as drawn now;
        // null if none has a title.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.textViewArticleTitle);
            if (title != null) return title;
        }
        return null;
    }

    private static View allDone(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // null until the adapter holds the all-done footer row.
            View done = list.getAdapter().getView(i, null, list).findViewById(R.id.all_done);
            if (done != null) return done;
        }
        return null;
    }

    /**
     * The user's pull: down, well past the refresh distance, up. The spinner then animates into place and, at the end
     * of that animation, calls the refresh listener; Robolectric doesn't draw, so the test ends the animation itself.
     */
    private static void pullDown(SwipeRefreshLayout swipe) throws Exception {
        // All events share one timestamp; the pull starts at y 10 and moves in steps of 30 px down
        // to 600 px, 20 moves in all.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 600; y += 30) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        // The release alone must already switch the layout to refreshing.
        assertTrue(swipe.isRefreshing());
        // View.onAnimationEnd is protected, so it is reached through reflection.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            // Every child except the list is the refresh indicator; ending its animation lets the
            // refresh listener run.
            if (!(swipe.getChildAt(i) instanceof ListView)) animationEnd.invoke(swipe.getChildAt(i));
        }
    }

    /** A second server over data.json with every English cluster copied once, older: 18 clusters, two pages. */
    private static StubServer serverWithEveryClusterTwice() throws Exception {
        // The stub data is read from the project's stubs directory, relative to the working
        // directory.
        JsonObject data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray clusters = data.getAsJsonArray("clusters");
        // Iterates a deep copy, so each copy added below is a separate object and adding to
        // clusters does not disturb the loop.
        for (JsonElement e : clusters.deepCopy()) {
            JsonObject copy = e.getAsJsonObject();
            if (!copy.get("edition").getAsString().equals("en")) continue;
            // Offsets keep the ids apart: cluster 1001 becomes 11001, and an item id gets 100000
            // added.
            copy.addProperty("id", copy.get("id").getAsLong() + 10000);
            for (JsonElement item : copy.getAsJsonArray("items")) {
                item.getAsJsonObject().addProperty("id", item.getAsJsonObject().get("id").getAsLong() + 100000);
                // Adding 20000 minutes makes each copy older than every original, so the copies
                // fill the second page.
                item.getAsJsonObject().addProperty("minutesAgo", item.getAsJsonObject().get("minutesAgo").getAsLong() + 20000);
            }
            clusters.add(copy);
        }
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The property is cleared in finally, even if start() fails, so later servers read the
        // default data.
        System.setProperty("stubserver.data", file.getPath());
        try {
            return StubServer.start();
        } finally {
            System.clearProperty("stubserver.data");
        }
    }
}
