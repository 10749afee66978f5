/*
 * Exercises sharing under Robolectric, from a feed row's share icon or from the toolbar's share
 * action. Each test builds the main screen once the app config holds an app URL and the feed list
 * shows more than one child. It then picks an option by its label in the share dialog and checks
 * the intent the activity started. The test server's share count for the item is read before and
 * polled after, which shows whether the app reported the share. The helpers run in a fixed order:
 * a row is built from the adapter, its share icon is clicked, and the main looper is idled so the
 * dialog exists before an option is clicked.
 */
package com.elnovik;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.ElnovikConfig;
import com.elnovik.share.facebook.FacebookShare;
import com.elnovik.utilities.SharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTest {

    /**
     * Title of the feed item with id 50001; the email and Facebook tests use it both to find the
     * row and as the expected subject or message.
     */
    private static final String STORY = "Vote count starts after record turnout";
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startWhenTheServersAppConfigHasCome() {
        final ElnovikConfig config = ElnoVikApplication.getinstance().config;
        waitUntil(() -> config.getAppConfig().getAppURL() != null);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        waitUntil(() -> ElnovikLauncher.visibleList(main) != null && ElnovikLauncher.visibleList(main).getChildCount() > 1);
    }

    @After
    public void close() {
        // Drives the activity through its remaining lifecycle so that each test's main screen is
        // torn down before the next one is built.
        controller.pause().stop().destroy();
    }

    @Test
    public void shareAStoryByEmailFromTheFeed() {
        // Taken before sharing so the wait below checks a rise of exactly one, whatever earlier
        // tests did to the same item.
        int shared = server.sharedCount(50001);
        chooseInShareDialog(storyRow(STORY), "Email");

        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The email share arrives wrapped in a chooser, so the real SENDTO intent is read from the
        // chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(STORY, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the title, a newline, then the server URL plus article/<id>.html, e.g. the
        // title followed by "<server>article/50001.html".
        assertEquals(STORY + "\n" + server.url() + "article/50001.html", mail.getStringExtra(Intent.EXTRA_TEXT));
        waitUntil(() -> server.sharedCount(50001) == shared + 1);
    }

    @Test
    public void shareAStoryOnTwitterOnlyWithinTheTweetLimit() {
        int shared = server.sharedCount(50011);
        chooseInShareDialog(storyRow("Late goal wins the derby"), "Twitter");

        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText text = (EditText) dialog.findViewById(R.id.text_input_twit_link);
        String message = "Late goal wins the derby " + server.url() + "article/50011.html via @Daily Example";
        assertEquals(message, text.getText().toString());
        TextView left = (TextView) dialog.findViewById(R.id.txtCharactersLimit);
        // Characters left is 140 minus the prefilled message length; a 100-character message would
        // show "40".
        assertEquals(String.valueOf(140 - message.length()), left.getText().toString());

        // The NUL characters of a fresh 141-char array are replaced to make 141 'x's, one past the
        // limit, which gives 140 - 141 = -1, red text and a disabled submit button.
        text.setText(new String(new char[141]).replace('\0', 'x'));
        assertEquals("-1", left.getText().toString());
        assertEquals(Color.RED, left.getCurrentTextColor());
        assertFalse(dialog.findViewById(R.id.TwiLnkMsgSubmit).isEnabled());

        // After the text is edited down, the tweet URI carries the typed text rather than the
        // prefilled message.
        text.setText("Derby!");
        dialog.findViewById(R.id.TwiLnkMsgSubmit).performClick();
        Intent tweet = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertEquals(Uri.parse("https://twitter.com/intent/tweet?text=Derby!"), tweet.getData());
        waitUntil(() -> server.sharedCount(50011) == shared + 1);
    }

    @Test
    public void facebookIsNotSignedInSoNothingIsPosted() {
        int shared = server.sharedCount(50001);
        // With a network, the share starts FacebookShare with the title as "facebookMsg". Built
        // with no stored token, that activity finishes at once and shows no toast.
        chooseInShareDialog(storyRow(STORY), "Facebook");

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FacebookShare.class.getName(), intent.getComponent().getClassName());
        assertEquals(STORY, intent.getStringExtra("facebookMsg"));
        FacebookShare facebook = Robolectric.buildActivity(FacebookShare.class, intent).setup().get();
        assertTrue(facebook.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());

        // A null active network makes the second share start nothing and show connection_error
        // instead.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        chooseInShareDialog(storyRow(STORY), "Facebook");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        // The looper is idled first so that any pending report would already have reached the
        // server before the count is compared.
        shadowOf(main.getMainLooper()).idle();
        assertEquals(shared, server.sharedCount(50001));
    }

    @Test
    public void facebookSignInWithAStoredTokenIsDoneAtOnce() {
        // A token is stored before signIn, so the FacebookShare activity that signIn starts
        // finishes at once and runs the callback.
        SharedPreference.writeString("facebookAccessToken", "fb-ann");
        // A one-element array lets the lambda change the flag, since a captured local must be
        // effectively final.
        boolean[] signedIn = {false};
        FacebookShare.signIn(main, () -> signedIn[0] = true);
        FacebookShare facebook = Robolectric.buildActivity(FacebookShare.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitUntil(() -> signedIn[0]);
        assertTrue(facebook.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTheAppFromTheMenuOnTwitter() {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The toolbar share action opens the same "sharedialog" as a row's share icon, so the same
        // option picker is reused after idling the looper.
        toolbar.getMenu().performIdentifierAction(R.id.actionShare, 0);
        shadowOf(main.getMainLooper()).idle();
        chooseInDialog("Twitter");

        Dialog dialog = ShadowDialog.getLatestDialog();
        String appUrl = ElnoVikApplication.getinstance().config.getAppConfig().getAppURL();
        String message = "Reading the news with Elnovik " + appUrl;
        assertEquals(message, ((TextView) dialog.findViewById(R.id.text_input_twit_link)).getText().toString());
        dialog.findViewById(R.id.TwiLnkMsgSubmit).performClick();
        // This message contains spaces and a URL, so the expected URI applies Uri.encode to the
        // message.
        assertEquals(Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(message)),
                shadowOf(main).getNextStartedActivity().getData());
    }

    /**
     * Each row is built fresh with a null convertView, so rows not laid out on screen are found
     * too. It fails with the title when no row matches.
     */
    private View storyRow(String title) {
        ListView list = ElnovikLauncher.visibleList(main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (!Ui.withText(row, title).isEmpty()) return row;
        }
        throw new AssertionError("no row " + title);
    }

    private void chooseInShareDialog(View row, String option) {
        row.findViewById(R.id.imageViewShareIcon).performClick();
        shadowOf(main.getMainLooper()).idle();
        chooseInDialog(option);
    }

    private void chooseInDialog(String option) {
        // The dialog is looked up by its fragment tag. Items are matched by their toString against
        // the label, and the item's position doubles as the id passed to performItemClick.
        AlertDialog dialog = (AlertDialog) Ui.dialog(main, "sharedialog");
        ListView options = dialog.getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (option.equals(options.getAdapter().getItem(i).toString())) {
                options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
                // Idling after the click lets the started intent or the Twitter dialog exist
                // before the caller reads it.
                shadowOf(main.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }
}
