/*
 * Settings screen that, after base setup, loads pdf_standalone_configuration and wires up the
 * language, suppressed-messages, intro and version entries through a PreferencesHelper. It asks
 * the helper to cancel its login when the screen is destroyed. The navigation menu is offered only
 * outside debug builds.
 */
package atws.activity.pdf;

import android.app.Activity;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import app.control.Control;

import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.shared.activity.base.NavMenuAware;
import atws.shared.activity.config.ConfigCallbacks;
import atws.shared.activity.config.PreferencesHelper;
import atws.shared.persistent.ApplicationSettings;

public class PdfSettingsActivity2 extends PdfConfigActivity implements NavMenuAware, ConfigCallbacks {
    private PreferencesHelper configHelper;

    @Override
    public boolean allowNavMenu() {
        return !Control.isDebugBuild();
    }

    @Override
    protected void setupHelper(Bundle savedInstanceState) {
        super.setupHelper(savedInstanceState);
        configHelper = new PreferencesHelper(this);
        // Preferences must be loaded before the bind calls below look entries up by key.
        addPreferencesFromResource(R.xml.pdf_standalone_configuration);
        bindLanguagePreference();
        configHelper.bindSuppressedMessages();
        bindIntroPreference();
        configHelper.updateVersionSummary();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Relies on setupHelper having already created configHelper.
        configHelper.cancelLogin();
    }

    @Override
    protected void setContentLayout() {
        setContentView(ActivityHelper.createContentView(this, R.layout.configuration_pdf, Control.isDebugBuild()));
    }

    private void bindIntroPreference() {
        Preference p = findPreference("PDF_SHOW_INTRO");
        if (p != null) {
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opening the intro also closes this settings screen; returning true marks the
                    // click as handled.
                    PdfContractActivity.showPdfIntro(PdfSettingsActivity2.this);
                    finish();
                    return true;
                }
            });
        }
    }

    private void bindLanguagePreference() {
        // When languages are disabled, the entry is removed from the screen instead of being
        // bound.
        if (!ApplicationSettings.instance.isLanguageEnabled()) {
            removePreference("LANGUAGE");
        } else {
            ListPreference languagePref = (ListPreference) findPreference("LANGUAGE");
            configHelper.bindLanguagePreference(languagePref, getActivity());
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Both ConfigCallbacks hooks here do nothing on this screen.
     */
    @Override
    public void setTimezoneSummary(String s) {
    }

    @Override
    public void onAcctMgmt() {
    }
}
