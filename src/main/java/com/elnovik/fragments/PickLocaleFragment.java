/*
 * Offers a first-run choice between the device's default language and English, shown as radio
 * buttons built from the application's source locale list. onCreateView wires the views and
 * registers this fragment as the group's change listener. It then fills the group through
 * addLocales, which also sets primaryLocale (English entry's native name) and secondaryLocale
 * (device-language entry's native name) for the subtitle and revert texts. onCheckedChanged bolds
 * the chosen button and rewrites the revert text. The done button applies the checked locale
 * through LocaleManager, logs an analytics event and leaves through the activity's back handling.
 */
package com.elnovik.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;

import java.util.List;
import java.util.Locale;

public class PickLocaleFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mRevertText;
    private RadioGroup mRadioGroup;
    private TextView mAllDone;
    private String primaryLocale;
    private String secondaryLocale;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pick_locale, container, false);
        mTitle = (TextView) view.findViewById(R.id.locale_pick_title);
        mRadioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        mAllDone = (TextView) view.findViewById(R.id.all_done);
        mSubtitle = (TextView) view.findViewById(R.id.locale_pick_subtitle);
        mRevertText = (TextView) view.findViewById(R.id.revert_text);
        mAllDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the checked button's tag at click time, so whatever is checked then is
                // applied; with nothing checked the current locale is simply reapplied.
                LocaleManager.getInstance().setLocale(getSelectedSourceLocale().getLang(), getActivity());
                // The "choose default" value is true only when the checked entry's native name
                // equals primaryLocale, that is, when the English entry was kept.
                AnalyticsManager.log("Analytics started",
                        EventParameter.from("default ", primaryLocale),
                        EventParameter.from("secondary", secondaryLocale),
                        EventParameter.from("choose default", primaryLocale.equals(getSelectedSourceLocale().getNativeLang())),
                        EventParameter.from("chosen lang", LocaleManager.getInstance().getCurrentLocale().getNativeLang())
                );
                getActivity().onBackPressed();
            }
        });

        // Registered before addLocales so that checking the English button there already runs
        // onCheckedChanged and makes it bold.
        mRadioGroup.setOnCheckedChangeListener(this);
        String appName = getString(R.string.app_name);
        mTitle.setText(getString(R.string.tnx_for_downloading, appName));
        // Must run before the two texts below, because it is what fills secondaryLocale and
        // primaryLocale.
        addLocales();
        mSubtitle.setText(getString(R.string.locale_new_edition, secondaryLocale));
        mRevertText.setText(getString(R.string.locale_revert, secondaryLocale, primaryLocale));

        return view;
    }

    private void addLocales() {
        String currentLocale = Locale.getDefault().getLanguage();
        List<SourceLocale> locales = ElnoVikApplication.getinstance().getSourceLocales();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (SourceLocale current : locales) {
            // only add the current locale and english
            if (currentLocale.equals(current.getLang()) || current.getLang().equals(Locale.ENGLISH.getLanguage())) {

                // Example: with device language "de" the German entry sets secondaryLocale and the
                // English entry sets primaryLocale; when the device language is English, only the
                // first branch runs for that entry.
                if (currentLocale.equals(current.getLang())) {
                    secondaryLocale = current.getNativeLang();
                } else primaryLocale = current.getNativeLang();

                RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.pick_locale_radiobutton, mRadioGroup, false);
                radioButton.setText(current.getNativeLang());
                mRadioGroup.addView(radioButton);
                radioButton.setTag(current);
                // Comes after addView and setTag: the group reports the change only once the
                // button is its child, and onCheckedChanged then reads this tag as a SourceLocale.
                if (current.getLang().equals(Locale.ENGLISH.getLanguage()))
                    radioButton.setChecked(true);
            }
        }

    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Resets every button to unchecked and normal weight, so only the one checked below ends
        // up bold.
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton child = (RadioButton) group.getChildAt(i);
            child.setChecked(false);
            child.setTypeface(Typeface.DEFAULT);

        }
        if (checkedId != -1) {
            RadioButton checked = (RadioButton) group.findViewById(checkedId);
            checked.setChecked(true);
            checked.setTypeface(Typeface.DEFAULT_BOLD);
            SourceLocale sl = (SourceLocale) checked.getTag();
            // Picks the other language for the revert text; with the English entry (primaryLocale)
            // chosen, secondaryLocale is passed first.
            String secondary = sl.getNativeLang().equals(primaryLocale) ? secondaryLocale : primaryLocale;
            mRevertText.setText(getString(R.string.locale_revert, secondary, primaryLocale));
        }

    }

    /**
     * Scans the group in child order and returns the tag of the first checked button.
     */
    private SourceLocale getSelectedSourceLocale() {
        for (int i = 0; i < mRadioGroup.getChildCount(); i++) {
            RadioButton child = (RadioButton) mRadioGroup.getChildAt(i);
            if (child.isChecked()) {
                return (SourceLocale) child.getTag();
            }
        }
        // return current locale by default
        return LocaleManager.getInstance().getCurrentLocale();

    }

}
