package atws.shared.activity.booktrader;

import app.core.ExpiryData;
import app.feed.FeedCell;
import app.status.Navigator;
import app.status.TradeRow;

/**
 * BookTrader. The book table and what fills it: subscribing loads the rules and the order book,
 * and the logic's notices go to the subscription's states and screen.
 */
public class BookTraderDataSource implements Navigator {
	private final BookTraderSubscriptionHost host;
	private final BookTraderModel model;

	public BookTraderDataSource(BookTraderSubscriptionHost host, String conidExchange, String secType) {
		this.host = host;
		model = new BookTraderModel(null, conidExchange, this, secType);
	}

	public BookTraderModel getModel() {
		return model;
	}

	/**
	 * The progress stays up until the rules are in, unless they were cached already.
	 */
	public void subscribe() {
		BookTraderLogic logic = model.getLogic();
		logic.loadRules();
		if (!logic.isRulesLoaded()) {
			host.getSubscriptionState().showProgress();
		}
	}

	public void unsubscribe() {
		model.getLogic().release();
		host.getSubscriptionState().hideProgress();
	}

	@Override
	public void post(Runnable task) {
		host.getSubscriptionBase().post(task);
	}

	/**
	 * A failed request is shown, and the screen is then finished if needed.
	 */
	@Override
	public void show(String notice) {
		host.getSubscriptionState().hideProgress();
		host.getDataState().showMessageThen(notice, host.getRefreshAction());
	}

	/**
	 * The orders at a row are handled on the live orders screen.
	 */
	@Override
	public void showWith(String title, ExpiryData data) {
		BookTraderView view = host.getRecenterTarget();
		if (view != null) {
			view.openLiveOrders();
		}
	}

	@Override
	public TradeRow open(FeedCell card) {
		return new TradeRow(card);
	}

	@Override
	public void select(int kind) {
		BookTraderView view = host.getRecenterTarget();
		if (view != null) {
			view.recenterTable(kind);
		}
	}

	@Override
	public void reset() {
		post(new Runnable() {
			@Override
			public void run() {
				model.clearRows();
			}
		});
	}

	/**
	 * The rules are in.
	 */
	@Override
	public void close() {
		host.getSubscriptionState().hideProgress();
	}
}
