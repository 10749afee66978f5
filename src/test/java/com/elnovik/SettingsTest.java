/*
 * Drives the settings and feedback screens through their views. Settings opened from the feed's
 * menu show the social tab first. The tab buttons swap the fragment in `linearLayoutContainer`,
 * and each switch's new value is read back from SharedPreference and again from the views after
 * switching tabs. The general tab's reset clears stored source hit counts, and its suggest button
 * refuses an empty URL or else starts a chooser around a mail intent. Feedback is stored by the
 * server, refused with a dialog when empty unless the "simply awesome" box is ticked, and sent by
 * mail when the contact toggle is left alone. Screens.click idles the main looper after each
 * click, so its effects are visible at once.
 */
package com.elnovik;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.SlidingDrawer;

import com.elnovik.menu.GeneralSettingsFragment;
import com.elnovik.menu.NotificationSettingsFragment;
import com.elnovik.menu.SendFeedbackActivity;
import com.elnovik.menu.SettingsFragmentActivity;
import com.elnovik.menu.SocialSettingsFragment;
import com.elnovik.utilities.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.elnovik.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    @Before
    public void setUp() {
        Screens.resetLocaleAndSources();
    }

    @Test
    public void settingsFromTheMenuShowEachTabAndItsSwitchesKeepTheirPreference() {
        // Opening from the menu parcels the intent, as the system would hand it over.
        SettingsFragmentActivity settings = Screens.openFromMenu(Stories.openFeed(), R.id.actionSettings, SettingsFragmentActivity.class).get();
        assertTrue(shown(settings) instanceof SocialSettingsFragment);
        click(settings, R.id.enable_comments);
        // The default passed is true, so false proves the click wrote the preference.
        assertFalse(SharedPreference.readBoolean("comments_ena", true));

        click(settings, R.id.buttonPlusNotificationTab);
        assertTrue(shown(settings) instanceof NotificationSettingsFragment);
        click(settings, R.id.toggleSwitchPushNotification);
        assertFalse(SharedPreference.readBoolean("notificationsEnabled", true));

        click(settings, R.id.buttonPlusGeneral);
        assertTrue(shown(settings) instanceof GeneralSettingsFragment);
        ((SlidingDrawer) settings.findViewById(R.id.toggleSwitchImages)).animateToggle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The default passed is false, so true proves the write.
        assertTrue(SharedPreference.readBoolean("switchImagesEnabled", false));

        // Going back to a tab rebuilds its views from the stored preferences: the comments switch
        // stays off and the images drawer stays open.
        click(settings, R.id.buttonPlusSocialTab);
        assertFalse(((SwitchCompat) settings.findViewById(R.id.enable_comments)).isChecked());
        click(settings, R.id.buttonPlusGeneral);
        assertTrue(((SlidingDrawer) settings.findViewById(R.id.toggleSwitchImages)).isOpened());
    }

    @Test
    public void resetSourcePreferencesForgetsWhichSourcesWereRead() {
        // Seeds a hit count that the reset must clear.
        SharedPreference.writeHitSourcesCount("Daily Example", 3);
        SettingsFragmentActivity settings = generalTab();
        click(settings, R.id.buttonReset);
        assertNull(SharedPreference.getHitSourcesCount("Daily Example"));
        assertEquals(settings.getString(R.string.src_pref_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void suggestingASourceWritesAMailToSupportAndEmptyFieldsAreRefused() {
        SettingsFragmentActivity settings = generalTab();
        click(settings, R.id.buttonSend);
        assertEquals(settings.getString(R.string.enterSourceEmpty), ShadowToast.getTextOfLatestToast());
        // An empty URL only shows the toast and starts nothing.
        assertNull(shadowOf(settings).getNextStartedActivity());

        ((EditText) settings.findViewById(R.id.edtSourceUrl)).setText("https://news.example");
        click(settings, R.id.buttonSend);
        // The started activity is a chooser carrying the mail intent in `EXTRA_INTENT`.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@app-support.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("https://news.example"));
    }

    @Test
    public void feedbackFromTheMenuIsStoredByTheServer() {
        SendFeedbackActivity feedback = Screens.openFromMenu(Stories.openFeed(), R.id.actionFeedback, SendFeedbackActivity.class).get();
        int before = server.feedbacks().size();
        // The suggestion box sets the label the stored text starts with. The contact toggle is
        // flipped from its initial state; the last test, which leaves it alone, gets a mail
        // instead of a server post.
        click(feedback, R.id.chkboxSuggestion);
        ((EditText) feedback.findViewById(R.id.edtFeedback)).setText("Please add a science tab");
        click(feedback, R.id.toggleAllowToContact);
        click(feedback, R.id.btnSend);

        // The activity finishes once the send is done, so the server's count is read after that.
        waitUntil(feedback::isFinishing);
        assertEquals(before + 1, server.feedbacks().size());
        String stored = server.feedbacks().get(before);
        // The stored text starts with the suggestion label, " - " and the message, and contains
        // the package name.
        assertTrue(stored, stored.startsWith(feedback.getString(R.string.suggestion) + " - Please add a science tab"));
        assertTrue(stored, stored.contains("com.elnovik"));
        assertEquals(feedback.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFeedbackIsRefusedWithADialogUnlessItSaysSimplyAwesome() {
        SendFeedbackActivity feedback = Robolectric.buildActivity(SendFeedbackActivity.class).setup().get();
        int before = server.feedbacks().size();
        // Same contact toggle as above, with the problem box ticked and no text.
        click(feedback, R.id.toggleAllowToContact);
        click(feedback, R.id.chkboxProblem);
        click(feedback, R.id.btnSend);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(feedback.getString(R.string.oopss), shadowOf(alert).getTitle().toString());
        assertEquals(feedback.getString(R.string.empty_message_alert), shadowOf(alert).getMessage().toString());
        // The refused send leaves the screen open.
        assertFalse(feedback.isFinishing());

        // Ticking "simply awesome" lets the same empty message through.
        click(feedback, R.id.chkboxSimplyAwesome);
        click(feedback, R.id.btnSend);
        waitUntil(feedback::isFinishing);
        assertEquals(before + 1, server.feedbacks().size());
    }

    @Test
    public void feedbackOfAUserWhoMayBeContactedGoesByMailNotToTheServer() {
        SendFeedbackActivity feedback = Robolectric.buildActivity(SendFeedbackActivity.class).setup().get();
        int before = server.feedbacks().size();
        ((EditText) feedback.findViewById(R.id.edtFeedback)).setText("Call me");
        click(feedback, R.id.btnSend);
        Intent mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@app-support.example", mail.getDataString());
        // The mail body ends with " - " and the message, and the server's count stays unchanged.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(" - Call me"));
        assertEquals(before, server.feedbacks().size());
    }

    /**
     * Opens settings directly and switches to the general tab, where the reset and suggest buttons
     * live.
     */
    private static SettingsFragmentActivity generalTab() {
        SettingsFragmentActivity settings = Robolectric.buildActivity(SettingsFragmentActivity.class).setup().get();
        click(settings, R.id.buttonPlusGeneral);
        return settings;
    }

    /**
     * The fragment currently shown in the settings container.
     */
    private static Fragment shown(SettingsFragmentActivity settings) {
        return settings.getSupportFragmentManager().findFragmentById(R.id.linearLayoutContainer);
    }
}
