/*
 * Builds an alert dialog around a single-line field that starts with the stored nickname from
 * CommentsManager. OK stays enabled only while the text is longer than two characters; the check
 * runs when the dialog first shows and again after every edit. Cancel dismisses without calling
 * the target, so it hears only about confirmed names.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.elnovik.R;
import com.elnovik.social.CommentsManager;

/**
 * Asks for a new display name and hands it to the target fragment as the extra "name".
 */
public class CommentChangeDisplayNameDialog extends DialogFragment {
    private EditText mNameEdit;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in a field because the OK listener and updatePositiveButton read it after this
        // method returns.
        mNameEdit = new EditText(getActivity());
        mNameEdit.setSingleLine(true);
        mNameEdit.setText(CommentsManager.getAnoymousNickname());

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.comment_display_name_title)
                .setView(mNameEdit)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Expects setTargetFragment to have been called before showing; the result
                        // arrives with RESULT_OK and that call's request code.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                                new Intent().putExtra("name", mNameEdit.getText().toString()));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();

        // The dialog's buttons exist only once it is shown, so the first check waits for onShow
        // rather than running here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                updatePositiveButton(dialog);
            }
        });
        mNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                updatePositiveButton(dialog);
            }
        });
        return dialog;
    }

    private void updatePositiveButton(AlertDialog dialog) {
        // Example: "Al" disables OK and "Ala" enables it; spaces count, so three spaces enable it
        // too.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mNameEdit.getText().toString().length() > 2);
    }
}
