/*
 * Drives a book trader screen for one contract. It makes sure order rules for the contract are
 * cached, subscribes a feed state to the contract's book, and turns feed callbacks into table
 * model notifications and view calls. loadRules must run before any row query or release, because
 * it is the only place orderBook is assigned. Row queries read per-side data from feed cells: font
 * and alt text for the buy side, hover font and style name for the sell side.
 */
package atws.shared.activity.booktrader;

import app.order.QuoteCache;
import app.order.OrderRulesResponse;
import app.order.DataListener;
import app.feed.FeedState;
import app.feed.FeedListener;
import app.feed.FeedCell;
import app.prompt.ContractSpec;
import app.table.TableModel;
import app.table.RowList;
import app.status.Navigator;
import app.status.TradeRow;
import app.control.Control;
import account.Account;
import account.AllocationDataListener;
import app.core.AppLog;
import app.core.StringUtils;
import app.core.ExpiryData;
import text.TextTemplates;
import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

/**
 * The logic of BookTrader.
 */
public class BookTraderLogic {
	private final ContractSpec conidEx;
	private final String baseTag;
	private final TableModel bookTraderModel;
	private final Navigator bookTraderView;
	private FeedState orderBook;

	/**
	 * Posted to the view when the feed reports a status error, so the model first flushes its
	 * pending row indexes and then announces a full row change on the view's thread.
	 */
	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			bookTraderModel.notifyIndexes(bookTraderModel.getPendingIndexes());
			bookTraderModel.notifyRowsChanged();
		}
	};

	/**
	 * Only parses the contract spec and picks colours; no request or subscription starts until
	 * loadRules. compactLayout follows the dark theme, and when it is set, reshuffled rows get the
	 * dark bid and ask background colours instead of the feed state's colours.
	 */
	public BookTraderLogic(String conidEx, TableModel model, Navigator view, String baseTag) {
		this.conidEx = new ContractSpec(conidEx, false);
		if (AppLog.isTraceEnabled()) {
			AppLog.warn("BookTraderLogic created for ConidEx [" + this.conidEx.getConid() + (AppLog.isNotEmpty(this.conidEx.getSymbol()) ? ("@" + this.conidEx.getSymbol()) : "") + "]");
		}
		this.baseTag = baseTag;
		this.bookTraderModel = model;
		this.bookTraderView = view;
		bidBgColor = AppResources.getColor(R.color.book_trader_bid_bg_dark);
		askBgColor = AppResources.getColor(R.color.book_trader_ask_bg_dark);
		this.compactLayout = UiUtils.isDarkTheme();
	}

	public String getSymbol() {
		return orderBook.getLabel();
	}

	public String getExchange() {
		return this.conidEx.getSpecString();
	}

	private String rulesRequestId;
	private boolean rulesLoaded;

	public boolean isRulesLoaded() {
		return rulesLoaded;
	}

	/**
	 * Cached rules mark the rules as loaded at once. Otherwise the request is sent right away, or
	 * only after all allocation data has arrived when the account data holder check passes. The
	 * feed subscription below happens in every case, but only while an account is selected.
	 */
	public void loadRules() {
		final String specString = conidEx.getSpecString();
		OrderRulesResponse existingRules = QuoteCache.getOrderRules(specString);
		if (existingRules == null) {
			rulesLoaded = false;
			if (Control.getInstance().stopAuth().getAccountDataHolder()) {
				loadTask = new AllocationDataListener("BookTraderLogic") {
					@Override
					protected void onAllDataReceived() {
						requestRules(specString);
					}
				};
				loadTask.subscribe();
			} else {
				requestRules(specString);
			}
		} else {
			rulesLoaded = true;
		}
		// orderBook is shared feed state taken from the control singleton; release later clears
		// its subscription and listener.
		this.orderBook = Control.getInstance().getTimerTaskHolder();
		this.orderBook.setListener(storageListener);
		Account clientAccount = Control.getInstance().getSelectedAccount();
		if (clientAccount != null) {
			this.orderBook.subscribe(Integer.toString(conidEx.getConid()), 21, conidEx.getSymbol());
		}
	}

	/**
	 * Each call passes the previous request id (null on the first call) to the control before the
	 * new id replaces it, so only one id is tracked at a time. Both callbacks clear it when the
	 * response arrives, and the side sent is always 'B'.
	 */
	private void requestRules(final String specString) {
		if (AppLog.isTraceEnabled()) {
			AppLog.warn(StringUtils.concat("requesting rules for conidEx=", specString, ". TimeStamp - ", Long.toString(System.currentTimeMillis())));
		}

		final DataListener tp = new DataListener() {
			@Override
			public void onSuccess(OrderRulesResponse response) {
				rulesRequestId = null;
				if (AppLog.isTraceEnabled()) {
					AppLog.warn(StringUtils.concat("requestRules OK: TimeStamp - ", Long.toString(System.currentTimeMillis()), "; Response: ", response));
				}
				// Rules are cached under the same spec string that loadRules looks up, so a later
				// loadRules for this contract finds them and skips the request.
				QuoteCache.putOrderRules(specString, response);
				rulesLoaded = true;
				bookTraderView.close();
			}

			@Override
			public void onError(String error) {
				rulesRequestId = null;
				if (AppLog.isTraceEnabled()) {
					AppLog.warn(StringUtils.concat((Object) "requestRules fail: ", (Object) error));
				}
				bookTraderView.show(error);
			}
		};

		char side = 'B';

		Control.getInstance().sendFixMessageRequest(rulesRequestId);
		rulesRequestId = Control.getInstance().requestOrderRules(specString, side, null, tp);
	}

	/**
	 * Requires loadRules to have run, since orderBook is dereferenced. The subscription is cleared
	 * with nulls before the listener is removed, and the allocation wait is cancelled only if one
	 * was started.
	 */
	public void release() {
		orderBook.subscribe(null, null, null);
		orderBook.setListener(null);
		if (loadTask != null) {
			loadTask.unsubscribe();
		}
	}

	private final FeedListener storageListener = new FeedListener() {
		@Override
		public void showStatus(String error) {
			bookTraderView.post(updateRunnable);
			AppLog.logAlert("bookTraderStorageListener.fail: " + error);
		}

		@Override
		public void updateRows(int[] delIndex, boolean reshuff, boolean clearAll, int selectedRow, boolean orders) {
			if (clearAll) {
				bookTraderView.reset();
			}
			if (reshuff) {
				if (orders) {
					if (compactLayout) {
						setRowValues(bidBgColor, askBgColor);
					} else {
						setRowValues(orderBook.getTextColor(), orderBook.getBackgroundColor());
					}
				} else {
					bookTraderModel.notifyRowsChanged();
				}
			} else {
				bookTraderModel.notifyIndexes(delIndex);
				if (selectedRow >= 0 && isTradableRow(selectedRow)) {
					bookTraderView.select(selectedRow);
				}
			}
		}
	};

	private boolean isTradableRow(int row) {
		return orderBook.getRow(row).isBold();
	}

	/**
	 * The exchange is the part of the cell's icon path after the first '@', trimmed. For "123@
	 * SMART" this gives "SMART", and a path without '@' is returned whole.
	 */
	public String getRowExchange(int row) {
		String exchange = orderBook.getRow(row).getIconPath();
		int exchIndex = exchange.indexOf('@');
		if (exchIndex != -1) {
			exchange = exchange.substring(exchIndex + 1).trim();
		}
		return exchange;
	}

	/**
	 * Any side other than 'B' or 'S' gives false.
	 */
	public boolean hasOrderSide(char side, int row) {
		FeedCell cell = orderBook.getRow(row);
		return (side == 'B' && cell.getFont() != null)
				|| (side == 'S' && cell.getHoverFont() != null);
	}

	/**
	 * Scans rows from the top. Any side other than 'B' reads the sell column, and -1 means no row
	 * carries an order price.
	 */
	public int findFirstOrderRow(char side) {
		for (int i = 0; i < orderBook.getRowCount(); i++) {
			FeedCell row = orderBook.getRow(i);
			String orderPrice = side == 'B' ? row.getAltText() : row.getStyleName();
			if (orderPrice != null) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Does nothing when the cell has no data for the side. Otherwise the label is the resolved
	 * prefix plus the buy or sell label, followed by the row's exchange.
	 */
	public void showRowAction(final char side, int row) {
		FeedCell cell = orderBook.getRow(row);

		final boolean buy = side == 'B';
		ExpiryData rowData = buy ? cell.getFont() : cell.getHoverFont();
		if (rowData != null) {
			final String action = TextTemplates.combine(TextTemplates.resolve(TextTemplates.PREFIX), TextTemplates.resolve(buy ? TextTemplates.BUY_LABEL : TextTemplates.SELL_LABEL)).trim()
					+ " " + getRowExchange(row);
			bookTraderView.showWith(action, rowData);
		}
	}

	/**
	 * Row objects are built on the calling thread. The table contents are replaced and announced
	 * inside a runnable posted to the view, so the model changes only where the view runs its
	 * posts.
	 */
	void setRowValues(int primaryCode, int secondaryCode) {
		final TradeRow[] rows = new TradeRow[orderBook.getRowCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = bookTraderView.open(orderBook.getRow(i));
			rows[i].setCodes(primaryCode, secondaryCode);
		}
		bookTraderView.post(new Runnable() {
			@Override
			public void run() {
				RowList tableData = bookTraderModel.getRows();
				tableData.removeAllElements();
				for (int i = 0; i < rows.length; i++) {
					tableData.add(rows[i]);
				}
				bookTraderModel.notifyRowsChanged();
			}
		});
	}
	private int bidBgColor;
	private int askBgColor;
	private boolean compactLayout;

	/**
	 * Sides other than 'S' and 'B' return null. A present price string is parsed as a long, so
	 * "12345" gives 12345L and non-numeric text throws NumberFormatException.
	 */
	public Long getOrderPriceAt(char side, int position) {
		String orderPrice = null;
		if (side == 'S') {
			orderPrice = orderBook.getRow(position).getStyleName();
		} else if (side == 'B') {
			orderPrice = orderBook.getRow(position).getAltText();
		}
		return orderPrice != null ? Long.parseLong(orderPrice) : null;
	}
	/**
	 * Set only when loadRules waits for allocation data; release unsubscribes it when it is
	 * non-null.
	 */
	private AllocationDataListener loadTask;
}
