/*
 * Static lookup of dialog keys whose suppression must also be saved in the user persistent store;
 * SuppressibleDialog2.markSuppressed calls find to decide this. Each entry pairs a key with a
 * localized label and, for the order warnings, a confirmation text, which the insured-deposit
 * entries lack. The map is filled once in the static initializer and is not changed afterwards.
 */
package atws.shared.dialogs;

import atws.shared.localization.AppResources;

import app.core.AppLog;

import bulletins.SessionParams;

import java.util.HashMap;
import java.util.Map;

public class DialogRegistry {
    private static final Map<String, RegistryEntry> entries = new HashMap<>();

    /**
     * Gets its key and label from alerts.FilterOption and adds only the confirmation text.
     */
    public static class RegistryEntry extends alerts.FilterOption {
        /**
         * Null for entries that have no confirmation step.
         */
        private final String confirmText;

        public String getConfirmText() {
            return confirmText;
        }

        public RegistryEntry(String key, String label, String confirmText) {
            super(key, label);
            this.confirmText = confirmText;
        }
    }

    static {
        RegistryEntry e = new RegistryEntry("o10151", AppResources.getString(AppResources.StringIds.GUARD_RAILS_MKT_WARNING_O10151), AppResources.getString(AppResources.StringIds.MARKET_ORDER_CONFIRMATION));
        entries.put(e.getKey(), e);
        e = new RegistryEntry("o10152", AppResources.getString(AppResources.StringIds.GUARD_RAILS_STP_WARNING_O10152), AppResources.getString(AppResources.StringIds.STOP_VARIANT_ORDER_CONFIRMATION));
        entries.put(e.getKey(), e);
        e = new RegistryEntry("o10153", AppResources.getString(AppResources.StringIds.GUARD_RAILS_PRICE_CAP_WARNING_O10153, "${companyName}"), AppResources.getString(AppResources.StringIds.CONFIRM_MANDATORY_CAP_PRICE));
        entries.put(e.getKey(), e);

        // The insured-deposit messages carry a label but no confirmation text.
        e = new RegistryEntry("a10160", AppResources.getString(AppResources.StringIds.INSURED_DEPOSIT_BALANCES_MOBILE_POPUP), null);
        entries.put(e.getKey(), e);
        e = new RegistryEntry("a10161", AppResources.getString(AppResources.StringIds.INSURED_DEPOSIT_BALANCES_FDIC_MOBILE_POPUP), null);
        entries.put(e.getKey(), e);
        e = new RegistryEntry("a10162", AppResources.getString(AppResources.StringIds.INSURED_DEPOSIT_BALANCES_MOBILE_ACCOUNT_MSG), null);
        entries.put(e.getKey(), e);
        e = new RegistryEntry("a10163", AppResources.getString(AppResources.StringIds.INSURED_DEPOSIT_BALANCES_FDIC_MOBILE_ACCOUNT_MSG), null);
        entries.put(e.getKey(), e);

    }

    public static RegistryEntry find(String id) {
        // Returns null whenever SessionParams.includeLocale is set or the id is empty. Otherwise
        // it is a plain map lookup: "o10151" yields the market-order entry, and an unlisted id
        // yields null.
        return !SessionParams.includeLocale && !AppLog.isEmpty(id) ? entries.get(id) : null;
    }
}
