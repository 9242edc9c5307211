/*
 * Subscription for the order entry screen. It passes account, rules, limit price and spinner calls
 * to a shared BookTraderEntryManager built for one sec type, contract, tool id and side. When the
 * activity unbinds, it pulls the editor values from the activity and saves all entries before the
 * base unbind runs.
 */
package atws.activity.booktrader;

import android.app.Activity;

import account.Account;
import app.order.OrderRulesResponse;
import app.prompt.SecType;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.booktrader.BookTraderEntry;
import atws.shared.activity.booktrader.BookTraderEntryManager;
import atws.shared.activity.booktrader.BookTraderEntryView;

public class BookTraderOrderEntryLogic extends BaseBookTraderLogic<BookTraderOrderEntryActivity> implements BookTraderEntryView {

    // shared order entry logic
    private final BookTraderEntryManager logic;

    @Override
    protected void onUnbindActivity(BookTraderOrderEntryActivity activity) {
        saveActivityState(activity);
    }

    BookTraderOrderEntryLogic(SecType secType, String conidExchange, String toolId, char side, BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        logic = new BookTraderEntryManager(this, this, secType, conidExchange, toolId, side);
    }

    /**
     * Order matters: storeSelectedValues writes the editors into the current entry first, so
     * saveAll receives what is on screen; the base onUnbindActivity runs last.
     */
    protected void saveActivityState(BookTraderOrderEntryActivity activity) {
        activity.storeSelectedValues();
        BookTraderEntry.saveAll(logic.getEntries());
        super.onUnbindActivity(activity);
    }

    @Override
    public void applyAccount(Account account) {
        logic.applyAccount(account);
    }

    @Override
    public Account getAccount() {
        return logic.getAccount();
    }

    @Override
    public OrderRulesResponse getOrderRules() {
        return logic.getOrderRules();
    }

    @Override
    public void setSpinnerValue(int column, boolean force) {
        logic.updateSpinnerValue(column, force);
    }

    @Override
    public BookTraderEntry getValues() {
        return logic.getEntry();
    }

    /**
     * Returns the manager's current limit price, which refreshOrder in the view logic sets from
     * the price rows.
     */
    @Override
    public double getLimitPrice() {
        return logic.currentLimitPrice();
    }

    @Override
    public void setLimitPrice(double price) {
        logic.updateLimitPrice(price);
    }

}
