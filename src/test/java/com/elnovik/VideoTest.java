/*
 * Tests the video paths from a story and from the feed. The videos icon on a story page starts
 * CoverageVideoFeedActivity; a tapped video starts VideoPlayerActivity with the article URL, and
 * the test server counts an open of that article. Because Robolectric only records started
 * intents, each test builds the next activity itself from the captured intent. A second test
 * checks that a videos screen destroyed by the system leaves no stale state for a later sources
 * screen.
 */
package com.elnovik;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.elnovik.video.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static com.elnovik.Stories.openStory;
import static com.elnovik.Stories.page;
import static com.elnovik.Stories.row;
import static com.elnovik.Stories.shownAsRead;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends AppTest {

    @Test
    public void aStorysVideosOpenTheCoverageVideoFeedWhichPlaysOne() {
        ItemViewActivity story = openStory(Stories.openFeed(), StoryTest.VOTE);
        // Page 50001 is the page of the VOTE story opened above.
        page(story, 50001).findViewById(R.id.imageViewVideosIcon).performClick();
        Intent intent = shadowOf(story).getNextStartedActivity();
        assertEquals(CoverageVideoFeedActivity.class.getName(), intent.getComponent().getClassName());

        CoverageVideoFeedActivity videos = Robolectric.buildActivity(CoverageVideoFeedActivity.class, intent).setup().get();
        assertEquals(videos.getString(R.string.videos), ((Toolbar) videos.findViewById(R.id.toolbar)).getTitle());
        ListView list = (ListView) videos.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        // Reads the open count before the tap, so the wait checks for exactly one new open
        // whatever earlier tests did.
        int opened = server.openedCount(50002);
        row(list, "Watch: election night in two minutes").findViewById(R.id.listParent).performClick();
        Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals(server.url() + "article/50002.html", play.getStringExtra("VIDEO_URL"));
        // The open reaches the server asynchronously, so the test polls for the count to rise.
        waitUntil(() -> server.openedCount(50002) == opened + 1);

        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_player_view));
        assertEquals(server.url() + "article/50002.html", video.getVideoURIString());
        // START shows the player called start on its VideoView as soon as it was set up.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Fakes the end of playback by calling the completion listener directly with a null
        // player.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());

        // Pressing the toolbar's home button finishes the screen and leaves the static bundle
        // field null.
        shadowOf(videos).clickMenuItem(android.R.id.home);
        assertTrue(videos.isFinishing());
        assertNull(CoverageVideoFeedActivity.bundle);
    }

    @Test
    public void aStorysSourcesAfterItsVideosScreenWasClosedShowTheSources() {
        ItemViewActivity story = openStory(Stories.openFeed(), StoryTest.VOTE);
        page(story, 50001).findViewById(R.id.imageViewVideosIcon).performClick();
        // the videos screen is closed by the system, not by its back press
        Robolectric.buildActivity(CoverageVideoFeedActivity.class, shadowOf(story).getNextStartedActivity()).setup().pause().stop().destroy();

        page(story, 50001).findViewById(R.id.imageViewSourcesIcon).performClick();
        CoverageVideoFeedActivity sources = Robolectric.buildActivity(CoverageVideoFeedActivity.class, shadowOf(story).getNextStartedActivity()).setup().get();
        // The sources title and three rows, against the single row of the videos list, show the
        // earlier screen's state did not carry over.
        assertEquals(sources.getString(R.string.more_sources), ((Toolbar) sources.findViewById(R.id.toolbar)).getTitle());
        assertEquals(3, ((ListView) sources.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void aVideoInTheFeedPlaysStraightAwayAndIsMarkedRead() {
        MainActivity main = Stories.openFeed();
        String title = "Highlights: five-set final";
        int opened = server.openedCount(50081);
        // A feed video's tap starts VideoPlayerActivity directly, with no coverage screen in
        // between.
        Intent play = Stories.tap(main, title);
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(server.url() + "article/50081.html", play.getStringExtra("VIDEO_URL"));
        waitUntil(() -> server.openedCount(50081) == opened + 1);
        // The tapped row is shown as read once the open has been recorded.
        assertTrue(shownAsRead(row(main, title)));
    }
}
