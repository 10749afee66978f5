package com.elnovik;

import android.os.Looper;

import com.bumptech.glide.Glide;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.CommentDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Comment;
import com.elnovik.model.Photo;
import com.elnovik.stubserver.StubServer;
import com.elnovik.utilities.CommentAvatarLoader;
import com.elnovik.utilities.PhotoLoader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: one stub server for the run; the app's hosts point at it (elnovik.host). */
public abstract class AppTest {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        // Static, so all test classes in this JVM share one server and start it only once.
        if (server == null) {
            server = StubServer.start();
            // Set together with the start, so every test sees the same host.
            System.setProperty("elnovik.host", server.url());
        }
    }

    /**
     * The app's DB adapters and Glide are singletons over the first test's files (its database; the image disk cache
     * Glide writes each photo to before decoding it), which are deleted after that test. Dropping them gives each test
     * those of its own application; Glide gets the loaders ElnoVikApplication.onCreate registers. The coverage screen
     * keeps its extras in a static until its back press.
     */
    @Before
    public void freshSingletons() {
        for (Class<?> c : new Class<?>[]{ClusterDBAdapter.class, RelatedItemDBAdapter.class, ItemMetaDataDbAdapter.class,
                SourceDBAdapter.class, TopicDBAdapter.class, CommentDBAdapter.class}) {
            drop(c, "instance");
        }
        // Otherwise one test's extras would leak into the next.
        CoverageVideoFeedActivity.bundle = null;
        // Glide.get builds a new instance only once the old one is dropped.
        drop(Glide.class, "glide");
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The new instance has none of the app's loaders until they are registered again.
        glide.register(Photo.class, InputStream.class, new PhotoLoader.Factory());
        glide.register(Comment.class, InputStream.class, new CommentAvatarLoader.Factory());
    }

    private static void drop(Class<?> c, String field) {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test instead of leaving a stale singleton in
            // place.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (background tasks and HTTP calls run on their own threads). */
    public static void waitUntil(Callable<Boolean> condition) {
        // Gives up after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                // Runs what other threads posted to the main looper before the condition is
                // checked.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                // Leaves time for the background threads between checks.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception thrown by the condition fails at once and is not retried.
            throw new AssertionError(e);
        }
        fail("timed out waiting");
    }
}
