/*
 * Checks that server-provided configuration is applied by the time the feed shows: the share URL
 * copied to the clipboard, and three stored preference values.
 */
package com.elnovik;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.elnovik.utilities.SharedPreference;
import com.elnovik.views.ShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest extends AppTest {

    @Test
    public void serverConfigArrivesBeforeTheFeedAndIsRemembered() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test requires the config to be applied by the time the feed list shows rows.
        waitUntil(() -> ElnovikLauncher.visibleList(activity) != null && ElnovikLauncher.visibleList(activity).getChildCount() > 1);

        activity.onClickMenuActionShare(new RoboMenuItem(R.id.actionShare));
        // Runs the main looper so the share dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, ShareDialog.COPYURL_SHARE, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied URL comes from the stub server's configuration.
        assertEquals("https://play.example/store/apps/details?id=com.elnovik", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The key is read exactly as spelled, so it must match the name the app writes.
        assertEquals("/6499/example/interstitial", SharedPreference.readString("IOS_CONFIG_NTERSTITIAL", null));
        // Both defaults are true, so false proves that the server's value was written.
        assertFalse(SharedPreference.readBoolean("IOS_CONFIG_USE_DFP", true));
        assertFalse(SharedPreference.readBoolean("disable_amplitude", true));
    }
}
