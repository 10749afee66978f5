/*
 * Robolectric tests of story comments and reaction tags against the stub server: feed previews,
 * sign-in and terms dialogs, posting, deleting, voting, replying, reporting and the settings
 * screen's social tab. Activities are started through start, which records each controller so
 * closeScreens can destroy them after the test. Sign-in goes either through CommentsManager
 * directly or through the CommentLogin dialog. Most checks wait on visible text or on the request
 * paths the server has seen.
 */
package com.elnovik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovik.fragments.CommentLoginDialog;
import com.elnovik.menu.SettingsFragmentActivity;
import com.elnovik.model.ClusterComments;
import com.elnovik.social.CommentsManager;
import com.elnovik.tasks.GetSingleCommentTask;
import com.elnovik.views.TagView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs on a configuration 1400 dp tall.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class CommentsTest extends AppTest {

    /**
     * Every controller started by this test, so closeScreens can tear them all down.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private final CommentsManager comments = CommentsManager.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void closeScreens() {
        // Each screen is paused, stopped and destroyed in the order it was started.
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
    }

    @Test
    public void theLatestCommentInTheFeedOpensTheStoryWithItsComments() {
        MainActivity main = start(MainActivity.class, null);
        waitUntil(() -> ElnovikLauncher.visibleList(main) != null && ElnovikLauncher.visibleList(main).getChildCount() > 1);
        ListView list = ElnovikLauncher.visibleList(main);
        // Builds the first row straight from the adapter, without depending on what is laid out on
        // screen.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bob", text(row, R.id.nickname));
        assertEquals("Agree, coffee time.", text(row, R.id.comment));
        assertEquals("3\ncomments", text(row, R.id.comments_count));

        row.findViewById(R.id.latest_comment_container).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Tapping the preview passes the comment's id to the story screen.
        assertEquals(9002, intent.getLongExtra("bundle_comment_id", -1));
        ItemViewActivity story = start(ItemViewActivity.class, intent);
        // The count header appears once the story's comments have loaded.
        waitUntil(() -> shows(story, "3 comments"));
        assertTrue(shows(story, "Long night ahead."));
        // Metadata starts with the author's name, then " > " and the name of the one being
        // answered.
        assertTrue(text(Ui.row(story.getWindow().getDecorView(), "Agree, coffee time."), R.id.metadata).startsWith("Bob > Ann  •  "));
        assertEquals("Funny 4", text(story, R.id.tag_view_0));
        assertEquals("Sad 1", text(story, R.id.tag_view_2));

        // Rebuilt after the story loaded, this row now shows the most-voted tag with its count.
        View again = list.getAdapter().getView(0, null, list);
        assertEquals("Funny", text(again, R.id.most_voted_tag_name));
        assertEquals("4", text(again, R.id.most_voted_tag_count));
    }

    @Test
    public void postingAsksToSignInAndToAcceptTheTerms() {
        deviceId("t5-dana");
        int posts = java.util.Collections.frequency(server.requests(), "api3/comments/post.do");
        ItemViewActivity story = story(50031);
        waitUntil(() -> shows(story, "0 comments"));
        ((EditText) story.findViewById(R.id.enter_comment)).setText("Rates will fall");
        // Sending while signed out opens the sign-in dialog.
        send(story);

        AlertDialog login = (AlertDialog) Ui.dialog(story, CommentLoginDialog.TAG);
        View ok = login.getButton(AlertDialog.BUTTON_POSITIVE);
        // Choosing a social network keeps OK disabled.
        click(login.findViewById(R.id.radio_facebook));
        assertFalse(ok.isEnabled());
        click(login.findViewById(R.id.radio_twitter));
        assertFalse(ok.isEnabled());
        click(login.findViewById(R.id.radio_anonymous));
        EditText nickname = (EditText) login.findViewById(R.id.change_nickname);
        // A two-letter nickname keeps OK disabled; four letters enable it.
        nickname.setText("Da");
        assertFalse(ok.isEnabled());
        nickname.setText("Dana");
        click(ok);
        // Sign-in is followed by the terms dialog, tagged "tos", and the sign-in dialog is gone.
        waitUntil(() -> Ui.dialog(story, "tos") != null);
        assertNull(Ui.dialog(story, CommentLoginDialog.TAG));

        // Declining the terms and sending again reopens the terms dialog.
        click(((AlertDialog) Ui.dialog(story, "tos")).getButton(AlertDialog.BUTTON_NEGATIVE));
        send(story);
        click(((AlertDialog) Ui.dialog(story, "tos")).getButton(AlertDialog.BUTTON_POSITIVE));
        waitUntil(comments::isTOSAccepted);
        assertEquals(posts, java.util.Collections.frequency(server.requests(), "api3/comments/post.do"));
        // Only this third send, made after the terms were accepted, posts the comment; the input
        // field is then cleared.
        send(story);
        waitUntil(() -> shows(story, "Rates will fall"));
        assertTrue(shows(story, "1 comments"));
        assertEquals("", text(story, R.id.enter_comment));

        View own = Ui.row(story.getWindow().getDecorView(), "Rates will fall");
        // An own comment cannot be upvoted, and its extra action is Delete.
        assertFalse(own.findViewById(R.id.upvote).isEnabled());
        assertEquals("Delete", text(own, R.id.extra_action));
        click(own.findViewById(R.id.extra_action));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // Waits for both the row count and the delete request.
        waitUntil(() -> shows(story, "0 comments") && server.requests().contains("api3/comments/delete.do"));
        assertFalse(shows(story, "Rates will fall"));
    }

    @Test
    public void voteReplyAndReportAComment() {
        // Signs in and accepts the terms directly, so no dialog interrupts the clicks below.
        signIn("t5-eve", "Eve");
        comments.acceptTOS();
        waitUntil(comments::isTOSAccepted);
        ItemViewActivity story = story(50011);
        waitUntil(() -> shows(story, "What a finish!"));
        assertEquals("3", text(bob(story), R.id.upvote));

        click(bob(story).findViewById(R.id.upvote));
        waitUntil(() -> "4".equals(text(bob(story), R.id.upvote)) && server.requests().contains("api3/comments/vote.do"));
        // A second upvote click sends nothing more.
        click(bob(story).findViewById(R.id.upvote));
        assertEquals(1, Collections.frequency(server.requests(), "api3/comments/vote.do"));
        // Switching to a downvote sends a second request and moves the counts from 4 up to 3 up
        // and 1 down.
        click(bob(story).findViewById(R.id.down_vote));
        waitUntil(() -> Collections.frequency(server.requests(), "api3/comments/vote.do") == 2);
        assertEquals("3", text(bob(story), R.id.upvote));
        assertEquals("1", text(bob(story), R.id.down_vote));

        click(bob(story).findViewById(R.id.reply));
        Dialog reply = Ui.dialog(story, "reply");
        ((EditText) reply.findViewById(R.id.enter_comment)).setText("It was offside");
        click(reply.findViewById(R.id.send_comment));
        waitUntil(() -> shows(story, "It was offside"));
        // The metadata up to the first double space names the replier and the comment replied to.
        assertEquals("Eve > Bob", text(Ui.row(story.getWindow().getDecorView(), "It was offside"), R.id.metadata).split("  ")[0]);

        assertEquals("Report", text(bob(story), R.id.extra_action));
        click(bob(story).findViewById(R.id.extra_action));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // The server records the reported id, and the row disappears.
        waitUntil(() -> server.reportedComments().contains(9004L) && !shows(story, "What a finish!"));
        // The reply to the reported comment is gone as well.
        assertFalse(shows(story, "It was offside"));
    }

    @Test
    public void reactionTagsAreVotedAndChanged() {
        ItemViewActivity story = story(50041);
        // the story's comments (and the tags with them) are in before the votes, so their answer can't undo them
        waitUntil(() -> shows(story, "0 comments") && story.getVisibleItem() != null
                && comments.getClusterComments(story.getVisibleItem().clusters.getClusterID()) != null);
        TagView funny = (TagView) story.findViewById(R.id.tag_view_0);
        click(funny);
        // Checked and counted at once, before the server answers.
        assertTrue(funny.isChecked());
        assertEquals("Funny 1", funny.getText().toString());
        waitUntil(() -> server.requests().contains("api3/tags/vote.do"));
        TagView sad = (TagView) story.findViewById(R.id.tag_view_2);
        // Voting another tag moves the single vote: the first tag loses its count and its check.
        click(sad);
        assertEquals("Sad 1", sad.getText().toString());
        assertFalse(funny.isChecked());
        assertEquals("Funny", funny.getText().toString());
        waitUntil(() -> Collections.frequency(server.requests(), "api3/tags/vote.do") == 2);

        // A fresh screen for the same story shows the stored choice.
        ItemViewActivity again = story(50041);
        waitUntil(() -> shows(again, "0 comments") && "Sad 1".equals(text(again, R.id.tag_view_2)));
        assertTrue(((TagView) again.findViewById(R.id.tag_view_2)).isChecked());
        assertEquals("Funny", text(again, R.id.tag_view_0));
        assertFalse(((TagView) again.findViewById(R.id.tag_view_0)).isChecked());
    }

    @Test
    public void withoutNetworkTheCommentsTaskOnlyAnswersAnError() {
        // A null active network means the device reports no connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<String> answers = new CopyOnWriteArrayList<>();
        new GetSingleCommentTask(RuntimeEnvironment.getApplication(), new GetSingleCommentTask.GetSingleCommentTaskListener() {
            // Each callback records its outcome, and the error callback also records whether it
            // ran on the main thread.
            public void onSuccess(ClusterComments result) { answers.add("comments"); }
            public void onError() { answers.add(Looper.myLooper() == Looper.getMainLooper() ? "error" : "error off the main thread"); }
        }).execute(50011L);
        waitUntil(() -> !answers.isEmpty());
        // Exactly one answer: the error, delivered on the main thread, and no success.
        assertEquals(Collections.singletonList("error"), answers);
    }

    @Test
    public void signInOnTheSocialTabChangeTheNameAndSignOut() {
        deviceId("dev-ann");
        SettingsFragmentActivity settings = start(SettingsFragmentActivity.class, null);
        assertEquals("Sign in", text(settings, R.id.login_button));
        // Tapping the social rows leaves both marked as not connected.
        click(settings.findViewById(R.id.facebookSetting));
        click(settings.findViewById(R.id.twitterSetting));
        assertEquals("Not connected", text(settings.findViewById(R.id.facebookSetting), R.id.txtSettingsItemText));
        assertEquals("Not connected", text(settings.findViewById(R.id.twitterSetting), R.id.txtSettingsItemText));

        signInAnonymously(settings, "Annie");
        // The login button switching to "Sign out" shows that the sign-in was accepted; no terms
        // dialog appears from settings.
        waitUntil(() -> "Sign out".equals(text(settings, R.id.login_button)));
        assertEquals("Signed in as Annie", text(settings, R.id.comment_as));
        assertNull(Ui.dialog(settings, "tos"));

        click(settings.findViewById(R.id.edit_nickname));
        AlertDialog name = (AlertDialog) Ui.dialog(settings, "change_dis");
        EditText field = Ui.first(name.getWindow().getDecorView(), EditText.class);
        assertEquals("Annie", field.getText().toString());
        // A two-letter name disables the dialog's OK button, as in the sign-in dialog.
        field.setText("An");
        assertFalse(name.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        field.setText("Anna");
        click(name.getButton(AlertDialog.BUTTON_POSITIVE));
        waitUntil(() -> "Commenting as Anna".equals(text(settings, R.id.comment_as)));

        // Sign-out takes effect at once, without waiting.
        click(settings.findViewById(R.id.login_button));
        assertEquals("Sign in", text(settings, R.id.login_button));
        assertEquals(View.GONE, settings.findViewById(R.id.comment_as).getVisibility());
        assertFalse(comments.isLoggedIn());
    }

    @Test
    public void theSocialTabShowsWhatTheServerRefuses() {
        SettingsFragmentActivity settings = start(SettingsFragmentActivity.class, null);
        // Changing the name while signed out opens the sign-in dialog instead, which is then
        // cancelled.
        click(settings.findViewById(R.id.edit_nickname));
        AlertDialog name = (AlertDialog) Ui.dialog(settings, "change_dis");
        Ui.first(name.getWindow().getDecorView(), EditText.class).setText("Nobody");
        click(name.getButton(AlertDialog.BUTTON_POSITIVE));
        waitUntil(() -> Ui.dialog(settings, "CommentLogin") != null);
        click(((AlertDialog) Ui.dialog(settings, "CommentLogin")).getButton(AlertDialog.BUTTON_NEGATIVE));

        // what CommentLoginDialog sends for a Facebook session (Troll's token); Facebook sign-in itself is not available here
        comments.login("Facebook", "fb-troll", "");
        // The server refuses this account; the ban message shows and no session starts.
        waitUntil(() -> shows(settings, "You are banned from commenting until "));
        assertFalse(comments.isLoggedIn());

        deviceId("t5-busy");
        // Three quick sign-in and sign-out cycles, so that the fourth attempt, made from the
        // dialog, is refused with the frequent-login toast.
        for (int i = 0; i < 3; i++) {
            signIn("t5-busy", "Busy");
            comments.logout();
        }
        signInAnonymously(settings, "Busy");
        waitUntil(() -> settings.getString(R.string.frequent_login_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Ui.dialog(settings, "CommentLogin"));
        assertFalse(comments.isLoggedIn());
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start and resume before the screen is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * The item id is passed both as a one-element id array and as the related item id.
     */
    private ItemViewActivity story(long itemId) {
        return start(ItemViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class)
                .putExtra("bundle_key_id", new long[]{itemId}).putExtra("bundle_rel_item_id", itemId));
    }

    private static void deviceId(String id) {
        // Device id the app reads for this test's sign-ins.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private void signIn(String deviceId, String nickname) {
        // Device sign-in with the nickname second and the device id third, then a wait until the
        // manager reports a session.
        comments.login("AndroidDevice", nickname, deviceId);
        waitUntil(comments::isLoggedIn);
    }

    private void signInAnonymously(FragmentActivity screen, String nickname) {
        // Drives the same sign-in dialog a user would see, choosing the anonymous option.
        click(screen.findViewById(R.id.login_button));
        AlertDialog login = (AlertDialog) Ui.dialog(screen, "CommentLogin");
        click(login.findViewById(R.id.radio_anonymous));
        ((EditText) login.findViewById(R.id.change_nickname)).setText(nickname);
        click(login.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static void send(ItemViewActivity story) {
        click(story.findViewById(R.id.send_comment));
    }

    private static View bob(ItemViewActivity story) {
        // The row holding this comment text.
        return Ui.row(story.getWindow().getDecorView(), "What a finish!");
    }

    private static void click(View v) {
        // Clicking a disabled control fails the test.
        assertTrue(v.isEnabled());
        v.performClick();
        // Runs the work the click posted to the main thread before the caller continues.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static boolean shows(Activity screen, String text) {
        // True when any view under the window shows this text.
        return !Ui.withText(screen.getWindow().getDecorView(), text).isEmpty();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        // The id must name a TextView; any other view type throws ClassCastException here.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
