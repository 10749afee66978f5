/*
 * Shows the app's source locales as a radio-button list, checks the one whose language matches the
 * current locale, and applies whichever button is checked when the user leaves the screen.
 * onCreate sets up the toolbar, loads the locale list from the application object, then builds one
 * button per locale. Leaving goes through onBackPressed, which the toolbar Up button also calls.
 * It reads the checked button's tag and passes that locale's language to LocaleManager.
 */
package com.elnovik;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.locale.LocaleManager;
import com.elnovik.locale.SourceLocale;

import java.util.List;

public class ManageLocaleActivity extends AppCompatActivity {

    private RadioGroup mRadioGroup;
    private List<SourceLocale> mLocales;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_locale);

        mRadioGroup = (RadioGroup) findViewById(R.id.radio_group);
        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This must be assigned before addLocales runs, because addLocales iterates over this
        // list.
        mLocales = ElnoVikApplication.getinstance().getSourceLocales();

        addLocales();
    }

    /**
     * Looks the toolbar up once and caches it in mToolbar, making it the action bar as soon as it
     * is found.
     */
    protected Toolbar getToolbar() {
        if (mToolbar == null) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        }
        return mToolbar;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void addLocales() {
        LayoutInflater mLayoutInflater = LayoutInflater.from(this);
        SourceLocale currentSourceLocale = LocaleManager.getInstance().getCurrentLocale();

        for (SourceLocale locale : mLocales) {
            RadioButton radioButton = (RadioButton) mLayoutInflater.inflate(
                    R.layout.pick_locale_radiobutton, mRadioGroup, false);
            radioButton.setText(locale.getNativeLang());
            mRadioGroup.addView(radioButton);
            // The locale object rides on the button as its tag, so getSelectedSourceLocale can
            // recover it without a parallel index list.
            radioButton.setTag(locale);
            // Matching compares language codes, not object identity; if no entry matches, no
            // button starts checked.
            if (locale.getLang().equals(currentSourceLocale.getLang()))
                radioButton.setChecked(true);
        }
    }

    private SourceLocale getSelectedSourceLocale() {
        for (int index = 0; index < mRadioGroup.getChildCount(); index++) {
            RadioButton v = (RadioButton) mRadioGroup.getChildAt(index);
            if (v.isChecked()) {
                return (SourceLocale) v.getTag();
            }
        }

        // If nothing is checked, the current locale is returned, so leaving the screen just
        // re-applies the locale already in use.
        return LocaleManager.getInstance().getCurrentLocale();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed, so the locale is applied as the screen is finishing.
        LocaleManager.getInstance().setLocale(getSelectedSourceLocale().getLang(), this);
    }
}
