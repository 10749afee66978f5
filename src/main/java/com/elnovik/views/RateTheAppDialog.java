/*
 * Shows a title, a message and two buttons. The positive button logs an analytics event and opens
 * this package's store page; the negative one has no listener, so it only closes the dialog.
 */
package com.elnovik.views;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;

/**
 * Asks the user to rate the app; "Sure" opens the app's store page.
 */
public class RateTheAppDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.enjoying, getString(R.string.app_name)))
                .setMessage(R.string.mind_rate_us)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsManager.log("User rated the app from the rate dialog");
                        openStorePage();
                    }
                })
                .setNegativeButton(R.string.no_tnx, null)
                .create();
    }

    private void openStorePage() {
        // The package name comes from the running activity, so the link follows the application id
        // the app is installed under.
        String packageName = getActivity().getPackageName();
        try {
            // The market scheme needs an installed app that handles it. Without one, startActivity
            // throws ActivityNotFoundException and the web address is opened instead, which throws
            // in turn if nothing handles that either.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://market.android.com/details?id=%1$s", packageName))));
        }
    }
}
