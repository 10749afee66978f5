/*
 * Collects user feedback: a category chosen from a radio group, optional free text, and an
 * allow-to-contact switch stored as "toggleAllowToContact" (true when absent). send() checks the
 * input, then sendFeedback prefixes the text with the chosen category label and routes it. With
 * contact allowed it opens a mail chooser; otherwise SendFeedbackTask posts a message with app and
 * device details. isMailClientOpened, set in onPause and onStop, lets onActivityResult close the
 * screen only after the mail app actually covered it. Leaving by key press or the home button logs
 * a did-not-send analytics event.
 */
package com.elnovik.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elnovik.ActionBarFragmentActivity;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.font.RadioButtonPlus;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.tasks.SendFeedbackTask;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

public class SendFeedbackActivity extends ActionBarFragmentActivity {
    private EditText edtFeedback;
    private RelativeLayout relFeedbackMainView;
    private SwitchCompat toggleAllowToContact;

    private ElnoVikApplication mApplication;
    private boolean isMailClientOpened;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for getPackageInfo, which both report paths use.
        mApplication = ElnoVikApplication.getinstance();
        setContentView(R.layout.fragment_sendfeedback);

        setUpActionBarFeedback();

        initComponents();

    }

    /**
     * Logs the did-not-send event for every key press that reaches the activity, not only back,
     * before the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        sendFlurryEventUserDidNotSendFeedback();
        return super.onKeyDown(keyCode, event);
    }

    private void initComponents() {
        edtFeedback = (EditText) findViewById(R.id.edtFeedback);
        relFeedbackMainView = (RelativeLayout) findViewById(R.id.relFeedbackMainView);
        toggleAllowToContact = (SwitchCompat) findViewById(R.id.toggleAllowToContact);

        Button sendButton = (Button) findViewById(R.id.btnSend);
        sendButton.setAllCaps(true);

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                send();
            }
        });

        // Defaults to true, so a first-time user goes down the mail path unless they switch it
        // off.
        boolean isAllowedToContact = SharedPreference.readBoolean("toggleAllowToContact", true);
        toggleAllowToContact.setChecked(isAllowedToContact);
        toggleAllowToContact.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreference.writeBoolean("toggleAllowToContact", isChecked);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home button is handled, but true is returned for every item, so no other
        // handler sees a menu selection.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                sendFlurryEventUserDidNotSendFeedback();
                break;
        }
        return true;
    }


    private void sendFlurryEventUserDidNotSendFeedback() {
        AnalyticsManager.log("User tapped on send feedback",
                EventParameter.from("UsersChoice", "UserDidNotSend"));
    }

    /**
     * Empty text after trimming is refused unless the checked option is chkboxSimplyAwesome; that
     * option with no text sends just its label followed by " - ".
     */
    private void send() {
        RadioGroup radioGroupFeedback = (RadioGroup) findViewById(R.id.radioGroupFeedback);

        String text = edtFeedback.getText().toString().trim();
        if (radioGroupFeedback.getCheckedRadioButtonId() != R.id.chkboxSimplyAwesome && text.length() == 0) {
            showNoContentAlert();
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edtFeedback.getWindowToken(), 0);
            sendFeedback(text);
            RadioButtonPlus checkedButton = (RadioButtonPlus) findViewById(radioGroupFeedback.getCheckedRadioButtonId());
            // Logged with the checked option's label as UsersChoice, after sending has started on
            // whichever path was taken.
            AnalyticsManager.log("User tapped on send feedback",EventParameter.from("UsersChoice",
                    (String)checkedButton.getText()));
        }
    }

    private void showNoContentAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.oopss).setMessage(R.string.empty_message_alert).setPositiveButton(R.string.ok, null)
                .setCancelable(true).create().show();

    }

    private void sendFeedback(String text) {
        PackageInfo pi = mApplication.getPackageInfo();
        // For example, option label "Bug" and text "crash" give "Bug - crash".
        text = getFeedbackText() + " - " + text;

        // Contact not allowed sends through the server; allowed sends by mail.
        if (!toggleAllowToContact.isChecked()) {
            sendReportByServer(pi, text);
        } else {
            // Any exception from the mail path is caught and printed, leaving the activity open.
            try {
                sendReportByMail(pi, text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String getFeedbackText() {
        RadioGroup radioGroupFeedback = (RadioGroup) findViewById(R.id.radioGroupFeedback);
        return ((RadioButton) findViewById(radioGroupFeedback.getCheckedRadioButtonId())).getText().toString();
    }

    private void sendReportByServer(PackageInfo pi, String text) {

        String msgFormat = getResources().getString(R.string.send_feedback_by_server_msg);

        // Arguments fill the server message format in this order: feedback text, package name,
        // version name, version code, then device model, Android release, manufacturer, device and
        // brand.
        String message = String.format(msgFormat, text, pi.packageName, pi.versionName, pi.versionCode, Build.MODEL,
                Build.VERSION.RELEASE, Build.MANUFACTURER, Build.DEVICE, Build.BRAND);

        // On a result the activity shows a toast and finishes. onReceiveError does nothing, so the
        // screen and its text stay for another try.
        new SendFeedbackTask(this, new SendFeedbackTask.SendFeedbackResult() {
            @Override
            public void onReceiveResult(String strResponse) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.feedback_sent),
                        Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onReceiveError() {
            }
        }).execute(message);

    }

    private void sendReportByMail(PackageInfo pi, String text) {

        String msgFormat = getResources().getString(R.string.send_feedback_by_mail_msg);

        // The subject carries the package name and version name; the mail body is only the
        // feedback text, without the device details the server path adds.
        String title = String.format(msgFormat, pi.packageName, pi.versionName);

        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        mailIntent.setData(Uri.parse("mailto:support@app-support.example"));
        mailIntent.putExtra(Intent.EXTRA_TEXT, text);

        // SEND_FEEDBACK_INTENT is the request code onActivityResult checks before closing the
        // screen.
        startActivityForResult(
                Intent.createChooser(mailIntent, getApplicationContext().getResources().getString(R.string.send_feedback_intent)),
                Constants.SEND_FEEDBACK_INTENT);
    }

    @Override
    protected void onPause() {
        // Cleared on each pause; only a following onStop sets it, so it tells whether the screen
        // was fully hidden after the last pause.
        isMailClientOpened = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        isMailClientOpened = true;
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Finishes only for the feedback request and only if the screen was stopped while the
        // chooser was open; a chooser closed without hiding the screen leaves the form open.
        if (requestCode == Constants.SEND_FEEDBACK_INTENT && isMailClientOpened)
            finish();
    }
}
