/*
 * Builds the PDF options screen from a preference resource and keeps two options consistent: the
 * maximum number of legs and delta neutral. Choosing one leg unchecks delta neutral and saves it
 * as off. Checking delta neutral while one leg is selected saves two legs instead. The legs list
 * takes its labels and values from PdfLegsOption, whose static registry fixes the option order,
 * and initLegsPreference shows the saved value or falls back to two. The navigation menu is
 * offered only outside debug builds.
 */
package atws.activity.pdf;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;

import app.control.Control;

import app.core.AppLog;
import app.core.IntListUtils;

import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.shared.activity.base.NavMenuAware;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdfSettingsActivity extends PdfConfigActivity implements NavMenuAware {
    @Override
    public boolean allowNavMenu() {
        return !Control.isDebugBuild();
    }

    @Override
    protected void setupHelper(Bundle savedInstanceState) {
        super.setupHelper(savedInstanceState);
        // Each option is read through its getter and written back through its setter before the
        // preferences are inflated.
        ApplicationSettings.instance.setPdfDeltaNeutral(ApplicationSettings.instance.isPdfDeltaNeutral());
        ApplicationSettings.instance.setPdfIncludeStockLeg(ApplicationSettings.instance.isPdfIncludeStockLeg());
        ApplicationSettings.instance.setPdfMaxLegs(ApplicationSettings.instance.getPdfMaxLegs());

        addPreferencesFromResource(R.xml.pdf_options);
        // The keys must match those in the pdf_options resource, since findPreference returns null
        // otherwise.
        ListPreference maxLegs = (ListPreference) findPreference("PDF_MAX_LEGS");
        bindMaxLegsPref(maxLegs);

        CheckBoxPreference deltaNeutral = (CheckBoxPreference) findPreference("PDF_DELTA_NEUTRAL");
        bindDeltaNeutralPref(deltaNeutral);
    }

    @Override
    protected void setContentLayout() {
        setContentView(ActivityHelper.createContentView(this, R.layout.configuration_pdf, Control.isDebugBuild(), new View[0]));
    }

    private void bindDeltaNeutralPref(CheckBoxPreference deltaNeutralPref) {
        deltaNeutralPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AppLog.info("deltaNeutral Pref changed. new value=" + newValue);
                boolean val = (Boolean) newValue;
                // Only turning the option on needs a check; turning it off is always accepted.
                if (val) {
                    // check maxLegs
                    ListPreference maxLegsPref = (ListPreference) findPreference("PDF_MAX_LEGS");
                    String maxLegsVal = maxLegsPref.getValue();
                    // Index 0 is the first registered option, value "1". For example, a selected
                    // "1" is saved as "2" and the list is redrawn with the two-legs label.
                    if (IntListUtils.indexOf(PdfLegsOption.getValues(), maxLegsVal) == 0) {
                        AppLog.info(" pdfMaxLegs='1 leg' was selected - reset to 2");
                        ApplicationSettings.instance.setPdfMaxLegs("2");
                        initLegsPreference(maxLegsPref);
                    }
                }
                // Returning true lets the checkbox keep the new value.
                return true;
            }
        });
    }

    public void bindMaxLegsPref(final ListPreference pdfMaxLegs) {
        pdfMaxLegs.setEntries(PdfLegsOption.getLabels());
        pdfMaxLegs.setEntryValues(PdfLegsOption.getValues());
        // Syncs the shown selection with the stored setting before any change can happen.
        initLegsPreference(pdfMaxLegs);

        pdfMaxLegs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String s = (String) newValue;
                AppLog.info("pdfMaxLegs pref selected " + s);
                ApplicationSettings.instance.setPdfMaxLegs(s);
                // The setting is saved before the list is redrawn so that initLegsPreference reads
                // the new value.
                initLegsPreference(pdfMaxLegs);
                // Selecting one leg forces delta neutral off both on screen and in settings,
                // mirroring the delta-neutral listener.
                if (AppLog.areStringsEqual(s, "1")) {
                    AppLog.info(" one leg selected, uncheck deltaNeutralPref");
                    CheckBoxPreference did = (CheckBoxPreference) findPreference("PDF_DELTA_NEUTRAL");
                    did.setChecked(false);
                    ApplicationSettings.instance.setPdfDeltaNeutral(false);
                }
                return true;
            }
        });
    }

    protected static void initLegsPreference(ListPreference pdfMaxLegs) {
        String[] labels = PdfLegsOption.getLabels();
        String[] values = PdfLegsOption.getValues();
        String savedOptionVal = ApplicationSettings.instance.getPdfMaxLegs();
        // Values and labels come from the same list in the same order, so one index serves both.
        int selOptionIdx = IntListUtils.indexOf(values, savedOptionVal);

        // An unknown or missing saved value, such as "5", gives a negative index and falls back to
        // the index of "2", which is 1; the summary then shows the two-legs label.
        if (selOptionIdx < 0) {
            selOptionIdx = IntListUtils.indexOf(values, "2");
        }
        pdfMaxLegs.setValueIndex(selOptionIdx);
        pdfMaxLegs.setSummary(labels[selOptionIdx]);
    }

    public static class PdfLegsOption {
        /**
         * Both collections are declared above the static block, so they exist before register
         * runs; legsList keeps registration order.
         */
        private static final Map<String, PdfLegsOption> legsByValue = new HashMap<String, PdfLegsOption>();
        private static final List<PdfLegsOption> legsList = new ArrayList<PdfLegsOption>();

        private String value, label;

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }

        public PdfLegsOption(String value, int labelId) {
            this.value = value;
            // A label id of -1 uses the value itself as the label.
            if (labelId == -1) {
                label = value;
            } else {
                label = AppResources.getString(labelId);
            }
        }

        private static void register(String value, int labelId) {
            PdfLegsOption ts = new PdfLegsOption(value, labelId);
            legsByValue.put(value, ts);
            legsList.add(ts);
        }

        public static String[] getLabels() {
            // Builds a new array on each call in registration order, so entry i matches entry i of
            // getValues.
            String[] rv = new String[legsList.size()];
            for (int i = 0; i < rv.length; i++) {
                rv[i] = legsList.get(i).getLabel();
            }
            return rv;
        }

        public static String[] getValues() {
            String[] rv = new String[legsList.size()];
            for (int i = 0; i < rv.length; i++) {
                rv[i] = legsList.get(i).getValue();
            }
            return rv;
        }

        static {
            // Registration order sets the list order: "1" is index 0 and "2" is index 1, which the
            // listeners and initLegsPreference rely on.
            register("1", R.string.ONE_LEG);
            register("2", R.string.TWO_LEGS);
            register("3", R.string.THREE_LEGS);
            register("4", R.string.FOUR_LEGS);
        }
    }
}
