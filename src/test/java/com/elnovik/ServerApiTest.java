/*
 * Runs the app's server tasks against the test server and blocks on each result with `waitUntil`.
 * `fetch` runs GetClustersTask and fills a Page from its listener; it covers newest-first paging,
 * the perspective windows, single-topic and My News feeds. Search runs two GetSearchedArticleTask
 * queries at once. The comment flow logs in and posts before accepting the terms, expecting error
 * 1. It then accepts the terms, posts again and reads the comment back through
 * GetSingleCommentTask. `Page`, `fetch` and `resetLocaleAndSources` are package-level statics;
 * ResourcesTest calls `fetch` and `resetLocaleAndSources`.
 */
package com.elnovik;

import android.app.Activity;
import android.app.Application;

import com.elnovik.database.SourceDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.SearchArticleModel;
import com.elnovik.model.Topic;
import com.elnovik.social.CommentsManager;
import com.elnovik.tasks.GetClustersTask;
import com.elnovik.tasks.GetSearchedArticleTask;
import com.elnovik.tasks.GetSingleCommentTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest extends AppTest {

    /** What GetClustersTask hands to its listener. */
    static class Page {
        /**
         * Null until `onReceived` runs. `fetch` stops waiting when this is set or `failed` is.
         */
        List<Clusters> clusters;
        int maxResults;
        boolean failed;

        /**
         * Keeps list order, so the assertions check order as well as content. Only valid for a
         * page that did not fail, since `clusters` stays null otherwise.
         */
        List<Long> ids() {
            List<Long> ids = new ArrayList<>();
            for (Clusters c : clusters) ids.add(c.getClusterID());
            return ids;
        }
    }

    static Page fetch(String url, String topic, int perspective) {
        final Page page = new Page();
        new GetClustersTask(RuntimeEnvironment.getApplication(), false, new GetClustersTask.OnReceivedClusters() {
            @Override
            public int onReceived(List<Clusters> list, String topicName, int maxResults, boolean flag, int filtered, int fetched, String lang) {
                page.maxResults = maxResults;
                page.clusters = list;
                return 0;
            }

            @Override
            public void onError() {
                page.failed = true;
            }
        }, perspective).execute(url, topic);
        // Without this wait `fetch` would return an empty Page before the task's listener runs.
        waitUntil(() -> page.clusters != null || page.failed);
        return page;
    }

    /** The app's singletons outlive a test: back to English and no blocked source, through the app's own API. */
    static void resetLocaleAndSources() {
        Application app = RuntimeEnvironment.getApplication();
        LocaleManager.getInstance().setLocale("en", app);
        for (String name : SourceDBAdapter.getInstance(app).getAllSourcesNames()) {
            SourceDBAdapter.getInstance(app).removeBlockedSource(name);
        }
    }

    @Before
    public void setUp() {
        resetLocaleAndSources();
    }

    private static Topic topic(String name) {
        Topic t = new Topic();
        t.setTopicName(name);
        return t;
    }

    @Test
    public void latestNewsComeNewestFirstPageByPage() {
        LocaleManager locale = LocaleManager.getInstance();
        // Two consecutive pages of four, starting at 0 and at 4. `maxResults` gives the feed's
        // total of 9.
        Page first = fetch(locale.getAllNewsURL(0, 4, 0), "All News", 0);
        Page second = fetch(locale.getAllNewsURL(4, 4, 0), "All News", 0);
        assertEquals(Arrays.asList(1001L, 1002L, 1003L, 1007L), first.ids());
        assertEquals(Arrays.asList(1009L, 1004L, 1005L, 1006L), second.ids());
        assertEquals(9, second.maxResults);
    }

    @Test
    public void dayAndWeekPerspectivesKeepTheirWindowByProminence() {
        LocaleManager locale = LocaleManager.getInstance();
        Page day = fetch(locale.getAllNewsURL(0, 20, 24), "All News", 24);
        // Perspective 24 yields six items in an order unlike perspective 0's newest-first one.
        assertEquals(Arrays.asList(1001L, 1004L, 1002L, 1007L, 1003L, 1009L), day.ids());
        assertEquals(8, fetch(locale.getAllNewsURL(0, 20, 168), "All News", 168).maxResults);
    }

    @Test
    public void topicAndMyNewsFeedsHoldOnlyTheirTopics() {
        LocaleManager locale = LocaleManager.getInstance();
        assertEquals(Arrays.asList(1002L, 1009L), fetch(locale.getTopicURL(0, 20, "Sports", 0), "Sports", 0).ids());
        // `topic()` sets only the name, which is all the URL builder is given here.
        Page mine = fetch(locale.getMyTopicsURL(0, 20, 0, Arrays.asList(topic("Technology"), topic("Science"))), "My News", 0);
        assertEquals(Arrays.asList(1003L, 1005L), mine.ids());
    }

    @Test
    public void searchFindsTheItemsHoldingAllWords() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One slot per query, because the two searches run at the same time and may finish in
        // either order.
        final SearchArticleModel[] found = new SearchArticleModel[2];
        search(activity, "comet", found, 0);
        search(activity, "comet probe video", found, 1);
        waitUntil(() -> found[0] != null && found[1] != null);
        // One word finds two results; the three-word query finds only the video item.
        assertEquals(2, found[0].getResultsCount());
        assertEquals(50041L, found[0].getResults().get(0).getItemID());
        assertEquals(1, found[1].getResultsCount());
        assertEquals("Video: the comet up close", found[1].getResults().get(0).getTitle());
    }

    private static void search(Activity activity, String query, final SearchArticleModel[] found, final int slot) {
        new GetSearchedArticleTask(activity, new GetSearchedArticleTask.GetSearchArticles() {
            @Override
            public void onReceiveResult(SearchArticleModel result) {
                found[slot] = result;
            }

            @Override
            public void onReceiveError() {
                throw new AssertionError("search failed");
            }
        }).execute(query);
    }

    @Test
    public void commentPostedAfterAcceptingTermsComesBackWithTheCluster() {
        final CommentsManager comments = CommentsManager.getInstance(RuntimeEnvironment.getApplication());
        // Holds the "login" string, posted Comment objects and boxed error codes, so `contains(1)`
        // matches an Integer error code 1.
        final List<Object> events = new ArrayList<>();
        CommentsManager.CommentsListener listener = new CommentsManager.CommentsListener() {
            public void onLogin() { events.add("login"); }
            public void onReplied(Comment comment, int position, long itemId) { }
            public void onPosted(Comment comment, int position, long itemId) { events.add(comment); }
            public void onError(int errorCode, Object... obj) { events.add(errorCode); }
            public void onDisplayNameChanged(String name) { }
        };
        comments.addListener(listener);
        try {
            // A device id from `nanoTime` differs on each run.
            comments.login("AndroidDevice", "Tester", "device-" + System.nanoTime());
            waitUntil(() -> events.contains("login"));
            assertTrue(comments.isLoggedIn());

            // A post before the terms are accepted is expected to reach `onError` with code 1.
            comments.post("Too early", 50021, 1003);
            waitUntil(() -> events.contains(1));
            comments.acceptTOS();
            waitUntil(comments::isTOSAccepted);

            comments.addComments(clusterComments(50021));
            // A unique body lets the read-back be matched to this post.
            String text = "Folds twice? " + System.nanoTime();
            comments.post(text, 50021, 1003);
            // Waits until the newest event is the posted Comment, whose id is then looked up.
            waitUntil(() -> events.get(events.size() - 1) instanceof Comment);
            long id = ((Comment) events.get(events.size() - 1)).getId();

            // A fresh load of the cluster's comments from the server, not the manager's copy.
            Comment back = clusterComments(50021).getComment(id);
            assertEquals(text, back.getBody());
            assertEquals("Tester", back.getDisplayName());
            assertTrue(CommentsManager.isCommentOwner(back));
        } finally {
            // The manager is a singleton, so the listener is removed even when an assertion fails.
            comments.removeListener(listener);
        }
    }

    private static ClusterComments clusterComments(long itemId) {
        // Array holder so the anonymous listener can hand the result out. A load error throws
        // AssertionError instead.
        final ClusterComments[] result = new ClusterComments[1];
        new GetSingleCommentTask(RuntimeEnvironment.getApplication(), new GetSingleCommentTask.GetSingleCommentTaskListener() {
            public void onSuccess(ClusterComments comments) { result[0] = comments; }
            public void onError() { throw new AssertionError("comments not loaded"); }
        }).execute(itemId);
        waitUntil(() -> result[0] != null);
        return result[0];
    }
}
