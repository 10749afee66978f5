package com.elnovik;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovik.fragments.ItemViewFragment;

import org.robolectric.Robolectric;


import static com.elnovik.AppTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The steps the story tests share: the feed from the start, a feed row, the story opened from it, a story page. */
final class Stories {

    private Stories() {
    }

    static MainActivity openFeed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for more than one row, so a feed that holds just a single row is not yet taken as
        // loaded.
        waitUntil(() -> feed(main) != null && feed(main).getAdapter() != null && feed(main).getAdapter().getCount() > 1);
        return main;
    }

    static ListView feed(MainActivity main) {
        return ElnovikLauncher.visibleList(main);
    }

    /** The feed row (as the adapter builds it) whose title is the given one, or null. */
    static View row(MainActivity main, String title) {
        return row(feed(main), title);
    }

    static View row(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so the row reflects the
            // adapter's current state (such as the read marker) and not a recycled view.
            View v = list.getAdapter().getView(i, null, list);
            TextView t = (TextView) v.findViewById(R.id.textViewArticleTitle);
            if (t != null && t.getText().toString().equals(title)) return v;
        }
        return null;
    }

    /**
     * Throws NullPointerException when no row has the title. The returned intent is consumed, so a
     * second call gets the next one or null.
     */
    static Intent tap(MainActivity main, String title) {
        row(main, title).findViewById(R.id.listParent).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps the row and starts the story the tap asked for, until its preview text has loaded. */
    static ItemViewActivity openStory(MainActivity main, String title) {
        Intent intent = tap(main, title);
        assertEquals(ItemViewActivity.class.getName(), intent.getComponent().getClassName());
        ItemViewActivity story = Robolectric.buildActivity(ItemViewActivity.class, intent).setup().get();
        // A missing id extra gives 0, and the wait below then looks for a page of item 0.
        long id = intent.getLongExtra("bundle_rel_item_id", 0);
        // Waiting for the page alone is not enough: it exists before its description is bound.
        waitUntil(() -> page(story, id) != null && text(page(story, id), R.id.textViewArticleDesc).length() > 0);
        return story;
    }

    /** The view of the pager's page for the item, or null. */
    static View page(ItemViewActivity story, long itemId) {
        // Null entries in the fragment list fail the instanceof check and are skipped.
        for (Fragment f : story.getSupportFragmentManager().getFragments()) {
            if (f instanceof ItemViewFragment && ((ItemViewFragment) f).getRelatedId() == itemId) return f.getView();
        }
        return null;
    }

    /** The text of the view, "" while the page has not bound it yet. */
    static String text(View parent, int id) {
        TextView t = (TextView) parent.findViewById(id);
        return t == null ? "" : t.getText().toString();
    }

    static boolean shownAsRead(View row) {
        // Reads the visibility of the read icon's parent, not of the icon itself.
        return ((View) row.findViewById(R.id.imageViewReadItem).getParent()).getVisibility() == View.VISIBLE;
    }
}
