/*
 * Swaps fragments in one container of the activity: addFragment replaces whatever is there, and
 * popFragment removes the current one and leaves the container empty. Neither adds to the back
 * stack.
 */
package com.elnovik.utilities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/** Shows one fragment at a time in a container. */
public class FragmentHandler {
    private final FragmentActivity mActivity;
    private final int mContainerId;

    public FragmentHandler(FragmentActivity activity, int containerId) {
        mActivity = activity;
        mContainerId = containerId;
    }

    public void addFragment(Fragment fragment) {
        mActivity.getSupportFragmentManager().beginTransaction().replace(mContainerId, fragment).commit();
    }

    public void popFragment() {
        FragmentManager manager = mActivity.getSupportFragmentManager();
        Fragment current = manager.findFragmentById(mContainerId);
        if (current != null) {
            // commit only schedules the transaction, so a fragment added moments earlier may not
            // be found yet.
            manager.beginTransaction().remove(current).commit();
        }
    }
}
