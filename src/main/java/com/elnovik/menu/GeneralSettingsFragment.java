/*
 * Shows the general settings tab. Two switches and a sliding drawer mirror boolean preferences,
 * and there is a reset button, links to the source and language screens, info icons that open a
 * shared tooltip popup, and a three-field form that suggests a source by mail. onCreateView
 * inflates the layout and initViews loads the stored values into the controls. Only then does
 * setToggleSwitchListeners attach the handlers that write changes back, so loading never writes.
 * One PopupWindow serves every info icon, and isMailClientOpened, set by onPause and onStop,
 * decides in onActivityResult whether the form is cleared.
 */
package com.elnovik.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.elnovik.ManageLocaleActivity;
import com.elnovik.ManageSourceActivity;
import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.ToggleSwitch;

/**
 * This fragment is for general preferences like skip to source, external browser & resetting the preferences
 * also the suggest source section is implemented here
 *
 */
public class GeneralSettingsFragment extends Fragment {

    /**
     * Mirrors the "skipToSiteEnabled" preference; a change also updates an analytics user
     * property.
     */
    SwitchCompat toggleSwitchSkipToSite;
    /**
     * Mirrors the "externalBrowserEnabled" preference and nothing else.
     */
    SwitchCompat toggleSwitchExternalBrowswer;
    /**
     * Used as an on/off switch: open means "switchImagesEnabled" is true, closed means false, with
     * changes reported through a ToggleSwitch scroll listener.
     */
    private SlidingDrawer toggleSwitchImages;
    private TextView manageSources;
    private TextView changeLanguage;
    private Button buttonReset;

    /**
     * One popup shared by all four info icons; each show replaces its content, so the tooltips
     * never stack on top of each other.
     */
    private PopupWindow popup;
    private Animation extra_zoom_in_animation;
    private EditText edtSourceUrl;
    private EditText edtRssUrl;
    private EditText edtWhySource;
    private Button buttonSend;

    /**
     * As the data of an ACTION_SENDTO intent, this mailto URI limits the chooser to apps that
     * handle mailto and sets the recipient.
     */
    private final String MAIL_TO = "mailto:support@app-support.example";

    /**
     * True only when onStop ran after the last onPause, meaning the chooser or mail app fully hid
     * the screen; onActivityResult clears the form only then.
     */
    private boolean isMailClientOpened;

    /**
     * Listeners are attached after initViews has applied the stored values, so the initial
     * setChecked calls do not re-write the preferences or reset the analytics property.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout so as we can find view
        View fragment = inflater.inflate(R.layout.fragment_tab_general, null);

        // Initialise the views for the fragment
        initViews(fragment);

        // Set listener to handle the event of ToggleSwitches
        setToggleSwitchListeners();

        // return the inflated fragment
        return fragment;

    }

    /**
     * Finds every view, loads the three stored flags (each false when absent), wires the tooltip
     * icons and the two navigation links, and hides the language link when there is nothing to
     * choose.
     */
    private void initViews(View fragment) {

        manageSources = (TextView) fragment.findViewById(R.id.manage_sources);
        changeLanguage = (TextView) fragment.findViewById(R.id.change_lang);
        toggleSwitchSkipToSite = (SwitchCompat) fragment.findViewById(R.id.toggleSwitchSkipToSite);
        toggleSwitchExternalBrowswer = (SwitchCompat) fragment.findViewById(R.id.toggleSwitchExternalBrowser);
        toggleSwitchImages = (SlidingDrawer) fragment.findViewById(R.id.toggleSwitchImages);
        buttonReset = (Button) fragment.findViewById(R.id.buttonReset);
        buttonReset.setAllCaps(true);

        edtSourceUrl = (EditText) fragment.findViewById(R.id.edtSourceUrl);
        //set custom typeface to edit text
        Typeface externalFont = Typeface.createFromAsset(getResources().getAssets(),getResources().getString(R.string.font_open_sans_regular));

        edtRssUrl = (EditText) fragment.findViewById(R.id.edtRssUrl);
        edtRssUrl.setTypeface(externalFont);

        edtWhySource = (EditText) fragment.findViewById(R.id.edtWhySource);
        edtWhySource.setTypeface(externalFont);

        buttonSend = (Button) fragment.findViewById(R.id.buttonSend);
        buttonSend.setAllCaps(true);

        // Obtain the Values from the SharedPreference and set the ToggleSwitches accordingly
        if (SharedPreference.readBoolean("skipToSiteEnabled", false)) {
            toggleSwitchSkipToSite.setChecked(true);
        } else {
            toggleSwitchSkipToSite.setChecked(false);
        }

        if (SharedPreference.readBoolean("externalBrowserEnabled", false))
            toggleSwitchExternalBrowswer.setChecked(true);
        else
            toggleSwitchExternalBrowswer.setChecked(false);

        // The drawer has no checked state, so the stored flag is shown by opening or closing it.
        if (SharedPreference.readBoolean("switchImagesEnabled", false))
            toggleSwitchImages.open();
        else
            toggleSwitchImages.close();


        // for setting custom tooltip on ImgPop buttons
        popup = new PopupWindow(getActivity());

        extra_zoom_in_animation = AnimationUtils.loadAnimation(getActivity(), R.anim.extra_zoom_in_animation);

        // Each info icon carries its tooltip text as a String tag; tooltipListener casts the tag
        // back to String, so any view given that listener needs a String tag.
        ImageView ImgPopupSkipToSite = (ImageView) fragment.findViewById(R.id.ImgPopupSkipToSite);
        ImgPopupSkipToSite.setTag(getActivity().getResources().getString(R.string.always_skip_to_site_info));
        ImgPopupSkipToSite.setOnClickListener(tooltipListener);

        ImageView ImgPopupExternalBrowser = (ImageView) fragment.findViewById(R.id.ImgPopupExternalBrowser);
        ImgPopupExternalBrowser.setTag(getActivity().getResources().getString(R.string.external_browser_info));
        ImgPopupExternalBrowser.setOnClickListener(tooltipListener);

        ImageView ImgPopupSourcePreferences = (ImageView) fragment.findViewById(R.id.ImgPopupSourcePreferences);
        ImgPopupSourcePreferences.setTag(getActivity().getResources().getString(R.string.reset_source_preferences_info));
        ImgPopupSourcePreferences.setOnClickListener(tooltipListener);

        ImageView ImgPopupSuggestSource = (ImageView) fragment.findViewById(R.id.ImgPopupSuggestSource);
        ImgPopupSuggestSource.setTag(getActivity().getResources().getString(R.string.suggest_source_tooltip));
        ImgPopupSuggestSource.setOnClickListener(tooltipListener);

        manageSources.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ManageSourceActivity.class));
            }
        });

        // An empty locale list hides the language entry, since the screen it opens would offer no
        // choice.
        if(LocaleManager.getInstance().getAvailableLocales().isEmpty()){
            changeLanguage.setVisibility(View.GONE);
        }else{
            changeLanguage.setVisibility(View.VISIBLE);
        }

        changeLanguage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ManageLocaleActivity.class));
            }
        });
    }

    // implements listeners for ToggleSwitch
    @SuppressWarnings("deprecation")
    private void setToggleSwitchListeners() {
        // Writes the new state at once and mirrors it to the analytics user property, so both stay
        // in step with the switch.
        toggleSwitchSkipToSite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreference.writeBoolean("skipToSiteEnabled", isChecked);
                AnalyticsManager.setUserProperty("Skip to site enabled", isChecked);
            }
        });

        toggleSwitchExternalBrowswer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreference.writeBoolean("externalBrowserEnabled", isChecked);
            }
        });

        // ToggleSwitch wraps the drawer and reports opening and closing through OnSwitchChange;
        // each callback stores the matching boolean.
        toggleSwitchImages.setOnDrawerScrollListener(new ToggleSwitch(toggleSwitchImages, false, new ToggleSwitch.OnSwitchChange() {

            @Override
            public void switchOpened() {
                SharedPreference.writeBoolean("switchImagesEnabled", true);
            }

            @Override
            public void switchClosed() {
                SharedPreference.writeBoolean("switchImagesEnabled", false);
            }
        }));

        // Calls SharedPreference.clearHitSourceCount and confirms with a long toast; the switches
        // and drawer are left as they are.
        buttonReset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreference.clearHitSourceCount();
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.src_pref_cleared), Toast.LENGTH_LONG).show();

            }
        });

        buttonSend.setOnClickListener(sendButtonClickListener);


    }

    /**
     * Mails the three fields if any one is non-empty; for example, only a reason typed still
     * sends, with empty source and RSS values. Text is not trimmed, so a field holding only spaces
     * counts as filled.
     */
    private View.OnClickListener sendButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            String source = edtSourceUrl.getText().toString();
            String rssUrl = edtRssUrl.getText().toString();
            String whySource = edtWhySource.getText().toString();

            // Send only if at least one of the source fields is filled in
            if ((!source.equals(""))||(!rssUrl.equals(""))||(!whySource.equals("")))
                shareByMail(source, rssUrl, whySource);
            else
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.enterSourceEmpty), Toast.LENGTH_SHORT).show();

        }
    };

    // Used after getting desired mail client and adding mail content
    public void shareByMail(String source, String rssUrl, String whySource) {

        // The body is three labelled lines separated by blank lines. For example, an empty RSS
        // field gives "<suggest label>: site\n\n<rss label>: \n\n<why label>: reason".
        Resources mResources = getActivity().getResources();
        String title = mResources.getString(R.string.app_name);
        String link = mResources.getString(R.string.suggest_a_source)+": "+source+"\n\n"+
                mResources.getString(R.string.rss_url)+": "+rssUrl+"\n\n"+
                mResources.getString(R.string.why_this_source)+": "+whySource;


        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SENDTO);

        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        sharingIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
        sharingIntent.setData(Uri.parse(MAIL_TO));

        // Started for a result with SUGGEST_SOURCE_INTENT, so the return lands in
        // onActivityResult, which clears the fields only if the fragment was stopped in between.
        startActivityForResult(Intent.createChooser(sharingIntent, getActivity().getString(R.string.suggest_a_source)), Constants.SUGGEST_SOURCE_INTENT);
        AnalyticsManager.log("User will send mail for source");
        // Keeps the soft keyboard hidden when the window regains focus after the chooser or mail
        // app.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * While any tooltip is showing, a tap on any info icon only dismisses it; the next tap opens
     * the tooltip for the icon tapped.
     */
    private View.OnClickListener tooltipListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if (popup.isShowing())
                popup.dismiss();
            else
                showPopupWindow((ImageView) view, (String) view.getTag());
        }
    };

    // show popup window method
    @SuppressWarnings("deprecation")
    protected void showPopupWindow(ImageView icon, String tooltipText) {

        // The icon position is taken in window coordinates and shifted up by 62 for the
        // skip-to-site icon and by 34 for the others. For example, an icon at window y 400 gives
        // 338 or 366 before the y offset below is added.
        int[] viewLocation = new int[2];
        icon.getLocationInWindow(viewLocation);

        Point imageViewPoint = new Point();
        if (icon.getId() == R.id.ImgPopupSkipToSite) {
            imageViewPoint.x = viewLocation[0];
            imageViewPoint.y = viewLocation[1] - 62;
        } else {
            imageViewPoint.x = viewLocation[0];
            imageViewPoint.y = viewLocation[1] - 34;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.tooltip_layout, null);
        TextView txtTooltip = (TextView) layout.findViewById(R.id.txtTooltip);
        txtTooltip.setText(tooltipText);

        // Tapping the tooltip text closes it as well.
        txtTooltip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (popup.isShowing())
                    popup.dismiss();
            }

        });

        // Content is replaced on each show, so the shared popup always holds the text of the
        // latest icon tapped.
        popup.setContentView(layout);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);

        int OFFSET_X;
        // The x offset depends on ElnoVikApplication.isHebrewApp(). Both offsets pass through
        // CommonUtilities.getSizeInDp before being added to the icon-based point.
        if (ElnoVikApplication.isHebrewApp()) {
            OFFSET_X = CommonUtilities.getSizeInDp(getActivity(), -1000);

        } else {
            OFFSET_X = CommonUtilities.getSizeInDp(getActivity(), 5);
        }
        int OFFSET_Y = CommonUtilities.getSizeInDp(getActivity(), -80);

        // Clear the default translucent background
        popup.setBackgroundDrawable(new BitmapDrawable());

        // Shown at the icon-derived point plus both offsets, measured from the top of the window.
        popup.showAtLocation(layout, Gravity.TOP, imageViewPoint.x + OFFSET_X, imageViewPoint.y + OFFSET_Y);

    }

    /**
     * Runs for any request code. The three fields are cleared only when isMailClientOpened shows
     * the fragment was stopped while the chooser or mail app was up; after a mere pause, the text
     * stays for another try.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (isMailClientOpened) {
            edtRssUrl.setText("");
            edtSourceUrl.setText("");
            edtWhySource.setText("");
        }
    }

    /**
     * Reset on every pause; only a following onStop sets it back to true, so the flag records
     * whether the last pause went as far as a stop.
     */
    @Override
    public void onPause() {
        isMailClientOpened = false;
        super.onPause();
    }

    /**
     * Reached when the screen is fully hidden, for example behind a mail app launched from the
     * chooser.
     */
    @Override
    public void onStop() {
        isMailClientOpened = true;
        super.onStop();
    }

    /**
     * Dismisses the shared tooltip together with the view, so it does not stay on screen after the
     * icons it points at are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (popup.isShowing())
            popup.dismiss();
    }
}
