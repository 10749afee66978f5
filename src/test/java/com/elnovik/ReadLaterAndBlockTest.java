/*
 * Drives read-later and blocking through the UI of a feed opened before each test. Stories are
 * marked read-later from a story page's icon or from the long-tap dialog. They are then found in
 * the read-later list, which spinner position 1 puts into `main_content` as a ReadLaterFragment.
 * Blocking a source, or a topic through the FavouriteTopicDialog, must drop the matching rows from
 * the feed. Every test checks toasts and views, and some also check the database adapters. The
 * `longTap` helper returns the dialog fragment tagged "dialog"; `readLater` returns the shown
 * fragment only while it is a ReadLaterFragment.
 */
package com.elnovik;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.fragments.ReadLaterFragment;
import com.elnovik.views.FavouriteTopicDialog;
import com.elnovik.views.LongTapOnSummaryItemDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.elnovik.StoryTest.VOTE;
import static com.elnovik.Stories.openStory;
import static com.elnovik.Stories.page;
import static com.elnovik.Stories.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadLaterAndBlockTest extends AppTest {

    private MainActivity main;

    @Before
    public void openFeed() {
        main = Stories.openFeed();
    }

    @Test
    public void readLaterFromTheStoryShowsInTheReadLaterListAndIsRemovedThere() {
        ItemViewActivity story = openStory(main, VOTE);
        // The icon on the story page for item 50001. Its selected state changes as soon as the
        // click is handled, so no waiting is needed.
        View icon = page(story, 50001).findViewById(R.id.imageViewReadLaterIcon);
        icon.performClick();
        assertTrue(icon.isSelected());
        assertEquals(story.getString(R.string.article_marked_as_read_later), ShadowToast.getTextOfLatestToast());
        // The home item returns to `main`, where the read-later list is then picked.
        shadowOf(story).clickMenuItem(android.R.id.home);

        ListView list = readLaterList();
        row(list, VOTE).findViewById(R.id.imageViewReadLaterIcon).performClick();
        // After the click the adapter no longer holds the story, so `row` returns null.
        assertNull(row(list, VOTE));
        TextView empty = (TextView) readLater().getView().findViewById(R.id.txtEmptyNewsList);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.no_results_read_later), empty.getText().toString());
        // The database holding no read-later ids shows the removal was stored, not only shown.
        assertTrue(ItemMetaDataDbAdapter.getInstance(main).getReadLaterItemsIds().isEmpty());
    }

    @Test
    public void readLaterFromTheLongTapMarksTheRowAndFillsTheList() {
        LongTapOnSummaryItemDialog dialog = longTap("Late goal wins the derby");
        dialog.getDialog().findViewById(R.id.long_tap_read_later).performClick();
        dialog.dismiss();
        // The feed row's icon is updated asynchronously after the dialog closes, hence the
        // polling.
        waitUntil(() -> row(main, "Late goal wins the derby").findViewById(R.id.imageViewReadLaterIcon).isSelected());
        assertNotNull(row(readLaterList(), "Late goal wins the derby"));
    }

    @Test
    public void blockingTheSourceFromTheLongTapDropsItsStoriesFromTheFeed() {
        LongTapOnSummaryItemDialog dialog = longTap(VOTE);
        TextView block = (TextView) dialog.getDialog().findViewById(R.id.long_tap_block_source);
        // The block label carries the source's name.
        assertTrue(block.getText().toString().contains("Daily Example"));
        block.performClick();
        assertEquals(main.getString(R.string.source_blocked), ShadowToast.getTextOfLatestToast());
        dialog.dismiss();
        // The feed reloads asynchronously. Once VOTE is gone, another story of the same source
        // must be gone as well, while the election video story must stay.
        waitUntil(() -> row(main, VOTE) == null);

        assertTrue(SourceDBAdapter.getInstance(main).getAllSourcesNames().contains("Daily Example"));
        assertNull(row(main, "Festival opens with a silent film"));
        assertNull(row(main, VOTE));
        assertNotNull(row(main, "Watch: election night in two minutes"));
    }

    @Test
    public void blockingATopicFromTheLongTapDropsItsStoriesFromTheFeed() {
        LongTapOnSummaryItemDialog dialog = longTap(VOTE);
        // Child 0 of the topics container is the Politics button. Clicking it opens a
        // FavouriteTopicDialog, taken from ShadowDialog as the latest dialog.
        TextView politics = (TextView) ((ViewGroup) dialog.getDialog().findViewById(R.id.long_tap_topics)).getChildAt(0);
        assertEquals("Politics", politics.getText().toString());
        politics.performClick();
        FavouriteTopicDialog topic = (FavouriteTopicDialog) ShadowDialog.getLatestDialog();
        topic.findViewById(R.id.imgDialogBlock).performClick();
        assertEquals(main.getString(R.string.item_blocked), ShadowToast.getTextOfLatestToast());
        // Read-later in the topic dialog also checks the long-tap dialog's read-later box. The
        // topic dialog then closes on its own, which the test waits for.
        topic.findViewById(R.id.imgDialogReadLater).performClick();
        assertTrue(((Checkable) dialog.getDialog().findViewById(R.id.long_tap_read_later)).isChecked());
        waitUntil(() -> !topic.isShowing());
        dialog.dismiss();
        waitUntil(() -> row(main, VOTE) == null);

        // After block and then read-later, the stored Politics topic has type 4.
        assertEquals(4, TopicDBAdapter.getInstance(main).getTopicsByName("Politics").getTopicType());
        assertNull(row(main, VOTE));
        assertNull(row(main, "Leaders meet on energy prices"));
        assertNotNull(row(main, "Late goal wins the derby"));
    }

    @Test
    public void readLaterTurnedOffInTheTopicDialogKeepsNoReadLaterTopic() {
        LongTapOnSummaryItemDialog dialog = longTap(VOTE);
        View politics = ((ViewGroup) dialog.getDialog().findViewById(R.id.long_tap_topics)).getChildAt(0);
        // Two rounds of the topic dialog's read-later button: the first turns it on, the second
        // turns it off.
        for (int i = 0; i < 2; i++) {
            politics.performClick();
            FavouriteTopicDialog topic = (FavouriteTopicDialog) ShadowDialog.getLatestDialog();
            topic.findViewById(R.id.imgDialogReadLater).performClick();
            waitUntil(() -> !topic.isShowing());
        }
        assertFalse(((Checkable) dialog.getDialog().findViewById(R.id.long_tap_read_later)).isChecked());
        // Turning it off again leaves no stored Politics topic, so the lookup returns null.
        assertNull(TopicDBAdapter.getInstance(main).getTopicsByName("Politics"));
    }

    private LongTapOnSummaryItemDialog longTap(String title) {
        // `performLongClick` returns true when a listener handled it. The dialog fragment appears
        // later, hence the polling by its tag.
        assertTrue(row(main, title).findViewById(R.id.listParent).performLongClick());
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        return (LongTapOnSummaryItemDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private ListView readLaterList() {
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(1);
        waitUntil(() -> readLater() != null && readLater().getView() != null);
        return (ListView) readLater().getView().findViewById(R.id.listView);
    }

    private Fragment readLater() {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // Any other fragment yields null, so the callers' `waitUntil` keeps polling until the swap
        // is done.
        return f instanceof ReadLaterFragment ? f : null;
    }
}
