/*
 * Loads the selected account's cash positions for the close-currencies screen and passes them to a
 * callback taken from the screen's fragment. onSubscribed registers an account listener and
 * requests positions, storing them in availableCurrencies. attachActivity picks up the callback on
 * bind, and subscribe2 drops it. An account change clears the chosen currencies and resubscribes
 * everything, and unregistering an activity also clears the chosen currencies.
 */
package atws.activity.converter;

import android.app.Activity;

import account.Account;
import account.AccountChangeListener;

import app.core.AppLog;

import atws.activity.base.ActivityHost;
import atws.shared.activity.base.BaseSubscription;

import app.control.Control;
import app.currency.cache.CashBalance;
import app.currency.cache.CashPositionsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloseCurrenciesController extends BaseSubscription {

    /**
     * Currencies the screen has chosen. It is set from outside and reset to null on account change
     * or activity unregistration.
     */
    private List<CashBalance> closeCurrencies;
    private CloseCurrenciesCallback callback;

    @Override
    protected void subscribe2(Activity activity) {
        // Dropping the callback here means results that arrive before the next bind are only
        // stored. attachActivity then reports them.
        detachActivity((CloseCurrenciesActivity) activity);
    }

    @Override
    protected void onBind(Activity activity) {
        attachActivity((CloseCurrenciesActivity) activity);
    }

    @Override
    protected void unregisterActivity(Activity activity) {
        resetActivity((CloseCurrenciesActivity) activity);
    }

    private AccountChangeListener accountListener = new AccountChangeListener() {
        @Override
        public void onAccountChanged(Account account) {
            // An account change drops the chosen currencies, tells the screen and resubscribes
            // everything.
            closeCurrencies = null;
            if (callback != null) {
                callback.onAccountUpdated(account);
            }
            resubscribeAll();
        }
    };

    /**
     * Starts empty, so hasNothingToClose is true until the first result arrives. Each result
     * replaces the list as a whole.
     */
    private List<CashBalance> availableCurrencies = new ArrayList<>();

    CloseCurrenciesController(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    public List<CashBalance> getAvailableCurrencies() {
        return availableCurrencies;
    }

    public List<CashBalance> getCloseCurrencies() {
        return closeCurrencies;
    }

    public void setCloseCurrencies(List<CashBalance> list) {
        closeCurrencies = list;
    }

    /**
     * When the subscription is already live, the new callback is told at once that currencies are
     * loaded, so a reattached fragment does not wait for another request.
     */
    protected void attachActivity(CloseCurrenciesActivity activity) {
        CloseCurrenciesFragment fragment = activity.fragment();
        if (fragment != null) {
            callback = fragment.dataCallback();
            if (isSubscribed()) {
                callback.onCurrenciesLoaded();
            }
        }
    }

    protected void detachActivity(CloseCurrenciesActivity activity) {
        callback = null;
    }

    @Override
    protected void onSubscribed() {
        Control.getInstance().addAccountListener(accountListener);

        Account account = Control.getInstance().getSelectedAccount();

        CloseCurrenciesActivity activity = (CloseCurrenciesActivity) getActivity();

        if (activity != null) {
            CloseCurrenciesFragment fragment = activity.fragment();
            if (fragment != null) {
                fragment.refreshViewsVisibility();
            }
        }

        // Positions are requested only for a real account; otherwise availableCurrencies keeps its
        // previous contents.
        if (account != null && account.isAccount()) {
            showErrorDialog(account);

            if (callback != null)
            {
                callback.setLoading(true);
            }

            // If no callback is attached when the result arrives, the list is still stored and
            // attachActivity reports it on the next bind.
            CashPositionsManager.INSTANCE.request(new CashPositionsManager.CashPositionsCallback() {

                @Override
                public void onResult(Map<String, CashBalance> currencies) {
                    availableCurrencies = new ArrayList<>(currencies.values());

                    if (callback != null)
                    {
                        callback.onCurrenciesLoaded();
                        callback.setLoading(false);
                    }
                }

                // On failure the previous list is kept and only the loading indicator is turned
                // off.
                @Override
                public void onError(String errorMsg) {
                    AppLog.logAlert("currency data failed to retrieve");
                    if (callback != null)
                    {
                        callback.setLoading(false);
                    }
                }
            }
            );
        }
    }

    /**
     * Undoes onSubscribed: stops listening for account changes and calls clear on the
     * CashPositionsManager.
     */
    @Override
    protected void onUnsubscribe() {
        Control.getInstance().removeAccountListener(accountListener);
        CashPositionsManager.INSTANCE.clear();
    }

    protected void resetActivity(CloseCurrenciesActivity activity) {
        // The chosen currencies are reset whenever an activity unregisters.
        closeCurrencies = null;
        super.unregisterActivity(activity);
    }

    @Override
    protected void onFragmentAttached(ActivityHost host) {
    }

    @Override
    protected void onFragmentDetached(ActivityHost host) {
    }

    /**
     * True when there are no balances, or when the only balance carries the base flag. Example: a
     * single base-flag balance gives true, and any two balances give false, whatever their flags.
     */
    public boolean hasNothingToClose() {
        List<CashBalance> list = availableCurrencies;
        int size = list.size();

        if (size == 0)
        {
            return true;
        }

        if (size > 1)
        {
            return false;
        }

        CashBalance balance = list.get(0);
        return balance.isBaseFlag();
    }

    /**
     * Implemented by the fragment. Calls may arrive from subscription callbacks at any time while
     * it is attached.
     */
    public interface CloseCurrenciesCallback {
        void onCurrenciesLoaded();

        void onAccountUpdated(Account account);

        void setLoading(boolean loading);
    }
}
