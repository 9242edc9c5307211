/*
 * Builds five settings sections, groups them into three ViewPager tabs, and moves their values
 * between the views and the user's persistent store. Sections built with checkable set to true
 * (time period and trading class) are stored per underlying, keyed by conidex. The other sections
 * go to shared chain data, and their editable rows also go to a custom-values map. setup must run
 * first because it creates the tabs and sections that every other method iterates. loadFromStorage
 * and saveToStorage then mirror each other, while saveState and the one-shot layout listener carry
 * scroll position and the focused custom field across recreation.
 */
package atws.activity.combo.chainsettings;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.core.AppLog;

import atws.app.R;
import atws.app.TwsApp;
import atws.shared.localization.AppResources;
import atws.shared.persistent.OptionChainFilter;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.ScrollPositionHelper;

import java.util.Map;

public class ChainSettingsLogic {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ChainSettingsTab[] tabs;
    /**
     * The same section objects the tabs hold, kept flat so storage and validation can loop over
     * every section regardless of tab.
     */
    private ChainSettingsSection[] sections;
    private String defaultSection;
    private Activity activity;
    private ViewGroup rootView;
    private String conidex;
    /**
     * Key of the section whose custom editor had focus before recreation, or null when there is no
     * saved bundle.
     */
    private String savedFocusSection;
    /**
     * Filled by saveState and written to the bundle under sectionWithFocusKey.
     */
    private String focusedSection;
    private String sectionWithFocusKey = "section_with_focus";

    public ChainSettingsLogic(Activity activity, ViewGroup rootView, String conidex, String defaultSection, Bundle savedState) {
        this.activity = activity;
        this.rootView = rootView;
        this.conidex = conidex;
        this.defaultSection = defaultSection;
        this.savedFocusSection = savedState != null ? savedState.getString(sectionWithFocusKey) : null;
    }

    public void setup(final Bundle savedState) {
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabs = createTabs();
        // A limit equal to the tab count keeps every page instantiated, so no tab's views are torn
        // down while the user switches tabs.
        viewPager.setOffscreenPageLimit(tabs.length);
        viewPager.setAdapter(new ChainSettingsPagerAdapter(activity, tabs));
        tabLayout.setupWithViewPager(viewPager);
        // Only a fresh start jumps to the default tab; after recreation the pager's own restored
        // state picks the page.
        if (savedState == null) {
            selectDefaultTab();
        }

        // Fires once at the first layout, when the tab views exist, and then removes itself. On a
        // fresh start it scrolls to the selected row. After recreation it restores the saved
        // viewport and puts focus back into the custom editor of the saved section.
        viewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ChainSettingsTab currentTab = currentTab();
                if (savedState == null) {
                    currentTab.scrollToSelectedRow();
                } else {

                    ViewGroup contentView = currentTab().getContentView();
                    if (contentView != null) {
                        new ScrollPositionHelper(contentView).restoreViewport(savedState);
                        if (AppLog.isNotEmpty(savedFocusSection)) {
                            // Searches all sections, not only those of the current tab, for the
                            // saved key.
                            for (ChainSettingsSection section : sections) {
                                if (AppLog.isSame(section.getKey(), savedFocusSection)) {
                                    ChainSettingsRow editableRow = section.getEditableRow();
                                    if (editableRow != null) {
                                        editableRow.getEditText().requestFocus();
                                    }
                                }
                            }
                        }
                    } else {
                        AppLog.logAlert("ChainSettingsLogic. Attempted to restore viewport before the UI was initialized!");
                    }
                }
                viewPager.removeOnLayoutChangeListener(this);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Captured when the listener is created, after selectDefaultTab, so it matches the
            // page already shown.
            private int previousPosition = viewPager.getCurrentItem();

            @Override
            public void onPageSelected(int position) {
                // Calls onHide on the page that has just been left.
                tabs[previousPosition].onHide();
                // Example: swiping from tab 0 to tab 2 hides tabs[0] and then remembers 2 for the
                // next change.
                previousPosition = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Builds the sections and places them in tabs; the strikes and time period tabs lay two
     * sections into a dedicated layout by view id, while the trading class tab gets no ids, so its
     * rows go straight into the page view without a title.
     */
    private ChainSettingsTab[] createTabs() {
        final ChainSettingsSection strikes = new ChainSettingsSection(activity, "STRIKES", false, R.string.STRIKES, R.id.strikes,
                new ChainSettingsRow[]{
                        new ChainSettingsRow(OptionChainFilter.STRIKES_4),
                        new ChainSettingsRow(OptionChainFilter.STRIKES_8),
                        new ChainSettingsRow(OptionChainFilter.STRIKES_12),
                        new ChainSettingsRow(OptionChainFilter.STRIKES_20),
                        new ChainSettingsRow(OptionChainFilter.STRIKES_ALL),
                        new ChainSettingsRow("Custom", AppResources.getString(R.string.CUSTOM), true, InputType.TYPE_CLASS_NUMBER, new ChainSettingsRow.ValueValidator() {
                            @Override
                            public boolean validate(String value) {
                                try {
                                    // Accepts only positive integers: "12" passes, "0", "-3" and
                                    // "abc" fail, and a value too large for int throws
                                    // NumberFormatException and so also fails.
                                    return Integer.valueOf(Integer.parseInt(value)) > 0;
                                } catch (NumberFormatException e) {
                                    return false;
                                }
                            }
                        }, false)
                });

        final ChainSettingsSection standardDeviations = new ChainSettingsSection(activity, "STANDARD_DEVIATION", false, R.string.STANDARD_DEVIATIONS, R.id.standard_deviations,
                new ChainSettingsRow[]{
                        new ChainSettingsRow("1"),
                        new ChainSettingsRow("1.5"),
                        new ChainSettingsRow("2"),
                        new ChainSettingsRow("2.5"),
                        new ChainSettingsRow("Custom", AppResources.getString(R.string.CUSTOM), true, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, new ChainSettingsRow.ValueValidator() {
                            @Override
                            public boolean validate(String value) {
                                try {
                                    // Accepts positive decimals such as "1.5"; "0" and text that
                                    // does not parse fail.
                                    return Double.valueOf(Double.parseDouble(value)) > 0;
                                } catch (NumberFormatException e) {
                                    return false;
                                }
                            }
                        }, false),
                });

        final ChainSettingsSection timePeriod = new ChainSettingsSection(activity, "TIME_PERIOD", true, R.string.TIME_PERIOD, R.id.time_period,
                new ChainSettingsRow[]{
                        new ChainSettingsRow(OptionChainFilter.MONTH_1),
                        new ChainSettingsRow(OptionChainFilter.MONTHS_3),
                        new ChainSettingsRow(OptionChainFilter.MONTHS_6),
                        new ChainSettingsRow(OptionChainFilter.YEAR_1),
                        new ChainSettingsRow(OptionChainFilter.YEARS_2),
                        new ChainSettingsRow(OptionChainFilter.MAX),
                });

        final ChainSettingsSection display = new ChainSettingsSection(activity, "DISPLAY", false, R.string.DISPLAY, R.id.days_to_expiry_display,
                new ChainSettingsRow[]{
                        new ChainSettingsRow(AppResources.getString(R.string.SHOW_DAYS_TO_LTD_UNDER_EXPIRATION), true)
                });

        final ChainSettingsSection tradingClass = new ChainSettingsSection(activity, "TRADING_CLASS", true, new ChainSettingsRow[]{
                new ChainSettingsRow(OptionChainFilter.ALL_CLASSES),
                new ChainSettingsRow(OptionChainFilter.HIDE_WEEKLIES),
        });

        // This order fixes the order in which sections are validated, saved and loaded.
        sections = new ChainSettingsSection[]{strikes, standardDeviations, timePeriod, display, tradingClass};

        return new ChainSettingsTab[]{
                new ChainSettingsTab(R.string.STRIKES, R.layout.chain_settings_strikes_tab, true, strikes, standardDeviations),
                new ChainSettingsTab(R.string.TIME_PERIOD, R.layout.chain_settings_time_period_tab, false, timePeriod, display),
                new ChainSettingsTab(R.string.TRADING_CLASS, false, tradingClass),
        };
    }

    /**
     * Selects the first tab whose containsRow accepts the DEFAULT_SECTION argument; an empty
     * argument or no match leaves the pager on its current page.
     */
    private void selectDefaultTab() {
        if (AppLog.isNotEmpty(defaultSection)) {
            for (int i = 0; i < tabs.length; i++) {
                ChainSettingsTab tab = tabs[i];
                if (tab.containsRow(defaultSection)) {
                    tabLayout.getTabAt(i).select();
                    break;
                }
            }
        }
    }

    /**
     * Saves which section's custom editor has focus, plus the scroll position of the current tab.
     * Only the first section of the current tab whose editable row is selected is checked; its key
     * is recorded only if that row's editor holds focus, otherwise null goes into the bundle.
     */
    public void saveState(Bundle outState) {
        ChainSettingsTab currentTab = currentTab();
        ViewGroup contentView = currentTab.getContentView();
        if (AppLog.isEmpty(focusedSection)) {
            for (ChainSettingsSection section : currentTab.getRows()) {
                ChainSettingsRow editableRow = section.getEditableRow();
                if (editableRow != null && editableRow.isSelected()) {
                    if (editableRow.getEditText().hasFocus()) {
                        focusedSection = section.getKey();
                    }
                    break;
                }
            }
        }
        outState.putString(sectionWithFocusKey, focusedSection);
        new ScrollPositionHelper(contentView).saveViewport(outState);
    }

    public void saveToStorage() {
        // Clearing focus first makes a focused custom editor run its focus-loss handler, which
        // stores the typed text as the row's detail before the values below are read.
        rootView.clearFocus();
        PersistentStore store = UserPersistentStorage.getStore();
        if (store != null) {
            Map<String, String> values = store.getChainData();
            Map<String, String> details = store.getChainCustomValues();
            Map<String, String> conidexValues = store.getChainForUnderlying(conidex);

            for (ChainSettingsTab tab : tabs) {
                tab.onHide();
            }

            // A section that is not valid keeps whatever value was stored before. The custom
            // detail of a non-checkable section is still saved, so a custom entry such as strikes
            // "15" survives even while a preset row is selected.
            for (ChainSettingsSection section : sections) {
                String key = section.getKey();
                if (section.isCheckable()) {
                    if (section.isValid()) {
                        conidexValues.put(key, AppLog.orEmpty(section.getSelectedValue()));
                    }
                } else {
                    if (section.isValid()) {
                        values.put(key, AppLog.orEmpty(section.getSelectedValue()));
                    }
                    ChainSettingsRow editableRow = section.getEditableRow();
                    if (editableRow != null) {
                        details.put(key, AppLog.orEmpty(editableRow.getDetail()));
                    }
                }
            }
            store.saveChainData(values);
            store.saveChainCustomValues(details);
            store.saveChainForUnderlying(conidex, conidexValues);
        }
    }

    /**
     * Reverses saveToStorage: checkable sections read the per-conidex map and get no detail, the
     * others read the shared value and the custom detail; applyValues then maps these onto rows.
     */
    public void loadFromStorage() {
        PersistentStore store = UserPersistentStorage.getStore();
        if (store != null) {
            Map<String, String> values = store.getChainData();
            Map<String, String> details = store.getChainCustomValues();
            Map<String, String> conidexValues = store.getChainForUnderlying(conidex);
            for (ChainSettingsSection section : sections) {
                String value;
                String detail = null;
                String key = section.getKey();
                if (section.isCheckable()) {
                    value = conidexValues.get(key);
                } else {
                    value = values.get(key);
                    detail = details.get(key);
                }
                section.applyValues(value, detail);
            }
        }
    }

    public void saveAndExit() {
        // Commits any focused custom editor through its focus-loss handler before validity is
        // checked.
        rootView.clearFocus();

        // Invalid data only produces a warning; the activity still finishes with RESULT_OK, and
        // saveToStorage, run on the following pause, skips the invalid sections.
        if (!allSectionsValid()) {
            Toast.makeText(TwsApp.getInstance().getApplicationContext(), R.string.CHAIN_SETTINGS_INVALID_DATA_ON_EXIT, Toast.LENGTH_LONG).show();
        }
        activity.setResult(Activity.RESULT_OK, null);
        activity.finish();
    }

    private boolean allSectionsValid() {
        for (ChainSettingsSection section : sections) {
            if (!section.isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Relies on tab positions matching the order of the tabs array that was given to the adapter.
     */
    private ChainSettingsTab currentTab() {
        return tabs[tabLayout.getSelectedTabPosition()];
    }
}
