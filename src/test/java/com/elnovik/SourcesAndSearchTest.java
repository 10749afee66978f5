/*
 * Covers blocking news sources and searching. A source blocked from a feed row's long-tap menu
 * shows up in Settings' manage-sources list, and removing it there brings its story back into the
 * still-open feed. A source blocked straight through SourceDBAdapter is hidden in the coverage
 * list behind a footer that reveals it on tap. The search tests type a query into the toolbar
 * SearchView, submit it and build the results activity that the app asked to start. Every test
 * resets the locale and sources first, because several assertions depend on which sources are
 * blocked.
 */
package com.elnovik;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.elnovik.database.SourceDBAdapter;
import com.elnovik.menu.SettingsFragmentActivity;
import com.elnovik.model.RelatedItems;
import com.elnovik.views.LongTapOnSummaryItemDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.elnovik.Screens.click;
import static com.elnovik.Stories.feed;
import static com.elnovik.Screens.row;
import static com.elnovik.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SourcesAndSearchTest extends AppTest {

    /**
     * The feed story from the "Science Example" source, the source blocked in the first test.
     */
    private static final String WALKING = "Walking ten minutes a day helps the heart";
    /**
     * A coverage item from the "Example Times" source, hidden when that source is blocked.
     */
    private static final String TIMES_STORY = "Turnout highest in decades";

    @Before
    public void setUp() {
        // The empty-text test below expects no blocked source, so this reset must run before every
        // test.
        Screens.resetLocaleAndSources();
    }

    @Test
    public void aSourceBlockedInTheFeedIsListedInManageSourcesAndUnblockingItBringsItsStoryBack() {
        MainActivity main = Stories.openFeed();
        waitUntil(() -> row(feed(main), WALKING) != null);
        // The long tap needs an idled looper before the options dialog is attached under the tag
        // "dialog". After blocking, the dialog is dismissed and the row's removal from the feed is
        // awaited.
        row(feed(main), WALKING).findViewById(R.id.listParent).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        LongTapOnSummaryItemDialog options = (LongTapOnSummaryItemDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
        options.getDialog().findViewById(R.id.long_tap_block_source).performClick();
        options.dismiss();
        waitUntil(() -> feed(main) != null && row(feed(main), WALKING) == null);

        SettingsFragmentActivity settings = Screens.openFromMenu(main, R.id.actionSettings, SettingsFragmentActivity.class).get();
        click(settings, R.id.buttonPlusGeneral);
        click(settings, R.id.manage_sources);
        ActivityController<ManageSourceActivity> manage = Screens.started(settings, ManageSourceActivity.class);
        RecyclerView sources = (RecyclerView) manage.get().findViewById(R.id.recycle_view);
        // Exactly one entry, the source just blocked through the row's menu.
        assertEquals(1, sources.getChildCount());
        assertEquals("Science Example", text(sources.getChildAt(0), R.id.source_name));

        // Removing the only source empties the list, so the empty text turns visible. Back and
        // teardown return to the feed, which must show the story again.
        sources.getChildAt(0).findViewById(R.id.source_remove).performClick();
        assertEquals(View.VISIBLE, manage.get().findViewById(R.id.txtEmpty).getVisibility());
        manage.get().onBackPressed();
        manage.pause().stop().destroy();
        waitUntil(() -> row(feed(main), WALKING) != null);
    }

    @Test
    public void withNoBlockedSourceManageSourcesShowsItsEmptyText() {
        // Nothing is blocked after the reset, so the list is hidden and the empty text shown.
        ManageSourceActivity manage = Robolectric.buildActivity(ManageSourceActivity.class).setup().get();
        assertEquals(View.VISIBLE, manage.findViewById(R.id.txtEmpty).getVisibility());
        assertEquals(View.GONE, manage.findViewById(R.id.recycle_view).getVisibility());
    }

    @Test
    public void moreCoverageHidesTheBlockedSourceBehindAFooterThatShowsItOnTap() {
        // Blocked before the feed opens, so the coverage list built from the VOTE row's sources
        // icon already leaves the Times story out.
        SourceDBAdapter.getInstance(RuntimeEnvironment.getApplication()).addBlockedSource("Example Times");
        MainActivity main = Stories.openFeed();
        row(feed(main), "Vote count starts after record turnout").findViewById(R.id.imageViewSourcesIcon).performClick();
        CoverageVideoFeedActivity coverage = Screens.started(main, CoverageVideoFeedActivity.class).get();
        ListView list = (ListView) coverage.findViewById(R.id.listView);
        waitUntil(() -> list.getFooterViewsCount() == 1);
        assertNotNull(row(list, "Watch: election night in two minutes"));
        assertNull(row(list, TIMES_STORY));
        // The footer is the adapter's last position, because a ListView with a footer view counts
        // it in the adapter it returns.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals(coverage.getString(R.string.blocked_footer_top_text_single), text(footer, R.id.top));

        // Tapping the footer reveals the hidden story in the same list.
        footer.performClick();
        assertNotNull(row(list, TIMES_STORY));
        coverage.onBackPressed();
    }

    @Test
    public void searchingFromTheSearchBoxShowsTheMatchingArticlesAndOpensOneOnTheWeb() {
        SearchFeedActivity results = search(Stories.openFeed(), "comet");
        ListView list = (ListView) results.findViewById(R.id.listView);
        // "comet" matches two articles, one of them a video, and the empty text stays hidden.
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(row(list, "Video: the comet up close"));
        assertEquals(View.GONE, results.findViewById(R.id.txtEmpty).getVisibility());
        // the video's row scrolled out and reused for the other result
        int video = ((RelatedItems) list.getAdapter().getItem(0)).isVideo() ? 0 : 1;
        View reused = list.getAdapter().getView(1 - video, list.getAdapter().getView(video, null, list), list);
        assertEquals(View.GONE, reused.findViewById(R.id.imageViewPlayIcon).getVisibility());

        // Tapping the non-video result starts WebViewActivity with the article URL,
        // article/50041.html, in "uri".
        row(list, "Probe sends first images of comet").findViewById(R.id.listParent).performClick();
        Intent web = shadowOf(results).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.url() + "article/50041.html", web.getStringExtra("uri"));
    }

    @Test
    public void aQueryWithoutResultsShowsTheEmptyTextAndTheSameQueryCanBeSentAgain() {
        MainActivity main = Stories.openFeed();
        SearchFeedActivity results = search(main, "zebra");
        assertEquals(0, ((ListView) results.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, results.findViewById(R.id.txtEmpty).getVisibility());
        // The repeated identical query must again produce a started activity, because search waits
        // for one.
        assertNotNull(search(main, "zebra"));
    }

    /** Types the query into the toolbar's search box, submits it and starts the results screen the app asks for. */
    private static SearchFeedActivity search(MainActivity main, String query) {
        // The search item is awaited because the toolbar menu may not be inflated yet when the
        // feed appears.
        waitUntil(() -> main.getToolbar().getMenu().findItem(R.id.actionOpenSearch) != null);
        MenuItem item = main.getToolbar().getMenu().findItem(R.id.actionOpenSearch);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return Screens.started(main, SearchFeedActivity.class).get();
    }
}
