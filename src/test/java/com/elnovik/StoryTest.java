/*
 * Covers what happens after a story is opened: the pager built from the feed's ids, read marking,
 * the coverage list, reading on site in the story's own web view, the web icon, the skip-to-site
 * and external-browser settings, no network, fetched and unknown items, and a story left while its
 * content host gave no answer. Most tests go through Stories.openFeed and Stories.openStory, which
 * wait for the preview text, and then use Stories.page to find a pager page's view by item id.
 * Per-item opened counts from the test server are read before an action and polled after it, which
 * shows the app reported the open. The refresh-icon helper checks that both alpha changes of the
 * icon happen on the main thread.
 */
package com.elnovik;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.utilities.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.elnovik.Stories.openStory;
import static com.elnovik.Stories.page;
import static com.elnovik.Stories.row;
import static com.elnovik.Stories.shownAsRead;
import static com.elnovik.Stories.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoryTest extends AppTest {

    /**
     * Title of item 50001, the first story in the feed.
     */
    static final String VOTE = "Vote count starts after record turnout";

    @Test
    public void tappingAStoryOpensThePagerOfTheFeedAndMarksItRead() {
        MainActivity main = Stories.openFeed();
        // Both counts are read first so the waits below check a rise of one per opened page.
        int opened = server.openedCount(50001), openedNext = server.openedCount(50011);
        assertFalse(shownAsRead(row(main, VOTE)));
        ItemViewActivity story = openStory(main, VOTE);

        // The pager receives the feed's ids in this order, with the tapped story first.
        assertArrayEquals(new long[]{50001, 50011, 50021, 50061, 50031, 50041, 50051, 50071},
                story.getIntent().getLongArrayExtra("bundle_key_id"));
        View page = page(story, 50001);
        assertEquals(VOTE, text(page, R.id.textViewArticleTitle));
        assertTrue(text(page, R.id.textViewArticleDesc).endsWith("First results are expected by morning."));
        // Three sources and one video; the coverage test below finds the same three items.
        assertEquals("3", text(page, R.id.textViewSourcesCount));
        assertEquals("1", text(page, R.id.textViewVideosCount));
        ImageView cover = (ImageView) page.findViewById(R.id.cover);
        // The cover image loads through Glide asynchronously, so its bitmap drawable is awaited.
        waitUntil(() -> cover.getDrawable() instanceof GlideBitmapDrawable);
        waitUntil(() -> server.openedCount(50001) == opened + 1);
        // Opening marks the item read in the metadata database, and the feed row then shows its
        // read marker.
        assertTrue(ItemMetaDataDbAdapter.getInstance(story).getReadItemMap().get(50001L)[0]);
        assertTrue(shownAsRead(row(main, VOTE)));

        ((ViewPager) story.findViewById(R.id.item_view_pager)).setCurrentItem(1);
        waitUntil(() -> story.getVisibleItem() != null && story.getVisibleItem().getItemID() == 50011);
        waitUntil(() -> server.openedCount(50011) == openedNext + 1);
        assertTrue(shownAsRead(row(main, "Late goal wins the derby")));

        shadowOf(story).clickMenuItem(android.R.id.home);
        assertTrue(story.isFinishing());
    }

    @Test
    public void theSourcesIconListsTheRelatedItemsAndOpensOneOnItsOwn() {
        ItemViewActivity story = openStory(Stories.openFeed(), VOTE);
        page(story, 50001).findViewById(R.id.imageViewSourcesIcon).performClick();
        Intent intent = shadowOf(story).getNextStartedActivity();
        // The default true makes a missing extra fail, as do the defaults -1 and true below.
        assertFalse(intent.getBooleanExtra("bundle_key_is_video", true));

        CoverageVideoFeedActivity coverage = Robolectric.buildActivity(CoverageVideoFeedActivity.class, intent).setup().get();
        ListView list = (ListView) coverage.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        View times = Stories.row(list, "Turnout highest in decades");
        assertTrue(text(times, R.id.metadata).startsWith("Example Times"));
        times.findViewById(R.id.listParent).performClick();
        Intent single = shadowOf(coverage).getNextStartedActivity();
        // The single view gets the cluster's ids with index 1, the tapped Times item, and is not
        // shown as a cluster.
        assertArrayEquals(new long[]{50001, 50003}, single.getLongArrayExtra("bundle_key_id"));
        assertEquals(1, single.getIntExtra("bundle_index", -1));
        assertFalse(single.getBooleanExtra("bundle_showing_cluster", true));
    }

    @Test
    public void readOnSiteShowsTheArticleInTheStoryAndBackReturnsToIt() {
        MainActivity main = Stories.openFeed();
        int opened = server.openedCount(50001);
        ItemViewActivity story = openStory(main, VOTE);
        // Read on site loads the article URL into the story's own WebView and hides the pager.
        page(story, 50001).findViewById(R.id.containerReadOnSite).performClick();

        WebView web = (WebView) story.findViewById(R.id.webView);
        assertEquals(server.url() + "article/50001.html", shadowOf(web).getLastLoadedUrl());
        View pager = story.findViewById(R.id.item_view_pager);
        assertEquals(View.GONE, pager.getVisibility());
        waitUntil(() -> server.openedCount(50001) == opened + 1);
        refreshIconIsDimmedAndLitOnTheMainThread(story);

        // Back first closes the web view and shows the pager again, without finishing the story.
        story.onBackPressed();
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertFalse(story.isFinishing());
    }

    @Test
    public void theFeedsWebIconOpensWebViewActivityAndUpGoesToTheFeed() {
        MainActivity main = Stories.openFeed();
        int opened = server.openedCount(50011);
        // The feed row's web icon skips the story screen and starts WebViewActivity directly.
        row(main, "Late goal wins the derby").findViewById(R.id.imageViewWebviewIcon).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        waitUntil(() -> server.openedCount(50011) == opened + 1);

        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity web = controller.get();
        assertEquals(server.url() + "article/50011.html", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        refreshIconIsDimmedAndLitOnTheMainThread(web);
        // Up from the web view starts MainActivity.
        shadowOf(web).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @Test
    public void skipToSiteOpensTheArticleStraightFromTheFeed() {
        // Written before the feed opens, so tapping a row goes straight to WebViewActivity with
        // the article URL.
        SharedPreference.writeBoolean("skipToSiteEnabled", true);
        Intent intent = Stories.tap(Stories.openFeed(), VOTE);
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(server.url() + "article/50001.html", intent.getStringExtra("uri"));
    }

    @Test
    public void theExternalBrowserSettingSendsReadOnSiteToTheBrowser() {
        ItemViewActivity story = openStory(Stories.openFeed(), VOTE);
        // Written after the story is open; the setting takes effect at click time, sending the URL
        // out as an ACTION_VIEW intent.
        SharedPreference.writeBoolean("externalBrowserEnabled", true);
        page(story, 50001).findViewById(R.id.containerReadOnSite).performClick();
        Intent intent = shadowOf(story).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.url() + "article/50001.html", intent.getDataString());
    }

    @Test
    public void withoutNetworkReadOnSiteOnlySaysSo() {
        ItemViewActivity story = openStory(Stories.openFeed(), VOTE);
        // With no active network, the tap only shows a toast, and the pager stays visible.
        shadowOf((ConnectivityManager) story.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        page(story, 50001).findViewById(R.id.containerReadOnSite).performClick();
        assertEquals(story.getString(R.string.check_internet_connection_), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, story.findViewById(R.id.item_view_pager).getVisibility());
    }

    @Test
    public void aStoryNotInTheDatabaseIsFetchedAndAnUnknownOneSaysConnectionError() {
        // 50012 is not in the feed and must be fetched, while 99999 is unknown, so its page shows
        // connection_error as the description and there is no visible item.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class)
                .putExtra("bundle_key_id", new long[]{50012, 99999});
        ItemViewActivity story = Robolectric.buildActivity(ItemViewActivity.class, intent).setup().get();
        waitUntil(() -> page(story, 50012) != null && text(page(story, 50012), R.id.textViewArticleDesc).length() > 0);
        assertEquals("Coach praises young squad", text(page(story, 50012), R.id.textViewArticleTitle));
        assertEquals(50012, story.getVisibleItem().getItemID());

        ((ViewPager) story.findViewById(R.id.item_view_pager)).setCurrentItem(1);
        waitUntil(() -> page(story, 99999) != null && text(page(story, 99999), R.id.textViewArticleDesc).length() > 0);
        assertEquals(story.getString(R.string.connection_error), text(page(story, 99999), R.id.textViewArticleDesc));
        assertNull(story.getVisibleItem());
    }

    @Test
    public void aStoryLeftWhileLoadingLoadsOnReturnAndPollsItsCommentsAgain() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class)
                .putExtra("bundle_key_id", new long[]{50012});
        SourceLocale locale = LocaleManager.getInstance().getCurrentLocale();
        ActivityController<ItemViewActivity> controller;
        // A socket bound to port 0 gets a free port, and nothing reads from it, so content
        // requests get no answer and the story stays loading while it is stopped.
        try (ServerSocket silent = new ServerSocket(0)) {
            locale.setStaticContentHost("http://127.0.0.1:" + silent.getLocalPort() + "/");
            controller = Robolectric.buildActivity(ItemViewActivity.class, intent).setup();
            waitUntil(() -> page(controller.get(), 50012) != null);
            controller.pause().stop();
        } finally {
            // Restored in finally so later steps and tests reach the real server even if setup
            // throws.
            locale.setStaticContentHost(server.url());
        }
        ItemViewActivity story = controller.restart().resume().get();
        waitUntil(() -> text(page(story, 50012), R.id.textViewArticleDesc).length() > 0);
        assertEquals("Coach praises young squad", text(page(story, 50012), R.id.textViewArticleTitle));

        // Comment requests are counted after the first fetch, so another stop and restart must
        // raise that count, showing polling resumes.
        String comments = "api3/get_cluster_comments/50012.json";
        waitUntil(() -> server.requests().contains(comments));
        int fetched = Collections.frequency(server.requests(), comments);
        controller.pause().stop().restart().resume();
        waitUntil(() -> Collections.frequency(server.requests(), comments) > fetched);
    }

    /** The icon dims when tapped and lights up again 300 ms later, both on the main thread that draws it. */
    private static void refreshIconIsDimmedAndLitOnTheMainThread(ActionBarFragmentActivity activity) {
        // Pending main-thread work is run first so that only the alpha calls caused by the tap
        // below are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy-on-write list because setAlpha may be called from another thread while the test
        // reads the list.
        List<Thread> touched = new CopyOnWriteArrayList<>();
        Menu menu = activity.getToolbar().getMenu();
        menu.findItem(R.id.actionRefresh).setIcon(new ColorDrawable() {
            @Override
            public void setAlpha(int alpha) {
                touched.add(Thread.currentThread());
            }
        });
        // The tap dims the icon; idling 300 ms runs the delayed relight, so at least two alpha
        // calls are expected, all on the main looper's thread.
        menu.performIdentifierAction(R.id.actionRefresh, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitUntil(() -> touched.size() >= 2);
        assertTrue(touched.stream().allMatch(thread -> thread == Looper.getMainLooper().getThread()));
    }
}
