/*
 * Robolectric tests of choosing the feed language. On a German device the first run shows a locale
 * picker inside the main content, and its answer decides whether the German or English feed loads.
 * The picker must not reappear once answered, and the topics wizard follows it. The language can
 * also be changed later through Settings, which reloads the feed from the German edition. Each
 * test starts from `Screens.resetLocaleAndSources`, and German feed rows are recognised by the
 * `GERMAN_STORY` headline.
 */
package com.elnovik;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elnovik.locale.LocaleManager;
import com.elnovik.menu.SettingsFragmentActivity;
import com.elnovik.views.TopicsWizardDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.elnovik.Screens.click;
import static com.elnovik.Stories.feed;
import static com.elnovik.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest extends AppTest {

    /**
     * A headline only the German feed carries, used to tell that the German edition loaded.
     */
    private static final String GERMAN_STORY = "Stimmenauszaehlung beginnt";

    @Before
    public void setUp() {
        Screens.resetLocaleAndSources();
    }

    /**
     * The "de" qualifier gives this test a German device locale.
     */
    @Test
    @Config(qualifiers = "de")
    public void onAGermanDeviceTheFirstRunOffersDeutschAndPickingItLoadsTheGermanFeed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment picker = picker(main);
        RadioGroup choices = (RadioGroup) picker.getView().findViewById(R.id.radio_group);
        // English is listed first and preselected, and the topics wizard waits while the picker is
        // up.
        assertEquals("[English, German (Deutsch)]", labels(choices).toString());
        assertTrue(((RadioButton) choices.getChildAt(0)).isChecked());
        assertFalse(ShadowDialog.getLatestDialog() instanceof TopicsWizardDialog);

        // Picking German shows the hint about switching back.
        choices.getChildAt(1).performClick();
        assertEquals("You can switch to the English edition later in the settings.",
                ((TextView) picker.getView().findViewById(R.id.revert_text)).getText().toString());
        picker.getView().findViewById(R.id.all_done).performClick();
        // Confirming loads the German feed from the "api6/de" path, removes the picker and opens
        // the topics wizard.
        waitUntil(() -> feed(main) != null && row(feed(main), GERMAN_STORY) != null);
        assertEquals("de", LocaleManager.getInstance().getCurrentLocale().getLang());
        assertTrue(server.requests().toString().contains("api6/de/get_mixed_summary_global/"));
        assertNull(picker(main));
        assertTrue(ShadowDialog.getLatestDialog() instanceof TopicsWizardDialog);
        // the popular topics, fetched for the drawer meanwhile, show in the wizard
        ViewGroup popular = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutPopularTopic);
        // The popular topics fill in asynchronously, so the test waits for the first one.
        waitUntil(() -> popular.getChildCount() > 0);
    }

    @Test
    @Config(qualifiers = "de")
    public void keepingEnglishInThePickerKeepsTheEnglishFeedAndThePickerIsNotShownAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Confirming without changing the choice keeps English. A second launch then shows no
        // picker, so the answer was stored.
        picker(main).getView().findViewById(R.id.all_done).performClick();
        waitUntil(() -> feed(main) != null && row(feed(main), "Late goal wins the derby") != null);
        assertEquals("en", LocaleManager.getInstance().getCurrentLocale().getLang());
        assertNull(picker(main));
        assertNull(picker(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void onAnEnglishDeviceNoPickerIsShownAndTheTopicsWizardComesFirst() {
        MainActivity main = Stories.openFeed();
        assertNull(picker(main));
        assertTrue(ShadowDialog.getLatestDialog() instanceof TopicsWizardDialog);
    }

    @Test
    public void changingTheLanguageInSettingsReloadsTheFeedFromTheGermanEdition() {
        MainActivity main = Stories.openFeed();
        SettingsFragmentActivity settings = Screens.openFromMenu(main, R.id.actionSettings, SettingsFragmentActivity.class).get();
        // The general section must be expanded before `change_lang` is visible.
        click(settings, R.id.buttonPlusGeneral);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.change_lang).getVisibility());
        click(settings, R.id.change_lang);
        ManageLocaleActivity languages = Screens.started(settings, ManageLocaleActivity.class).get();
        RadioGroup choices = (RadioGroup) languages.findViewById(R.id.radio_group);
        assertEquals("[English, German (Deutsch)]", labels(choices).toString());
        assertTrue(((RadioButton) choices.getChildAt(0)).isChecked());

        choices.getChildAt(1).performClick();
        // Going back applies the choice. The already open feed reloads from the German edition and
        // the English story is gone.
        languages.onBackPressed();
        waitUntil(() -> feed(main) != null && row(feed(main), GERMAN_STORY) != null);
        assertTrue(server.requests().toString().contains("api6/de/get_mixed_summary_global/"));
        assertNull(row(feed(main), "Late goal wins the derby"));
    }

    /** The first-run locale picker over the feed, or null. */
    private static Fragment picker(MainActivity main) {
        // The picker is a child fragment of the main content tagged "locale_frag"; it is null once
        // removed.
        Fragment content = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        return content.getChildFragmentManager().findFragmentByTag("locale_frag");
    }

    private static List<String> labels(RadioGroup group) {
        List<String> labels = new ArrayList<>();
        // Labels are collected in the radio group's child order.
        for (int i = 0; i < group.getChildCount(); i++) labels.add(((RadioButton) group.getChildAt(i)).getText().toString());
        return labels;
    }
}
