/*
 * Connects the book trader ladder's data subscription to BookTraderActivity. onSubscribed starts
 * the data source and registers with SubscriptionManager, and onUnsubscribe stops the data source.
 * Bind and unbind resume or pause the activity's table. The subscription id, states, table state
 * and data source are all held by a BookTraderSubscriptionLogic, built from this object and the
 * contract's conidExchange and secType.
 */
package atws.activity.booktrader;

import app.core.AppLog;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.booktrader.BookTraderDataSource;
import atws.shared.activity.booktrader.BookTraderSubscriptionHost;
import atws.shared.activity.booktrader.BookTraderSubscriptionLogic;
import atws.shared.activity.booktrader.BookTraderView;

class BookTraderSubscription extends ActivityStateBinder<BookTraderActivity> implements BookTraderSubscriptionHost {

    private final BookTraderSubscriptionLogic logic;

    @Override
    protected void onBindActivity(BookTraderActivity activity) {
        // Binding resumes the panel's updates through the activity, and unbinding pauses them.
        bindTable(activity);
    }

    @Override
    protected void onUnbindActivity(BookTraderActivity skipped) {
        unbindTable(skipped);
    }

    BookTraderSubscription(BaseSubscription.SubscriptionKey subscriptionKey, String conidExchange, String secType) {
        super(subscriptionKey);
        logic = new BookTraderSubscriptionLogic(this, this, conidExchange, secType);
    }

    @Override
    protected void onSubscribed() {
        logic.getDataSource().subscribe();
        SubscriptionManager.addSubscription(this);
        AppLog.logWithFlag("BookTrader subscribed", true);
    }

    @Override
    protected void onUnsubscribe() {
        logic.getDataSource().unsubscribe();
        AppLog.logWithFlag("BookTrader unsubscribed", true);
    }

    protected void unbindTable(BookTraderActivity skipped) {
        skipped.unbindTable();
    }

    protected void bindTable(BookTraderActivity skipped) {
        skipped.bindTable();
    }

    @Override
    public void setSubscriptionId(long subscriptionId) {
        logic.storeSubscriptionId(subscriptionId);
    }

    @Override
    public long getSubscriptionId() {
        return logic.subscriptionId();
    }

    @Override
    public ActivityStateBinder<BookTraderActivity>.SubscriptionState getSubscriptionState() {
        return logic.subscriptionState();
    }

    @Override
    public ActivityStateBinder<BookTraderActivity>.DataState getDataState() {
        return logic.dataState();
    }

    @Override
    public Runnable getRefreshAction() {
        return finishIfNeeded;
    }

    @Override
    public BookTraderView getRecenterTarget() {
        // The bound activity is cast to BookTraderView; BookTraderActivity implements it, and its
        // recenterTable scrolls the panel to the given row.
        return (BookTraderView) getActivity();
    }

    @Override
    public BookTraderSubscriptionLogic.TableState getTableState() {
        return logic.tableState();
    }

    @Override
    public BookTraderDataSource getDataSource() {
        return logic.getDataSource();
    }

    @Override
    public ActivityStateBinder<?> getSubscriptionBase() {
        // Returns itself, so the shared logic uses this binder as its base.
        return this;
    }
}
