/*
 * Checks what the main screen and its rows look like, and the wiring of the main toolbar menu.
 * Icons are tinted with the secondary colour. Four menu items start their screens, share and rate
 * show tagged dialogs, and list mode changes its own title. It also checks age strings from
 * DateTimeUtil and source-count strings from CommonUtilities over a fetched English feed. Last,
 * each row button must have its own artwork and description, and the read-later icon must change
 * its drawable when selected.
 */
package com.elnovik;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.font.TypefaceProvider;
import com.elnovik.locale.LocaleManager;
import com.elnovik.menu.SendFeedbackActivity;
import com.elnovik.menu.SettingsFragmentActivity;
import com.elnovik.model.Clusters;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest extends AppTest {

    @Test
    public void mainMenuIconsAreTintedAndItsItemsReachTheirHandlers() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu may not be filled right after `setup()`, so the test waits for the
        // settings item.
        waitUntil(() -> menu.findItem(R.id.actionSettings) != null);
        // Compared with `assertEquals`, so the check rests on PorterDuffColorFilter equality by
        // colour and mode, not by instance.
        PorterDuffColorFilter tint = new PorterDuffColorFilter(activity.getResources().getColor(R.color.secondary), PorterDuff.Mode.SRC_IN);
        // Every id in `activity.resIds` except font size must carry this tint.
        for (int id : activity.resIds) {
            if (id != R.id.actionFontSize) assertEquals(tint, menu.findItem(id).getIcon().getColorFilter());
        }

        Object[][] screens = {{R.id.actionSettings, SettingsFragmentActivity.class}, {R.id.actionFeedback, SendFeedbackActivity.class},
                {R.id.actionRemoveAds, AdsRemovalActivity.class}, {R.id.actionAboutUs, WebViewActivity.class}};
        // `getNextStartedActivity` removes the intent it returns, so each round sees only the
        // screen its own item started.
        for (Object[] screen : screens) {
            menu.performIdentifierAction((Integer) screen[0], 0);
            assertEquals(((Class<?>) screen[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Share and rate start no activity. They add dialog fragments tagged "sharedialog" and
        // "ratedialog", and the test waits for both.
        menu.performIdentifierAction(R.id.actionShare, 0);
        menu.performIdentifierAction(R.id.actionRate, 0);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("sharedialog") != null
                && activity.getSupportFragmentManager().findFragmentByTag("ratedialog") != null);

        menu.performIdentifierAction(R.id.list_mode, 0);
        // After the toggle, the list mode item's title reads as the expanded mode string.
        waitUntil(() -> activity.getString(R.string.list_mode_expanded).equals(String.valueOf(menu.findItem(R.id.list_mode).getTitle())));

        ViewGroup favourite = (ViewGroup) activity.findViewById(R.id.favTopicBtn);
        // Child 1 of the favourite button is its label.
        TextView label = (TextView) favourite.getChildAt(1);
        Typeface regular = TypefaceProvider.getTypeFace(activity, activity.getString(R.string.regular_font));
        assertNotNull(regular);
        // `assertSame` requires the provider to return the same Typeface instance the label
        // already uses.
        assertSame(regular, label.getTypeface());
    }

    @Test
    public void agesAndSourceCountsAreFormatted() {
        // `now` is read once, so each age is an exact multiple of its unit.
        long now = System.currentTimeMillis();
        assertEquals("30s ago", DateTimeUtil.getFormatedTime(now - 30 * Constants.SECOND_MILLIS));
        assertEquals("5m ago", DateTimeUtil.getFormatedTime(now - 5 * Constants.MINUTE_MILLIS));
        assertEquals("3h ago", DateTimeUtil.getFormatedTime(now - 3 * Constants.HOUR_MILLIS));
        // Two days plus 1 ms old still reads "2d ago".
        assertEquals("2d ago", DateTimeUtil.getFormatedTime(now - 2 * Constants.DAY_MILLIS - 1));

        // The feed must come from the English edition with no blocked source, or the source
        // strings would differ.
        ServerApiTest.resetLocaleAndSources();
        List<Clusters> feed = ServerApiTest.fetch(LocaleManager.getInstance().getAllNewsURL(0, 20, 0), "All News", 0).clusters;
        StringBuilder sources = new StringBuilder();
        for (Clusters c : feed) {
            // Only three clusters are kept, each followed by " | ", so the expected string ends
            // with that separator.
            if (c.getClusterID() == 1001 || c.getClusterID() == 1002 || c.getClusterID() == 1006) {
                sources.append(CommonUtilities.getSourcesString(RuntimeEnvironment.getApplication(), c, 0)).append(" | ");
            }
        }
        assertEquals("Daily Example and 2 others | Daily Example and 1 other | Science Example | ", sources.toString());
        // With the last argument 0 the string counts the other sources in words; with 1 it gives
        // the short "+ 2" form for the first cluster.
        assertEquals("Daily Example + 2", CommonUtilities.getSourcesString(RuntimeEnvironment.getApplication(), feed.get(0), 1));
    }

    @Test
    public void theRowsButtonsShowApartWithAWordEachAndReadLaterShowsItsState() {
        View row = Stories.row(Stories.openFeed(), "Vote count starts after record turnout");
        int[] buttons = {R.id.imageViewSourcesIcon, R.id.imageViewVideosIcon, R.id.imageViewReadLaterIcon,
                R.id.imageViewShareIcon, R.id.imageViewWebviewIcon};
        Set<Drawable.ConstantState> art = new HashSet<>();
        Set<String> words = new HashSet<>();
        for (int id : buttons) {
            ImageView button = (ImageView) row.findViewById(id);
            // `getCurrent()` takes the drawable a state list is now showing. Its constant state
            // identifies the artwork, so a set size equal to the button count means no two buttons
            // share artwork.
            art.add(button.getDrawable().getCurrent().getConstantState());
            words.add(String.valueOf(button.getContentDescription()));
        }
        assertEquals(buttons.length, art.size());
        assertEquals(buttons.length, words.size());

        ImageView readLater = (ImageView) row.findViewById(R.id.imageViewReadLaterIcon);
        Drawable.ConstantState off = readLater.getDrawable().getCurrent().getConstantState();
        // Selecting the view changes its drawable state, so a selector shows a different drawable.
        readLater.setSelected(true);
        assertNotSame(off, readLater.getDrawable().getCurrent().getConstantState());
    }
}
