/*
 * Robolectric tests of the app's core wiring against the server whose `url()` this class inherits.
 * They cover the bundled config and locales, how a fetched feed is stored and filtered by topic
 * and by blocked source, session numbering across background periods, and how `HTTPSConnection`
 * reports failures and retries GETs. The topic and source tables live in singleton adapters, so
 * `ServerApiTest.resetLocaleAndSources` runs both before and after each test. This keeps one
 * test's blocked sources or locale from leaking into another.
 */
package com.elnovik;

import android.app.Application;

import com.elnovik.connection.HTTPSConnection;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.GrowManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.utilities.Constants;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoreTest extends AppTest {

    /**
     * The Robolectric application; the DB adapter singletons and `HTTPSConnection` are built from
     * it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reset before the test as well as after it, so this class starts clean whatever ran
        // before it.
        ServerApiTest.resetLocaleAndSources();
    }

    @After
    public void unblockSources() {
        ServerApiTest.resetLocaleAndSources();
    }

    @Test
    public void bundledConfigAndLocalesPointAtTheConfiguredHost() {
        ElnoVikApplication application = ElnoVikApplication.getinstance();
        // Content and social hosts must both be the test server, so every request the other tests
        // trigger lands there.
        assertEquals(server.url(), application.config.contentHost);
        assertEquals(server.url(), application.config.socialHost);
        assertEquals("en", application.config.subsystem);
        List<String> langs = new ArrayList<>();
        // Each locale is flattened to "lang subsystem host". The expected list below then fixes
        // both the count (two) and the order (English before German).
        for (SourceLocale locale : application.getSourceLocales()) {
            langs.add(locale.getLang() + " " + locale.getSubsystem() + " " + locale.getStaticContentHost());
        }
        assertEquals(Arrays.asList("en en " + server.url(), "de de " + server.url()), langs);
        assertEquals("en", LocaleManager.getInstance().findDefaultLang());
    }

    @Test
    public void fetchedFeedIsStoredUnderItsTopic() {
        // The request built here must yield exactly three clusters, as checked below; they are
        // also written to the cluster table under "All News".
        ServerApiTest.Page page = ServerApiTest.fetch(LocaleManager.getInstance().getAllNewsURL(0, 3, 0), "All News", 0);
        List<Long> stored = new ArrayList<>();
        for (Clusters c : ClusterDBAdapter.getInstance(app).getAllClustersByTopic("All News", false)) {
            stored.add(c.getClusterID());
            // Cluster 1001 is the one filed under "Elections" with three related items; adding
            // that topic later must remove it from the feed.
            if (c.getClusterID() == 1001) {
                assertEquals("Elections", c.getTopicName());
                assertEquals(3, c.getRelatedItems().size());
            }
        }
        // `containsAll` rather than equality, since the table may hold more "All News" clusters
        // than this one page.
        assertTrue(stored.containsAll(page.ids()));
        assertEquals(3, page.ids().size());

        Topic elections = new Topic();
        elections.setTopicName("Elections");
        elections.setTopicType(4);
        elections.setLocale("en");
        // Once "Elections" exists as a topic, its cluster leaves the "All News" query. The result
        // must lack 1001 and be exactly one shorter, so no other cluster went with it.
        TopicDBAdapter.getInstance(app).addTopic(elections);
        List<Long> left = new ArrayList<>();
        for (Clusters c : ClusterDBAdapter.getInstance(app).getAllClustersByTopic("All News", false)) left.add(c.getClusterID());
        assertFalse(left.contains(1001L));
        assertEquals(stored.size() - 1, left.size());
    }

    @Test
    public void blockedSourcesLeaveTheFeed() {
        // Blocked before the fetch, so the returned page is already filtered.
        SourceDBAdapter.getInstance(app).addBlockedSource("Tech Example");
        SourceDBAdapter.getInstance(app).addBlockedSource("Video Example");
        ServerApiTest.Page page = ServerApiTest.fetch(LocaleManager.getInstance().getAllNewsURL(0, 20, 0), "All News", 0);
        // Cluster 1003 is dropped entirely and eight ids remain.
        assertFalse(page.ids().contains(1003L));
        assertEquals(8, page.ids().size());
        // Every related item of every remaining cluster is checked. The item's source is the
        // assertion message, so a failure names it.
        for (Clusters c : page.clusters) {
            for (RelatedItems item : c.getRelatedItems()) {
                assertFalse(item.getAssociatedSource(), item.getAssociatedSource().matches("Tech Example|Video Example"));
            }
        }
        // Cluster 1009 survives, and after the blocking its displayed item is expected to be this
        // headline.
        assertEquals("Champion retires after final", page.clusters.get(page.ids().indexOf(1009L)).getShowedItem().getTitle());
    }

    @Test
    public void aNewSessionStartsOnlyAfterSessionTimeInTheBackground() {
        // a fresh process: Robolectric makes a new Application per test, the static session state is not reset
        ReflectionHelpers.setStaticField(ElnoVikApplication.class, "sSessionID", 0);
        // `sBackgroundSince` is a long and gets `0L`; the two int counters get 0.
        ReflectionHelpers.setStaticField(ElnoVikApplication.class, "sStartedActivities", 0);
        ReflectionHelpers.setStaticField(ElnoVikApplication.class, "sBackgroundSince", 0L);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        int first = ElnoVikApplication.getCurrentSessionID();
        // The first launch opens session one.
        assertEquals(1, GrowManager.getSessionCount());

        main.pause().stop();
        // Stays in the background one minute under `SESSION_TIME`, so the resume keeps the same
        // session ID.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Constants.SESSION_TIME - 60000));
        main.restart().resume();
        assertEquals(first, ElnoVikApplication.getCurrentSessionID());

        main.pause().stop();
        // This time the background lasts one minute over `SESSION_TIME`, counted from this second
        // stop. The ID therefore moves on by exactly one and the session count reaches 2.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Constants.SESSION_TIME + 60000));
        main.restart().resume();
        assertEquals(first + 1, ElnoVikApplication.getCurrentSessionID());
        assertEquals(2, GrowManager.getSessionCount());
    }

    @Test
    public void httpFailuresGiveNull() throws Exception {
        HTTPSConnection connection = new HTTPSConnection(app);
        // A path the server doesn't know must make `getDataFromServer` return null rather than
        // throw.
        assertNull(connection.getDataFromServer(server.url() + "api6/en/no_such_call.json"));
        int port;
        // Port 0 picks a free port; the socket closes when the try block ends, so later
        // connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertNull(connection.getDataFromServer("http://127.0.0.1:" + port + "/api6/en/sections.json"));
        // The same refused port seen through `ServerApiTest.fetch` must mark the page as failed.
        assertTrue(ServerApiTest.fetch("http://127.0.0.1:" + port + "/", "All News", 0).failed);
    }

    @Test
    public void aGetIsTriedThreeTimesWhileAnotherFailsBesideIt() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        List<Socket> held = new CopyOnWriteArrayList<>();
        List<IOException> failures = new CopyOnWriteArrayList<>();
        // The accept loop ends when this server socket closes at the end of the try block and
        // `accept` throws.
        try (ServerSocket socket = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    // the first try is held open, every other one is closed unanswered
                    while (true) {
                        Socket s = socket.accept();
                        if (tries.getAndIncrement() == 0) held.add(s); else s.close();
                    }
                } catch (IOException closed) {
                    // the test is over
                }
            }).start();
            HTTPSConnection connection = new HTTPSConnection(app);
            Callback callback = new Callback() {
                public void onFailure(Request request, IOException e) { failures.add(e); }
                public void onResponse(Response response) { }
            };
            String url = "http://127.0.0.1:" + socket.getLocalPort() + "/api6/en/sections.json";
            // The first GET hangs on the held connection; waiting for `held` guarantees it is in
            // flight before the second starts.
            connection.getDataAsync(url, callback);
            waitUntil(() -> held.size() == 1);
            connection.getDataAsync(url, callback);
            // The second GET fails once after its own attempts. `tries` reads 4, being the held
            // attempt plus three closed ones, so each GET is tried three times.
            waitUntil(() -> failures.size() == 1);
            assertEquals(4, tries.get());
            // Releasing the held socket fails the first GET's first attempt. It then tries twice
            // more (`tries` 4 to 6) before its single `onFailure`.
            held.get(0).close();
            waitUntil(() -> failures.size() == 2);
            assertEquals(6, tries.get());
        }
    }
}
