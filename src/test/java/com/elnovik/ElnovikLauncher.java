/*
 * Starts `MainActivity`, waits until the visible feed list has more than one row, then prints the
 * server URL, the spinner's selected feed, each tab title and one line per list row. Each row line
 * is produced by `texts`, which flattens the visible text of the row's view tree. `GrowTest`
 * reuses `visibleList` to find the list it inspects.
 */
package com.elnovik;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the stub server, then MainActivity under Robolectric until the feed has loaded, and what the
 * screen shows. Run with: mvn -B test -Dtest=ElnovikLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ElnovikLauncher extends AppTest {

    @Test
    public void start() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // More than one child is taken as the sign that the feed has loaded.
        waitUntil(() -> visibleList(activity) != null && visibleList(activity).getChildCount() > 1);
        System.out.println("Elnovik on " + server.url());
        System.out.println("Feed: " + ((TextView) ((Spinner) activity.findViewById(R.id.spinner)).getSelectedView()).getText());
        // The tab strip's first child holds the tab views, each cast to `TextView` for its title.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        StringBuilder titles = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getChildCount(); i++) titles.append(" [").append(((TextView) tabs.getChildAt(i)).getText()).append(']');
        System.out.println(titles);
        ListView list = visibleList(activity);
        // `getView` with a null `convertView` builds a fresh row for every adapter position, so
        // rows off screen are printed too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) System.out.println("  " + texts(list.getAdapter().getView(i, null, list)));
    }

    static ListView visibleList(MainActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The pager keeps neighbouring pages as children. The first page with a non-empty global
        // visible rect is the one shown; null comes back when there is no pager or no visible
        // page.
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getGlobalVisibleRect(new android.graphics.Rect())) return (ListView) page.findViewById(R.id.listView);
        }
        return null;
    }

    static String texts(View v) {
        // Invisible and gone subtrees contribute nothing.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Empty texts are skipped; others are followed by " | " as a separator.
        if (v instanceof TextView) return ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() + " | " : "";
        StringBuilder sb = new StringBuilder();
        // Depth-first in child order; a view that is neither a `TextView` nor a `ViewGroup` yields
        // "".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
