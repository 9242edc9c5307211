/*
 * Declares how shared code finds the app's screens. Abstract getters return the Activity class for
 * each screen, and the intent builders and openHome start them. The default methods that follow
 * are alternate names with no logic of their own: each returns the result of one abstract getter.
 * An implementer therefore supplies only the abstract methods, and every alias follows. Several
 * aliases share one target, so changing that getter's result moves all of them together.
 */
package atws.shared.connection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public interface AppNavigation {
    Intent buildUriIntent(Activity source, Uri data);

    /**
     * getPreauthIntent passes its five arguments here unchanged and in the same order, so both
     * names give the same intent.
     */
    Intent buildSupportIntent(Context context, String accountId, String business, String phone, String source);

    void openHome(Context context, boolean finishCurrent);

    Class<?> getHomeActivityClass();

    Class<?> getLoginActivityClass();

    /**
     * Unlike most getters here, this one is bounded to Activity. That lets defaultActivityClass
     * and the other two main-screen aliases return it without a cast.
     */
    Class<? extends Activity> getMainActivityClass();

    Class<? extends Activity> getSettingsActivityClass();

    Class<?> getAlertsActivityClass();

    Class<?> getOrdersActivityClass();

    Class<?> getPortfolioActivityClass();

    Class<?> getTradeActivityClass();

    Class<?> getBookTraderOrderEntryActivityClass();

    Class<?> getConditionEditActivityClass();

    Class<?> getQueryContractActivityClass();

    Class<?> getEditFiltersActivityClass();

    Class<?> getScannerActivityClass();

    Class<?> getSelectInstrumentActivityClass();

    Class<?> getSelectScannerTypeActivityClass();

    Class<?> getWebViewActivityClass();

    Class<?> getAlertEditActivityClass();

    Class<?> getMobileTourActivityClass();

    Class<?> getPartitionedPortfolioActivityClass();

    Class<?> getNotificationActivityClass();

    Class<?> getFyiSettingsActivityClass();

    Class<?> getFyiScreenActivityClass();

    Class<? extends Activity> getMtaActivityClass();

    Class<?> getIbBotActivityClass();

    Class<?> getFilterResultActivityClass();

    /**
     * From here on the getters return the raw Class type, so the compiler checks nothing about
     * what an implementer returns.
     */
    Class getIbKeyLandingActivityClass();

    Class getIbKeyChallengeSingleInstanceActivityClass();

    Class getIbKeyCustomerVerificationActivityClass();

    /** Opens the migration of a standalone key app; with fallbackToEnableUser a failed migration goes on to enabling the user. */
    void startIbKeyMigration(Activity activity, boolean fallbackToEnableUser);

    Class getOptionExerciseActivityClass();

    Class getOptionExerciseListActivityClass();

    Class getOrdersTradesActivityClass();

    Class getPortfolioScreenActivityClass();

    Class getAccountActivityClass();

    Class getCalendarActivityClass();

    Class getScannersListActivityClass();

    Class getVideoActivityClass();

    Class getPortfolioNewsActivityClass();

    Class getIbKeyChallengeActivityClass();

    // The names below are the ones the screens use; each one opens the screen of the class above.

    /** Contract details. */
    default Class<?> getActivityClass() {
        // This method and the six defaults after it all return getHomeActivityClass. Overriding
        // that one getter changes all seven names at once.
        return getHomeActivityClass();
    }

    default Class<?> contractDetailsActivity() {
        return getHomeActivityClass();
    }

    default Class<?> contractDetailsActivityClass() {
        return getHomeActivityClass();
    }

    default Class<?> getContractDetailsActivity() {
        return getHomeActivityClass();
    }

    default Class<?> getDetailsActivityClass() {
        return getHomeActivityClass();
    }

    default Class<?> getQuoteDetailsClass() {
        return getHomeActivityClass();
    }

    default Class<?> defaultRedirectActivity() {
        return getHomeActivityClass();
    }

    /** The first screen of the application. */
    default Class<? extends Activity> defaultActivityClass() {
        // defaultActivityClass, getDefaultActivityClass and getWatchlistActivityClass all resolve
        // to getMainActivityClass.
        return getMainActivityClass();
    }

    default Class<? extends Activity> getDefaultActivityClass() {
        return getMainActivityClass();
    }

    default Class<? extends Activity> getWatchlistActivityClass() {
        return getMainActivityClass();
    }

    default Class<?> alertActivity() {
        return getAlertEditActivityClass();
    }

    /** Modifies an order. */
    default Class<?> getCurrentActivity() {
        return getTradeActivityClass();
    }

    /** Order entry. */
    default Class<?> getOrderActivityClass() {
        // getOrderActivityClass and orderEntryActivity both return getLoginActivityClass. Whatever
        // class an implementer returns there is what these two names open.
        return getLoginActivityClass();
    }

    default Class<?> orderEntryActivity() {
        return getLoginActivityClass();
    }

    default Class<?> getScannerActivity() {
        return getScannerActivityClass();
    }

    default Class<?> getScannerTypeActivity() {
        return getSelectScannerTypeActivityClass();
    }

    default Class<?> getAddScannerActivity() {
        return getSelectInstrumentActivityClass();
    }

    /**
     * getNewScannerActivity and getNewScannerActivityClass both return
     * getEditFiltersActivityClass.
     */
    default Class<?> getNewScannerActivity() {
        return getEditFiltersActivityClass();
    }

    default Class<?> getNewScannerActivityClass() {
        return getEditFiltersActivityClass();
    }

    default Class<?> getBotActivity() {
        return getIbBotActivityClass();
    }

    default Class<?> getChallengeActivity() {
        return getIbKeyChallengeActivityClass();
    }

    default Class<?> getSetupActivity() {
        return getIbKeyLandingActivityClass();
    }

    default Class<?> getSeamlessActivity() {
        return getIbKeyChallengeSingleInstanceActivityClass();
    }

    default Class<?> getCustomerVerificationActivity() {
        return getIbKeyCustomerVerificationActivityClass();
    }

    default Intent getPreauthIntent(Context context, String accountId, String business, String phone, String source) {
        return buildSupportIntent(context, accountId, business, phone, source);
    }

    default Class<?> getConditionEditorActivity() {
        return getConditionEditActivityClass();
    }

    /**
     * Both contract-selection names resolve to getQueryContractActivityClass.
     */
    default Class<?> getContractSelectActivity() {
        return getQueryContractActivityClass();
    }

    default Class<?> getSelectContractActivityClass() {
        return getQueryContractActivityClass();
    }

    default Class<?> getFyiActivityClass() {
        return getNotificationActivityClass();
    }

    /** The FYI screens. */
    default Class<? extends Activity> getPrimaryActivityClass() {
        // The cast is unchecked, so nothing verifies the type here. getNotificationActivityClass
        // must return an Activity subclass; any other class fails only later, where the result is
        // used as an Activity class.
        return (Class<? extends Activity>) getNotificationActivityClass();
    }

    default Class<? extends Activity> getSecondaryActivityClass() {
        // The same unchecked cast applies here: getFyiSettingsActivityClass must return an
        // Activity subclass.
        return (Class<? extends Activity>) getFyiSettingsActivityClass();
    }

    default Class<?> getOrderTradesActivityClass() {
        return getOrdersTradesActivityClass();
    }

    default Class<?> getOptionClass() {
        return getOptionExerciseListActivityClass();
    }

    default Class<?> optionExerciseActivityClass() {
        return getOptionExerciseActivityClass();
    }

    /** Watchlist import. */
    default Class<?> getTargetClass() {
        // The screen opened here is changed only through getOrdersActivityClass, since this
        // default adds nothing.
        return getOrdersActivityClass();
    }

    default Class<?> getTourActivityClass() {
        return getMobileTourActivityClass();
    }

    default Class<?> getWebViewActivity() {
        return getWebViewActivityClass();
    }

    /** The quotes of a combo's legs. */
    default Class<?> legsWatchlistActivity() {
        // The combo-legs screen opens whatever class getPortfolioActivityClass returns.
        return getPortfolioActivityClass();
    }
}
