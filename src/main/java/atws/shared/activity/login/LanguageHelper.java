/*
 * Keeps the app's UI language in step with a fixed list of supported locales and stores the user's
 * choice in ApplicationSettings as a language_country code, or "*" for the system language.
 * initLocale must run before isChineseOrJapanese or getCurrentLanguage, because it records
 * systemLocale and decides whether overrideLocale is set. A locale is applied by changing the JVM
 * default locale and the context's Resources configuration, and applyOverrideLocale and
 * applyLocaleForNougat repeat that for other contexts. The preference screens and LanguageDialog
 * show the same list, in which index 0 means system default, and picking from the dialog only
 * saves the code and asks for a restart.
 */
package atws.shared.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.ListPreference;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import app.core.AppLog;
import app.core.IntListUtils;

import atws.shared.localization.AppResources;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.persistent.ApplicationSettings;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LanguageHelper {

    /**
     * Null means the system locale is in use. initLocale sets it to English when language choice
     * is disabled, or to a listed locale when the configured code differs from the system one.
     */
    public static Locale overrideLocale;

    /**
     * The JVM default locale as read at the start of initLocale, before any override is applied.
     */
    private static Locale systemLocale;

    /**
     * Kept in its own field so initLocale can force English when language selection is turned off.
     */
    private static final LanguageItem englishItem = new LanguageItem(Locale.ENGLISH);

    /**
     * The order is shared by the preference entries, the dialog choices and the stored-code
     * lookups, so a list position means the same language everywhere. Index 0 is both the fallback
     * for an unknown stored code and the entry that initLocale skips.
     */
    private static final List<LanguageItem> languageItems = Arrays.asList(
            new LanguageItem(), // This is special case to use system default for user preference
            englishItem,
            new LanguageItem(Locale.GERMAN),
            new LanguageItem("es") /* spanish */,
            new LanguageItem(Locale.FRENCH),
            new LanguageItem(Locale.ITALIAN),
            new LanguageItem("ru"), // russian
            new LanguageItem("nl"), // dutch
            new LanguageItem("tr"), // turkish
            new LanguageItem(Locale.SIMPLIFIED_CHINESE),
            new LanguageItem(Locale.TRADITIONAL_CHINESE),
            new LanguageItem(Locale.JAPANESE)
    );

    /**
     * Pairs a Locale with the code written to settings and the label shown in lists. A null locale
     * stands for the system default.
     */
    private static class LanguageItem {

        private final String language;

        private final String country;

        private final String displayName;

        private final Locale locale;

        public Locale getLocale() {
            return locale;
        }

        public String getDisplayName() {
            return displayName;
        }

        public LanguageItem() {
            this((Locale) null);
        }

        public LanguageItem(String language) {
            this(new Locale(language));
        }

        /**
         * For a real locale the label is the locale's name in its own language, with its first
         * letter upper-cased. For example, new Locale("es") gives "español", which becomes
         * "Español".
         */
        public LanguageItem(Locale locale) {
            this.locale = locale;
            if (locale == null) { // system language
                language = "*";
                displayName = "System default";
                country = null;
            } else {
                language = locale.getLanguage();
                country = locale.getCountry();
                String s = locale.getDisplayName(locale);
                displayName = Character.toUpperCase(s.charAt(0)) + s.substring(1);
            }
        }

        public String getLanguageAndCountry() {
            return buildLanguageAndCountry(language, country);
        }

        /**
         * Joins the parts with an underscore only when a country is present. For example,
         * ("zh","CN") gives "zh_CN" and ("fr","") gives "fr".
         */
        public static String buildLanguageAndCountry(String language, String country) {
            return language + (!AppLog.isEmpty(country) ? "_" + country : "");
        }

        @Override
        public String toString() {
            return "LanguageItem[language=" + language + ", country=" + country + ", displayName=" + displayName + "]";
        }
    }

    /**
     * Sets up ListPreference with supported languages data.
     */
    @SuppressWarnings("deprecation")
    public static String setupLanguagePreference(ListPreference listPreference) {
        // The entries and values come from the same list, so they share indices. If the stored
        // code is not in the list, the index falls back to 0, the system default. The summary
        // shown is the chosen label, and it is also returned to the caller.
        String[] entries = getDisplayNames();
        listPreference.setEntries(entries);
        String[] entryValues = getLanguageCodes();
        listPreference.setEntryValues(entryValues);
        int idx = IntListUtils.indexOf(entryValues, ApplicationSettings.instance.getLanguage());
        if (idx < 0) {
            idx = 0;
        }
        listPreference.setValueIndex(idx);
        String summaryText = entries[idx];
        listPreference.setSummary(summaryText);
        return summaryText;
    }

    /**
     * Sets up ListPreference with supported languages data.
     */
    public static String setupLanguagePreference(android.support.v7.preference.ListPreference listPreference) {
        // Does the same as the framework overload, but for the support-library ListPreference.
        String[] entries = getDisplayNames();
        listPreference.setEntries(entries);
        String[] entryValues = getLanguageCodes();
        listPreference.setEntryValues(entryValues);
        int idx = IntListUtils.indexOf(entryValues, ApplicationSettings.instance.getLanguage());
        if (idx < 0) {
            idx = 0; // system default
        }
        listPreference.setValueIndex(idx);
        String summaryText = entries[idx];
        listPreference.setSummary(summaryText);
        return summaryText;
    }

    /**
     * Saves the item's code before switching the locale. It returns the locale so the caller can
     * record it as overrideLocale.
     */
    private static Locale applyLanguageItem(Context ctx, LanguageItem item) {
        String languageAndCountry = item.getLanguageAndCountry();
        ApplicationSettings.instance.setLanguage(languageAndCountry);
        final Locale locale = item.getLocale();
        setLocale(ctx, locale);
        return locale;
    }

    public static LanguageDialog createLanguageDialog(final Activity ctx) {
        final LanguageDialog dialog = new LanguageDialog(ctx);
        dialog.showDialog();
        return dialog;
    }

    /**
     * Does nothing when there is no override, so the context keeps its own configuration.
     */
    public static void applyOverrideLocale(Context ctx) {
        Locale locale = overrideLocale;
        if (locale != null) {
            LanguageHelper.setLocale(ctx, locale);
        }
    }

    /**
     * From API 24 (N) on, the override is applied to both the application context and the given
     * context. On older versions this call does nothing.
     */
    public static void applyLocaleForNougat(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LanguageHelper.applyOverrideLocale(ctx.getApplicationContext());
            LanguageHelper.applyOverrideLocale(ctx);
        }
    }

    /**
     * Compares only the language, so simplified and traditional Chinese both match, since each has
     * language "zh". It needs initLocale to have set systemLocale first.
     */
    public static boolean isChineseOrJapanese() {
        Locale locale = overrideLocale != null ? overrideLocale : systemLocale;
        final String language = locale.getLanguage();
        return AppLog.areEqual(Locale.SIMPLIFIED_CHINESE.getLanguage(), language) || AppLog.areEqual(Locale.JAPANESE.getLanguage(), language);
    }

    /**
     * A failure in setDefault is logged and skipped, so the Resources configuration is still
     * updated. The Configuration object from getConfiguration is changed in place and then passed
     * to updateConfiguration.
     */
    private static void setLocale(Context ctx, Locale locale) {
        try {
            Locale.setDefault(locale);
        } catch (Exception e) {
            Log.e("aTws", "Locale.setDefault(" + locale + ") error: " + e, e);
        }
        final Resources resources = ctx.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, null);
    }

    /**
     * Returns labels in the same order as getLanguageCodes, so the two arrays line up by index.
     */
    protected static String[] getDisplayNames() {
        String[] displayNames = new String[languageItems.size()];
        for (int i = 0; i < displayNames.length; i++) {
            displayNames[i] = languageItems.get(i).getDisplayName();
        }
        return displayNames;
    }

    protected static String[] getLanguageCodes() {
        String[] languageCodes = new String[languageItems.size()];
        for (int i = 0; i < languageCodes.length; i++) {
            languageCodes[i] = languageItems.get(i).getLanguageAndCountry();
        }
        return languageCodes;
    }

    /**
     * Checks run in this order: disabled, empty, "*", then a comparison with the system code. For
     * example, if the system is de_DE and the configured code is "fr", the codes differ, the loop
     * finds the French item, and French is applied and becomes the override. If the configured
     * code is "de", it also differs from "de_DE", so German is applied. An unlisted code such as
     * "pt" matches nothing, so the system locale stays.
     */
    public static void initLocale(Context ctx) {
        systemLocale = Locale.getDefault();
        overrideLocale = null;
        String systemLanguageAndCountry = LanguageItem.buildLanguageAndCountry(systemLocale.getLanguage(), systemLocale.getCountry());
        final boolean languageEnabled = ApplicationSettings.instance.isLanguageEnabled();
        String configuredLanguage = ApplicationSettings.instance.getLanguage();
        Log.d("aTws", "system Locale: " + systemLocale + ", system language=" + systemLanguageAndCountry + ", languageEnabled: " + languageEnabled + ", config language: " + configuredLanguage);
        // When language selection is disabled, the stored setting is overwritten with "en" and
        // English becomes the override, whatever was configured.
        if (!languageEnabled) {
            final Locale locale = applyLanguageItem(ctx, englishItem);
            overrideLocale = locale;
            Log.d("aTws", " lang disabled - used EN language");
            return;
        }
        // An empty setting is replaced with "*", and the system locale is kept.
        if (AppLog.isEmpty(configuredLanguage)) {
            ApplicationSettings.instance.setLanguage("*");
            return;
        }
        if (AppLog.areEqual(configuredLanguage, "*")) {
            Log.d("aTws", "configured to use system language");
            return;
        }
        if (!AppLog.areEqual(systemLanguageAndCountry, configuredLanguage)) {
            Log.d("aTws", "configured language (" + configuredLanguage + ") differs to system language (" + systemLanguageAndCountry + ")");
            for (int i = 1, /*we don't interesting in System default preference*/numberOfLanguageItems = languageItems.size(); i < numberOfLanguageItems; i++) {
                LanguageItem next = languageItems.get(i);
                if (AppLog.areEqual(next.getLanguageAndCountry(), configuredLanguage)) {
                    Log.d("aTws", " got supported language, setting language " + next + " ...");
                    final Locale locale = applyLanguageItem(ctx, next);
                    overrideLocale = locale;
                    break;
                }
            }
        } else {
            Log.d("aTws", "configured language equals to system language");
        }
    }

    /**
     * Returns only the language, except for Chinese, which adds the country. For example,
     * SIMPLIFIED_CHINESE gives "zh_CN", TRADITIONAL_CHINESE gives "zh_TW" and English gives "en".
     */
    public static String getCurrentLanguage() {
        final Locale locale = overrideLocale != null ? overrideLocale : systemLocale;
        final String lang = locale.getLanguage();
        if (AppLog.areEqual(Locale.SIMPLIFIED_CHINESE.getLanguage(), lang)) {
            return lang + "_" + locale.getCountry();
        }
        return lang;
    }

    /**
     * Builds the restart prompt, and subclasses decide what OK does. showDialog must run before
     * dismissDialog, because dismissDialog uses the AlertDialog that showDialog kept.
     */
    public abstract static class RestartDialog extends AlertDialog.Builder {

        private AlertDialog dialog;

        public RestartDialog(final Context ctx, final String name) {
            super(ctx);
            setTitle(StringIds.NEW_LANGUAGE);
            setMessage(AppResources.getFormattedString(StringIds.NEW_LANGUAGE_NEED_RESTART, new Object[]{name}));
            setPositiveButton(StringIds.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onRestart();
                }
            });
        }

        public void dismissDialog() {
            dialog.dismiss();
        }

        public abstract void onRestart();

        public Dialog showDialog() {
            dialog = show();
            return dialog;
        }
    }

    /**
     * Shows a single-choice list with the stored code's row checked, or row 0 if that code is not
     * listed. Tapping a row saves that code at once and opens a RestartDialog, whose OK closes
     * both dialogs.
     */
    public static class LanguageDialog extends AlertDialog.Builder {

        private AlertDialog dialog;

        private RestartDialog restartDialog;

        public LanguageDialog(final Context ctx) {
            super(ctx);
            setTitle(StringIds.LANGUAGE);
            final String currentLanguage = ApplicationSettings.instance.getLanguage();
            int currentIndex = IntListUtils.indexOf(getLanguageCodes(), currentLanguage);
            if (currentIndex < 0) {
                currentIndex = 0;
            }
            setSingleChoiceItems(getDisplayNames(),
                    currentIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectItem(ctx, which);
                        }
                    }
            );
            setNegativeButton(StringIds.CANCEL, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

        }

        /**
         * Closes the list dialog first, then any restart dialog. It clears the reference so a
         * second call skips the restart dialog.
         */
        public void dismissDialogs() {
            dialog.dismiss();
            if (restartDialog != null) {
                restartDialog.dismissDialog();
                restartDialog = null;
            }
        }

        public void showDialog() {
            dialog = show();
        }

        private void selectItem(Context ctx, int i) {
            final LanguageItem item = languageItems.get(i);
            selectLanguage(ctx, item.getLanguageAndCountry(), item.getDisplayName());
        }

        /**
         * Only the stored setting changes here. The current locale is not switched.
         */
        public void selectLanguage(final Context ctx, String languageAndCountry, String name) {
            AppLog.logWithFlag("User selected: languageAndCountry = " + languageAndCountry + ", name=" + name, true);
            ApplicationSettings.instance.setLanguage(languageAndCountry);

            restartDialog = new RestartDialog(ctx, name) {
                @Override
                public void onRestart() {
                    dismissDialog();
                    dismissDialogs();
                }
            };
            restartDialog.showDialog();
        }
    }
}
