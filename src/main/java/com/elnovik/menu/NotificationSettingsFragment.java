/*
 * Shows the notification settings tab. Two switches are backed by "notificationsEnabled" and
 * "notificationsVibrateEnabled" (both true when absent), and three radio buttons store one of
 * three Constants values under "notificationType" (BOTH_ACTIVATED when absent). initViews loads
 * the stored values before any listener is attached, so the initial setChecked calls write
 * nothing. Afterwards each change is written straight back through SharedPreference.
 */
package com.elnovik.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.elnovik.R;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

/**
 * Notification settings fragment class
 *
 */
public class NotificationSettingsFragment extends Fragment {

    /**
     * Also drives the "Push notifications enabled" analytics user property.
     */
    private SwitchCompat toggleSwitchPushNotification;
    private SwitchCompat switchVibration;

    private RadioButton radioGeneralKeyEvents;
    private RadioButton radioAboutFavTopics;
    private RadioButton radioBoth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_tab_notifications, null);
        // Initialise the views for the fragment
        initViews(fragment);
        // Set listener to handle the event of ToggleSwitches
        setToggleSwitchListener();

        return fragment;
    }

    //initialise the views of the fragment.
    private void initViews(View fragment) {
        radioGeneralKeyEvents = (RadioButton) fragment.findViewById(R.id.radioGeneralKeyEvents);
        radioAboutFavTopics = (RadioButton) fragment.findViewById(R.id.radioAboutFavTopics);
        radioBoth = (RadioButton) fragment.findViewById(R.id.radioBoth);

        toggleSwitchPushNotification = (SwitchCompat) fragment.findViewById(R.id.toggleSwitchPushNotification);
        switchVibration = (SwitchCompat) fragment.findViewById(R.id.toggleSwitchVibration);

        // Read the states of the ToggleSwitches from the SharedPreferences objects and set them accordingly
        toggleSwitchPushNotification.setChecked(SharedPreference.readBoolean("notificationsEnabled", true));
        switchVibration.setChecked(SharedPreference.readBoolean("notificationsVibrateEnabled", true));

        // A stored value matching none of the three cases leaves every radio button unchecked,
        // since the switch has no default branch.
        int notificationType = SharedPreference.readInteger("notificationType",Constants.BOTH_ACTIVATED);

        switch (notificationType){
            case Constants.GENERAL_KEY_EVENTS_ACTIVATED:
                radioGeneralKeyEvents.setChecked(true);
                break;
            case Constants.FAV_TOPICS_ACTIVATED:
                radioAboutFavTopics.setChecked(true);
                break;
            case Constants.BOTH_ACTIVATED:
                radioBoth.setChecked(true);
                break;
        }

        // Set after the initial check above, so opening the screen does not write the preference
        // again.
        radioGeneralKeyEvents.setOnCheckedChangeListener(listener);
        radioAboutFavTopics.setOnCheckedChangeListener(listener);
        radioBoth.setOnCheckedChangeListener(listener);
    }
    //Listener for the radiogroup
    private RadioButton.OnCheckedChangeListener listener = new RadioButton.OnCheckedChangeListener() {
        // Shared by all three buttons. A selection change can fire for the button turning off as
        // well as the one turning on, but only the call with isChecked true writes, so the stored
        // type is the newly selected one.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

           int id = buttonView.getId();

            if(id == R.id.radioGeneralKeyEvents && isChecked){
                SharedPreference.writeInteger("notificationType",Constants.GENERAL_KEY_EVENTS_ACTIVATED);
            }else if(id == R.id.radioAboutFavTopics && isChecked){
                SharedPreference.writeInteger("notificationType",Constants.FAV_TOPICS_ACTIVATED);
            }else if(id == R.id.radioBoth && isChecked){
                SharedPreference.writeInteger("notificationType",Constants.BOTH_ACTIVATED);
            }

        }
    };


    // Implements listener for ToggleSwitch
    private void setToggleSwitchListener() {
        // Writes the new state and mirrors it to analytics, so the stored flag and the user
        // property match.
        toggleSwitchPushNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreference.writeBoolean("notificationsEnabled", isChecked);
                AnalyticsManager.setUserProperty("Push notifications enabled", isChecked);
            }
        });

        // Stored locally only; unlike the push switch, no analytics property is set.
        switchVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreference.writeBoolean("notificationsVibrateEnabled", isChecked);
            }
        });
    }
}
