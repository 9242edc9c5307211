package atws.shared.activity.base;

import alerts.FilterOption;

/**
 * Screen that collects market data availability notices and shows them in one dialog.
 */
public interface DataAvailabilityListener {
    void showDataAvailabilityDialog(String availability, FilterOption option);

    boolean needMarketDataAvailabilityUpdates();

    /**
     * @param dontWarnNextTime true when the shown notices are accepted and should not be shown again
     */
    void onDataAvailabilitySelected(boolean dontWarnNextTime);

    void clearStorage();

    String getMdDialogMessage();
}
