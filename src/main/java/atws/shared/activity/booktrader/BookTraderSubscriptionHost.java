package atws.shared.activity.booktrader;

import atws.shared.activity.base.ActivityStateBinder;

/**
 * The BookTrader subscription as its logic sees it: the states it shows and the screen it moves.
 */
public interface BookTraderSubscriptionHost {
	void setSubscriptionId(long subscriptionId);

	long getSubscriptionId();

	ActivityStateBinder<?>.SubscriptionState getSubscriptionState();

	ActivityStateBinder<?>.DataState getDataState();

	Runnable getRefreshAction();

	BookTraderView getRecenterTarget();

	BookTraderSubscriptionLogic.TableState getTableState();

	BookTraderDataSource getDataSource();

	ActivityStateBinder<?> getSubscriptionBase();
}
