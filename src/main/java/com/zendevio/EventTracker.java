/*
 * Sends each tracking URL as an ImpressionTask on one shared cached thread pool, created with the
 * first getInstance call; track returns without waiting for the task to run.
 */
package com.zendevio;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class EventTracker {

    private ExecutorService executor;

    private static EventTracker sInstance;

    private EventTracker() {
        executor = Executors.newCachedThreadPool();
    }

    public static EventTracker getInstance() {
        if (sInstance == null) {
            sInstance = new EventTracker();
        }
        return sInstance;
    }

    public void track(String impression) {
        executor.submit(new ImpressionTask(impression));
    }
}
