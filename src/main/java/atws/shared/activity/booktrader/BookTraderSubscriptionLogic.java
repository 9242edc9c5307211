package atws.shared.activity.booktrader;

import atws.shared.activity.base.ActivityStateBinder;

/**
 * The BookTrader subscription's own parts: the data source, its states and the table state.
 */
public class BookTraderSubscriptionLogic {
	private final BookTraderDataSource dataSource;
	private final ActivityStateBinder.SubscriptionState subscriptionState;
	private final ActivityStateBinder.DataState dataState;
	private final TableState tableState = new TableState();
	private long subscriptionId;

	/**
	 * The states are made on the binder, the data source reports to the host.
	 */
	public BookTraderSubscriptionLogic(BookTraderSubscriptionHost host, ActivityStateBinder<?> binder, String conidExchange, String secType) {
		subscriptionState = binder.new SubscriptionState();
		dataState = binder.new DataState();
		dataSource = new BookTraderDataSource(host, conidExchange, secType);
	}

	public BookTraderDataSource getDataSource() {
		return dataSource;
	}

	public void storeSubscriptionId(long subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public long subscriptionId() {
		return subscriptionId;
	}

	public ActivityStateBinder.SubscriptionState subscriptionState() {
		return subscriptionState;
	}

	public ActivityStateBinder.DataState dataState() {
		return dataState;
	}

	public TableState tableState() {
		return tableState;
	}

	/**
	 * The table's model and the time of the last touch on it (0 before any), which holds back
	 * automatic scrolling.
	 */
	public class TableState implements BookTraderCallback {
		private long lastTouch;

		@Override
		public void setLastTouch(long time) {
			lastTouch = time;
		}

		@Override
		public long getLastTouch() {
			return lastTouch;
		}

		@Override
		public BookTraderModel getModel() {
			return dataSource.getModel();
		}
	}
}
