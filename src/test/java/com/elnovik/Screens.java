package com.elnovik;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovik.database.SourceDBAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.elnovik.AppTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps the settings, sources, search and language tests share: the start, feed rows, screens opened as the app opens them. */
final class Screens {

    /**
     * Only static helpers; never instantiated.
     */
    private Screens() {
    }

    /** English edition, no blocked source: the singletons outlive a test. */
    static void resetLocaleAndSources() {
        Application app = RuntimeEnvironment.getApplication();
        LocaleManager.getInstance().setLocale("en", app);
        SourceDBAdapter sources = SourceDBAdapter.getInstance(app);
        for (String name : sources.getAllSourcesNames()) sources.removeBlockedSource(name);
    }

    /** The row of the list (as its adapter builds it) showing the story with that title, or null. */
    static View row(ListView list, String title) {
        // A null list counts as having no such row, so callers can poll with waitUntil before the
        // feed list exists.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            // Feed adapters hold Clusters, compared by the story each one shows; other lists hold
            // RelatedItems directly. Any other item, such as a footer entry, is skipped.
            RelatedItems item = o instanceof Clusters ? ((Clusters) o).getShowedItem() : o instanceof RelatedItems ? (RelatedItems) o : null;
            if (item != null && title.equals(item.getTitle())) {
                // A null convertView builds a fresh row, and the assert checks that this row
                // really shows the title.
                View v = list.getAdapter().getView(i, null, list);
                assertEquals(title, text(v, R.id.textViewArticleTitle));
                return v;
            }
        }
        return null;
    }

    /** Taps the toolbar menu item (its android:onClick) and starts the screen it asked for. */
    static <T extends Activity> ActivityController<T> openFromMenu(ActionBarFragmentActivity from, int itemId, Class<T> screen) {
        // The toolbar menu can still lack the item right after setup, so the tap waits until the
        // item exists.
        waitUntil(() -> from.getToolbar().getMenu().findItem(itemId) != null);
        from.getToolbar().getMenu().performIdentifierAction(itemId, 0);
        return started(from, screen);
    }

    /** Starts the screen the activity asked for last. */
    static <T extends Activity> ActivityController<T> started(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is started with the parcelled copy, never the original intent, so it only
        // sees what survives the trip.
        return Robolectric.buildActivity(screen, parcelled(intent)).setup();
    }

    /** The intent as the system hands it over: its extras written to a Parcel and read back. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * Clicks the view, then runs what the click posted to the main looper so the assertions see
     * its effect.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
