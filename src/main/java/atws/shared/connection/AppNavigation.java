package atws.shared.connection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Gives shared code the app-specific activity and screen classes, so it can open screens without
 * depending on the concrete app module.
 */
public interface AppNavigation {
    Intent buildUriIntent(Activity source, Uri data);
    Intent buildSupportIntent(Context context, String scannerId, String displayName, String symbol, String comboType);

    Class<?> getHomeActivityClass();
    void openHome(Context context, boolean withProgress);

    Class<?> getLoginActivityClass();
    Class<? extends Activity> getMainActivityClass();
    Class<? extends Activity> getSettingsActivityClass();
    Class<?> getAlertsActivityClass();
    Class<?> getOrdersActivityClass();
    Class<?> getPortfolioActivityClass();
    Class<?> getTradeActivityClass();

    Class getAlertsScreenClass();
    Class getBondListScreenClass();
    Class getProfileFundamentalsScreenClass();
    Class getProfileOverviewScreenClass();
    Class getProfileReportsScreenClass();
    Class getExerciseOptionScreenClass();
    Class getOptionChainScreenClass();
    Class getPortfolioScreenClass();
    Class getAuxiliaryScreenClass();
    Class getSecondaryScreenClass();
    Class getSupplementaryScreenClass();
    Class getAdditionalScreenClass();
    Class<?> getOrderEntryScreenClass();
    Class<?> getQuotesListScreenClass();
    Class<?> getOrdersListScreenClass();
    Class<?> getPriceLadderScreenClass();
    Class<?> getScannerScreenClass();
    Class<?> getSettingsScreenClass();
    Class<?> getDisplayScreenClass();
    Class<?> getLoginSettingsScreenClass();
    Class<?> getScannersSearchScreenClass();
    Class<?> getFavoritesScreenClass();
    Class<?> getPauseTimeScreenClass();
    Class<?> getTradingAssistantScreenClass();
    Class<?> getMarketDataScreenClass();
    Class<?> getBulletinsScreenClass();
    Class<? extends Activity> getFundamentalsScreenClass();
    Class<?> getLoginSettingsDialogScreenClass();
    Class<?> getAccountsListScreenClass();
    Class getOptionsTradingDialogScreenClass();
}
