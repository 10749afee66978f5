/*
 * Checks that the home-screen widget's topics text follows the drawer: with no topics it shows its
 * prompt, and after a topic is starred and Done pressed it lists that topic, leaving out the
 * blocked one.
 */
package com.elnovik;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import com.elnovik.locale.LocaleManager;
import com.elnovik.widget.WidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTest {

    /**
     * Runs both before and after each test, so the English locale is set and no topic or source is
     * stored at the start or left behind for other tests.
     */
    @Before
    @After
    public void noTopics() {
        LocaleManager.getInstance().setLocale("en", RuntimeEnvironment.getApplication());
        GrowTest.forgetTopicsAndSources();
    }

    @Test
    public void starredTopicShowsOnTheWidgetWhenTheDrawerIsDone() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        assertEquals("Star topics in the app to see them here", topicsOn(widgets, widget));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the topic search view straight away, without clicking through the toolbar.
        activity.setDrawerToSearchTopicsView();
        View search = activity.findViewById(R.id.drawerTopicSearchView);
        waitUntil(() -> search.findViewWithTag("Sports") != null);
        search.findViewWithTag("Sports").findViewById(R.id.imgFavoriteTopic).performClick();
        // Science is blocked, not starred, so the widget must show Sports alone.
        search.findViewWithTag("Science").findViewById(R.id.imgBlockTopic).performClick();
        search.findViewById(R.id.btnDone).performClick();
        waitUntil(() -> true);

        assertEquals("Sports", topicsOn(widgets, widget));
    }

    /**
     * Reads the widget_topics text from the view the shadow widget manager holds for this widget
     * id.
     */
    private static String topicsOn(ShadowAppWidgetManager widgets, int widget) {
        return ((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_topics)).getText().toString();
    }
}
