package com.elnovik;

import android.os.Looper;

import com.elnovik.stubserver.StubServer;

import org.junit.BeforeClass;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: one stub server for the run; the app's hosts point at it (elnovik.host). */
public abstract class AppTest {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = StubServer.start();
            System.setProperty("elnovik.host", server.url());
        }
    }

    /** Runs the main looper until the condition holds (background tasks and HTTP calls run on their own threads). */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting");
    }
}
