/*
 * Keeps a client-side copy of a server-driven portfolio list and turns the server's keyed row
 * messages into listener callbacks. Portfolio sends subscribe, sort, jump, viewport-move,
 * expand/collapse, visibility and resync requests through Control, each paired with a handler
 * built around a MessageListener, usually the inner PortfolioProcessor. The processor waits for a
 * snapshot, checks a generation id and applies rows to PortfolioStorage, which holds one
 * PortfolioGroup per list index and marks a live window around the viewport. subscribe must run
 * first: the sort, search, move, expand/collapse and visibility requests check m_snapshot and
 * otherwise log and return. Removing the last listener tears the subscription down.
 */
package app.portfolio;

import fields.FieldSet;
import request.RequestFilter;

import account.Account;
import account.AccountSubscriber;

import app.control.Control;
import app.core.AppLog;
import app.core.CallbackList;
import app.core.Scheduler;
import app.fix.OrderNode;

import messages.fields.MessageFields;

import text.TextTemplates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Client-side model of a portfolio subscription. Keeps the received rows, tracks which rows around the visible
 * viewport are live and notifies registered listeners about changes.
 */

public class Portfolio {

	/**
	 * Selects the handler type in createCallback: NON_PARTITIONED gets a plain
	 * PortfolioMessageHandler and PARTITIONED gets DefaultPortfolioMessageHandler.
	 */
	public enum PortfolioMode {
		NON_PARTITIONED, PARTITIONED
	}

	/**
	 * Read on every request, so a setMode call affects only requests sent after it.
	 */
	private PortfolioMode m_mode = PortfolioMode.NON_PARTITIONED;

	private final Account account;

	/**
	 * Passed into every PortfolioMessage this class builds.
	 */
	private OrderCode c_portfolioType;
	/**
	 * The sort settings are kept so that a full resync re-requests the list with the same
	 * ordering.
	 */
	private PortfolioSorting m_sortingType;
	private boolean m_reverseSort;
	private boolean m_absSorted;
	private CallbackList<PortfolioListener> m_listeners;
	private PortfolioStorage m_storage;
	/**
	 * The subscribe request message; null means not subscribed, and the request methods test it
	 * for that.
	 */
	private PortfolioMessage m_snapshot;
	private PortfolioProcessor m_processor;
	/**
	 * Pending delayed viewport move; each new move request cancels it before deciding whether to
	 * schedule another.
	 */
	private Scheduler m_moveTimer;
	/**
	 * Last position actually sent, used to skip an immediate move to the same position; reset to 0
	 * on unsubscribe.
	 */
	private int m_lastMoveViewportRequested;
	private AccountSubscriber accountData;
	/**
	 * Id returned by Control for the latest portfolio request; dispatchRequest hands it to
	 * sendFixMessageRequest before replacing it.
	 */
	private String portfolioMessageId;

	/**
	 * A null account is only logged; the object is still built, and subscribe then sends a null
	 * allocation code.
	 */
	public Portfolio(Account account, OrderCode portfolioTypeFilterType) {
		if (null == account) {
			AppLog.logError("Attempt to create UPortfolio with null account", new Exception("Trace"));
		}

		this.account = account;
		this.c_portfolioType = portfolioTypeFilterType;
	}

	/**
	 * Returns the storage's current list itself, not a copy, and fails with a NullPointerException
	 * until subscribe has created the storage.
	 */
	public List<PortfolioGroup> getPositions() {
		return m_storage.getPositions();
	}

	public Account getAccount() {
		return account;
	}

	public OrderCode getPortfolioType() {
		return c_portfolioType;
	}

	public void setMode(PortfolioMode mode) {
		this.m_mode = mode;
	}

	private static Control getControl() {
		return Control.getInstance();
	}

	/**
	 * Partition data comes from the Control singleton, so every Portfolio shares the same store;
	 * it may be null, and callers here check for that.
	 */
	public static PartitionStorage getPartitionStore() {
		return getControl().getRequestSender();
	}

	/**
	 * Returns null when no partition store is available.
	 */
	public static List<app.fix.Account> getPartitions() {
		PartitionStorage store = getPartitionStore();

		return store != null ? store.getRootPartitions() : null;
	}

	public static String getPositionsHolderId() {
		PartitionStorage store = getPartitionStore();

		return store != null ? store.getPositionsHolderId() : null;
	}

	/**
	 * Creates the list on first use and ignores a listener that is already registered, so each
	 * listener is called at most once per event.
	 */
	public void addListener(PortfolioListener listener) {
		if (m_listeners == null) {
			m_listeners = new CallbackList<PortfolioListener>();
		}

		if (!m_listeners.contains(listener)) {
			m_listeners.add(listener);
		}
	}

	/**
	 * Removing the last listener ends the subscription: the processor is reset, a request with no
	 * account, the default filter and zero sizes is sent with a callback that only logs, and the
	 * snapshot and last move position are cleared. After that, every request method that checks
	 * m_snapshot refuses to run until subscribe is called again.
	 */
	public void removeListener(PortfolioListener listener) {
		if (null == m_listeners) {
			AppLog.debug("removePortfolioListener() : m_listeners == null");
			return;
		}
		m_listeners.remove(listener);

		if (m_listeners.isEmpty()) {
			if (AppLog.isEnabled()) AppLog.info("UPortfolio[" + account + "] no more listeners - unsubscribing...");

			MessageListener callback = new MessageListener() {
				@Override
				public void onMessage(PortfolioRowMessage message) {
					if (AppLog.isEnabled()) {
						AppLog.info("UPortfolio[" + account + "].unsubscribe OK: " + message);
					}
				}

				@Override
				public void onKeyedMessage(String key, PortfolioRowMessage message) {
					if (AppLog.isEnabled()) {
						AppLog.info("UPortfolio[" + account + "].unsubscribe fail: " + key);
					}
				}
			};

			if (m_processor != null) {
				m_processor.reset();
			}
			// The log-only callback replaces the processor here, so replies to this request change
			// no storage.
			createRequest(null, RequestFilter.DEFAULT, 0, 0, null, null, false, false, null, null, null, null, null, null, null, null, callback);
			m_snapshot = null;
			m_lastMoveViewportRequested = 0;

			if (accountData != null) {
				accountData.subscribeWithCallback();
			}
			// The current request id goes to Control and is then dropped; a handler with a null
			// listener is registered last.
			getControl().sendFixMessageRequest(portfolioMessageId);
			portfolioMessageId = null;
			getControl().registerMessageHandler(new PortfolioMessageHandler(null));
		}
	}

	/**
	 * Only acts on the account-data subscriber; the portfolio request itself is left alone.
	 */
	public void refreshSubscription() {
		if (accountData != null) {
			accountData.unsubscribe();
		}
	}

	/**
	 * The processor and storage are replaced before the request is sent because replies are routed
	 * to m_processor, which writes into m_storage. The viewport height given here sets the size of
	 * the live window. asc is stored as the reverse-sort flag and abs as the absolute-sort flag.
	 * Account data is subscribed only after m_snapshot is set, because subscribeData refuses to
	 * run without it.
	 */
	public void subscribe(FieldSet fields, int height, int width, String fixProfileName, PortfolioSorting sort, boolean asc, boolean abs, Integer filterType, Integer y, String[] accountFields, String highlightFilter, String filterFilter, String newDealsFilter, Integer fRange, Boolean fDescend, String locate, AccountSubscriber.AccountDataCallback callback) {
		final String allocationOrCode = account == null ? null : account.getAllocationOrCode();

		m_processor = new PortfolioProcessor();
		m_storage = new PortfolioStorage();
		m_storage.setViewportHeight(height);
		m_sortingType = sort;
		m_reverseSort = asc;
		m_absSorted = abs;

		m_snapshot = createRequest(allocationOrCode, //
				RequestFilter.fromFieldSet(fields), height, width, fixProfileName, sort, asc, abs, filterType, y, //
				highlightFilter, filterFilter, newDealsFilter, fRange, fDescend, locate, m_processor);

		subscribeData(accountFields, callback);
	}


	/**
	 * Needs an active subscription. A previous subscriber gets subscribeWithCallback and is
	 * dropped; a new one is created only when a callback and at least one field name are given, so
	 * null or empty fields leave no account subscriber.
	 */
	public void subscribeData(String[] accountFields, AccountSubscriber.AccountDataCallback callback) {
		if (null == m_snapshot) {
			AppLog.logAlert("Attempt to subscribe portfolio account data!");
			return;
		}

		if (accountData != null) {
			accountData.subscribeWithCallback();
			accountData = null;
		}

		if (null != callback && accountFields != null && accountFields.length > 0) {
			accountData = new AccountSubscriber(accountFields, callback);
			accountData.subscribe();
		}
	}

	/**
	 * Builds a sort request from all parameters, sends it with a handler around the given listener
	 * and returns the message, which subscribe keeps as m_snapshot.
	 */
	private PortfolioMessage createRequest(String allocationOrCode, RequestFilter filter, int height, int limit, String fixProfileName, PortfolioSorting sort, boolean asc, boolean abs, Integer filterType, Integer y, String highlightFilter, String filterFilter, String newDealsFilter, Integer fRange, Boolean fDescend, String locate, MessageListener callback) {
		PortfolioMessageHandler messageHandler = createCallback(callback);

		PortfolioMessage request = PortfolioMessage.createSortRequest(c_portfolioType, allocationOrCode, filter, height, limit, fixProfileName, sort, asc, abs, //
				filterType, y, highlightFilter, filterFilter, newDealsFilter, fRange, fDescend, locate);

		dispatchRequest(messageHandler, request);
		return request;
	}

	/**
	 * The handler class depends on m_mode at call time, so a mode change affects requests sent
	 * after it.
	 */
	public PortfolioMessageHandler createCallback(MessageListener callback) {
		return m_mode == PortfolioMode.NON_PARTITIONED ? new PortfolioMessageHandler(callback) : new PortfolioMessageHandler.DefaultPortfolioMessageHandler(
				callback);
	}

	/**
	 * Sends a follow-up request whose replies go to the existing processor; unlike requestSort, it
	 * does not reset the processor, so the loaded snapshot stays valid.
	 */
	private void sendRequest(PortfolioMessage message) {
		PortfolioMessageHandler m_callback = createCallback(m_processor);

		dispatchRequest(m_callback, message);
	}

	/**
	 * Each dispatch first passes the id of the previous request to sendFixMessageRequest and then
	 * stores the id returned for the new one, so only the latest id is kept.
	 */
	private void dispatchRequest(PortfolioMessageHandler messageHandler, PortfolioMessage message) {
		getControl().sendFixMessageRequest(portfolioMessageId);
		this.portfolioMessageId = getControl().sendPortfolioRequest(message, messageHandler);
	}


	/**
	 * The position is recorded only after the request is sent; requestMoveViewport2 compares
	 * against it to skip a repeated immediate move.
	 */
	private void requestMoveViewportInt2(final int viewportPos) {
		sendRequest(PortfolioMessage.createViewportMoveRequest2(c_portfolioType, viewportPos));
		m_lastMoveViewportRequested = viewportPos;
	}

	/**
	 * The new settings are stored for later resyncs. The processor is reset, so all row updates
	 * are ignored until a flagged S or T snapshot arrives for the new order.
	 */
	public void requestSort(PortfolioSorting sortingType, boolean reverseSort, boolean absSort) {
		if (null == m_snapshot) {
			AppLog.logAlert("Sorting attempt on unsubscribed portfolio!");
			return;
		}
		m_sortingType = sortingType;
		m_reverseSort = reverseSort;
		m_absSorted = absSort;
		if (m_processor != null) {
			m_processor.reset();
		}
		PortfolioMessageHandler m_callback = createCallback(m_processor);

		PortfolioMessage message = PortfolioMessage.createTypeRequest(c_portfolioType, sortingType, reverseSort, absSort);
		dispatchRequest(m_callback, message);
	}

	/**
	 * A flagged J reply to this jump request reaches listeners through notifyViewportMoved with
	 * the server's new position.
	 */
	public void requestSearch(int viewportSize, String symbolJumpTo) {
		if (null == m_snapshot) {
			AppLog.logAlert("Search attempt on unsubscribed portfolio!");
			return;
		}

		sendRequest(PortfolioMessage.createJumpRequest(c_portfolioType, viewportSize, symbolJumpTo));
	}

	/**
	 * An expand id takes precedence over a collapse id. An expand id must name a known partition,
	 * or nothing is sent. The positions holder sent is the store's current one, unless the
	 * partition's isFlagN() is true, in which case the expanded id itself is sent. A collapse
	 * alone notifies listeners through mergePartition and sends a null holder. If both ids are
	 * null, nothing is sent, and no store means no request at all.
	 */
	public void requestPartitionExpandCollapse(String expandPartitionRowId, String collapsePartitionRowId) {
		boolean isEnabled = Control.isAuthenticating();
		if (isEnabled) AppLog.debug("UPortfolio.requestPartitionExpandCollapse() expandPartitionRowId=" + expandPartitionRowId + "; collapsePartitionRowId=" + collapsePartitionRowId);

		if (null == m_snapshot) {
			AppLog.logAlert("PartitionExpandCollapse attempt on unsubscribed portfolio!");
			return;
		}

		PartitionStorage store = getPartitionStore();
		if (store != null) {
			String toSendPositionsHolderId = null;
			if (null != expandPartitionRowId) {
				app.fix.Account partition = store.getPartition(expandPartitionRowId);
				if (partition != null) {
					if (isEnabled) AppLog.debug(" partition=" + partition);
					boolean changePartitionHolder = partition.isFlagN();

					toSendPositionsHolderId = store.getPositionsHolderId();
					if (isEnabled) AppLog.debug(" changePartitionHolder=" + changePartitionHolder + "; positionsHolderId=" + toSendPositionsHolderId);
					if (isEnabled) AppLog.debug("  expandPartitionRowId=" + expandPartitionRowId + "; collapsePartitionRowId=" + collapsePartitionRowId);

					if (changePartitionHolder) {
						// the expanded partition becomes the positions holder
						toSendPositionsHolderId = expandPartitionRowId;
					}
				} else {
					AppLog.logAlert("requestPartitionExpandCollapse error. not found partition with expandPartitionRowId=" + expandPartitionRowId);
					return;
				}
			} else if (null != collapsePartitionRowId) {
				if (isEnabled) AppLog.debug(" just collapsing collapsePartitionRowId=" + collapsePartitionRowId);

				app.fix.Account partition = store.getPartition(collapsePartitionRowId);
				if (partition != null) {
					notifyPartitionExpanded(partition);
				}
			} else {
				AppLog.logAlert("requestPartitionExpandCollapse error. both are null: expandPartitionRowId=" + expandPartitionRowId + "; collapsePartitionRowId=" + collapsePartitionRowId);
				return;
			}

			// When the sent holder equals the expanded id, including when it already was the
			// holder, the processor is reset so that rows are ignored until a new snapshot
			// arrives.
			PortfolioProcessor callback = m_processor;
			if (null != toSendPositionsHolderId) {
				if (AppLog.isSameString(toSendPositionsHolderId, expandPartitionRowId)) {
					// positions holder changes, so a new snapshot is awaited
					if (null != callback) {
						callback.reset();
					}
				}
			}

			sendExpandCollapseRequest(callback, toSendPositionsHolderId, expandPartitionRowId, collapsePartitionRowId);
		}
	}

	/**
	 * Replies go to the given processor, which may be null if the portfolio was never subscribed.
	 */
	private void sendExpandCollapseRequest(PortfolioProcessor callback, String toSendPositionsHolderId, String expandPartitionRowId, String collapsePartitionRowId) {
		final PortfolioMessageHandler m_callback = createCallback(callback);

		final PortfolioMessage request = PortfolioMessage.createExpandRequest(c_portfolioType, expandPartitionRowId, collapsePartitionRowId, toSendPositionsHolderId);

		if (Control.isAuthenticating()) AppLog.debug("send ExpandCollapseRequest: expandPartitionRowId=" + expandPartitionRowId + "; collapsePartitionRowId=" + collapsePartitionRowId + "; positionsHolderId=" + toSendPositionsHolderId + " ...");

		dispatchRequest(m_callback, request);
	}

	/**
	 * Sent without resetting the processor, so the current snapshot stays in effect.
	 */
	public void requestVisibilityToggle(String rowId, String partitionPropertiesList) {
		if (Control.isAuthenticating()) {
			AppLog.debug("UPortfolio.requestVisibilityToggle() rowId=" + rowId + "; partitionFlags=" + partitionPropertiesList);
		}
		if (null == m_snapshot) {
			AppLog.logAlert("VisibilityToggle attempt on unsubscribed portfolio!");
			return;
		}
		sendRequest(PortfolioMessage.createVisibilityRequest(c_portfolioType, rowId, partitionPropertiesList));
	}

	/**
	 * Builds details for every stored group, live or not, including slots a snapshot filled
	 * without row data, and hands listeners the whole array with the viewport start. isFullSynch
	 * is true only for a partition tree (Z) message.
	 */
	private void notifyFullSnapshot(final boolean isFullSynch) {
		if (null == m_listeners) {
			return;
		}

		final int viewportStart = m_storage.getViewportStart();

		final List<PortfolioGroup> groups = m_storage.getPositions();
		final int size = groups.size();
		final OrderNode[] positions = new OrderNode[size];
		for (int i = 0; i < size; ++i) {
			PortfolioGroup ln = groups.get(i);
			OrderNode position = ln.buildDetails();

			positions[i] = position;
		}

		m_listeners.forEachItem(new CallbackList.ItemVisitor() {

			@Override
			public void visit(Object item) {
				((PortfolioListener) item).updateCells(Portfolio.this, positions, viewportStart, isFullSynch);
			}
		});
	}

	/**
	 * Called for A (insert) rows with the inserted group's details and index.
	 */
	private void notifyPositionChanged(final OrderNode position, final int index) {
		if (null == m_listeners) {
			return;
		}

		m_listeners.forEachItem(new CallbackList.ItemVisitor() {

			@Override
			public void visit(Object item) {
				((PortfolioListener) item).setCell(Portfolio.this, position, index);
			}
		});
	}

	/**
	 * Carries the indexes whose live state changed, after a viewport move or after an insert or
	 * delete shifted the window edges.
	 */
	private void notifyMove(final ColumnSelection positions) {
		if (null == m_listeners) {
			return;
		}

		m_listeners.forEachItem(new CallbackList.ItemVisitor() {
			public void visit(Object item) {
				((PortfolioListener) item).setColumns(Portfolio.this, positions);
			}
		});
	}

	/**
	 * Called for P rows and rows with unrecognised keys after the merge into the existing group;
	 * each listener receives clearCell with the merged details.
	 */
	private void notifyPositionAdded(final OrderNode position, final int index) {
		if (null == m_listeners) {
			return;
		}
		m_listeners.forEachItem(new CallbackList.ItemVisitor() {

			@Override
			public void visit(Object item) {
				((PortfolioListener) item).clearCell(Portfolio.this, position, index);
			}
		});
	}

	/**
	 * Called for D rows after the storage has already dropped the index.
	 */
	private void notifyPositionRemoved(final int index) {
		if (null == m_listeners) {
			return;
		}

		m_listeners.forEachItem(new CallbackList.ItemVisitor() {

			@Override
			public void visit(Object item) {
				((PortfolioListener) item).setRowPosition(Portfolio.this, index);
			}
		});
	}

	/**
	 * Reached only from a collapse request whose partition is found in the store.
	 */
	private void notifyPartitionExpanded(final app.fix.Account partition) {
		if (null == m_listeners) {
			return;
		}
		m_listeners.forEachItem(new CallbackList.ItemVisitor() {

			@Override
			public void visit(Object item) {
				((PortfolioListener) item).mergePartition(Portfolio.this, partition);
			}
		});
	}

	/**
	 * severe is true only when the failed message carries key J.
	 */
	private void notifyPortfolioError(final String message, final boolean severe) {
		if (null == m_listeners) {
			return;
		}
		m_listeners.forEachItem(new CallbackList.ItemVisitor() {

			@Override
			public void visit(Object item) {
				((PortfolioListener) item).setEnabled(message, severe);
			}
		});

	}

	/**
	 * Sent when a generation mismatch starts a full resync, so listeners can refresh before the
	 * new F snapshot arrives.
	 */
	private void notifyDataReset() {
		if (null == m_listeners) {
			return;
		}
		m_listeners.forEachItem(new CallbackList.ItemVisitor() {

			@Override
			public void visit(Object listener) {
				((PortfolioListener) listener).refresh();
			}
		});
	}

	/**
	 * newSize is the position from a flagged J reply and may be null.
	 */
	private void notifyViewportMoved(final Integer newSize) {
		if (null == m_listeners) {
			return;
		}
		m_listeners.forEachItem(new CallbackList.ItemVisitor() {

			@Override
			public void visit(Object item) {
				((PortfolioListener) item).setHeight(Portfolio.this, newSize);
			}
		});
	}

	/**
	 * Called once for each partition in an update that the store reports as stored, meaning
	 * updatePartition returned non-null.
	 */
	private void notifyPartitionUpdated(final app.fix.Account partition) {
		if (null == m_listeners) {
			return;
		}
		m_listeners.forEachItem(new CallbackList.ItemVisitor() {

			@Override
			public void visit(Object item) {
				((PortfolioListener) item).applyPartition(Portfolio.this, partition);
			}
		});
	}

	/**
	 * viewportClamped is true when an insert or delete moved the stored viewport start, and false
	 * after a server viewport move.
	 */
	private void notifySnapshotDone(final boolean viewportClamped) {
		if (null == m_listeners) {
			return;
		}
		m_listeners.forEachItem(new CallbackList.ItemVisitor() {

			@Override
			public void visit(Object item) {
				((PortfolioListener) item).setVisible(viewportClamped);
			}
		});
	}

	/**
	 * Receives every row message of the active subscription. It drops updates until a snapshot
	 * arrives, checks generation ids, requests a full resync on a gap and applies rows to
	 * m_storage, calling the listener notifications.
	 */
	private class PortfolioProcessor implements MessageListener {

		/**
		 * volatile so that requestMoveViewport2, which reads m_snapshotLoaded directly, sees the
		 * latest value.
		 */
		private volatile boolean m_snapshotLoaded;
		private volatile boolean m_fullResync;

		/**
		 * Clearing both flags makes the processor wait for a new flagged S or T snapshot and drops
		 * a pending resync.
		 */
		void reset() {
			m_snapshotLoaded = false;
			m_fullResync = false;
		}

		/**
		 * Keys drive the handling. Z replaces the partition tree. Other keys first apply partition
		 * updates, then wait for a snapshot. F resets the generation, and D and A must advance it.
		 * S, F and T load a snapshot, J reports a jump, and M moves the viewport. P, D, A and
		 * other keys with rows update single indexes, while an empty D clears the list.
		 */
		@Override
		public void onMessage(PortfolioRowMessage message) {
			final List rows = message.getItems();
			final String key = message.getKey();
			final Integer level = message.getLevel();
			final List partitions = message.getSections();
			// -1 marks a message without sections, which is only logged.
			final int partitionsNum = partitions == null ? -1 : partitions.size();

			final boolean isEnabled = Control.isAuthenticating();
			// A partition tree skips the snapshot gate entirely; processing then goes on to the
			// generation check and key handling below.
			if (AppLog.isSameString(key, "Z")) {
				// partition tree received
				if (isEnabled) {
					AppLog.debug("UPortfolioMainProcessor.onPortfolio(SUB_TYPE_PARTITION_TREE) partitionsNum=" + partitionsNum);
					AppLog.debug(" partitions=" + partitions);
				}
				updateCachedPartitions(message);
				updatePositionsHolder(message);

				Portfolio.this.notifyFullSnapshot(true);
			} else {
				// Partition updates are applied even while waiting for a snapshot; storageUpdated
				// only keeps the "ignored" debug line from being logged.
				PartitionStorage store = getPartitionStore();
				boolean storageUpdated = false;
				if (null != partitions && null != store) {
					if (isEnabled) {
						AppLog.debug("UPortfolioMainProcessor.onPortfolio() update for partitions: partitionsNum=" + partitionsNum);
						AppLog.debug(" partitions=" + partitions);
					}

					for (Iterator<app.fix.Account> i = partitions.iterator(); i.hasNext(); ) {
						app.fix.Account partition = i.next();
						app.fix.Account storedPartition = store.updatePartition(partition);
						if (storedPartition != null) {
							Portfolio.this.notifyPartitionUpdated(storedPartition);
							storageUpdated = true;
						}
					}
				}

				// Only a flagged S or a flagged T opens the gate; anything else before that
				// returns here after the partition updates.
				if (!m_snapshotLoaded) {
					if (message.isFlagged() && (AppLog.isSameString(key, "S") || AppLog.isSameString(key, "T"))) {
						m_snapshotLoaded = true;
					} else {
						if (!storageUpdated) AppLog.debug("Ignored - waiting for snapshot!");
						return;
					}
				}
				if (AppLog.isSameString(key, "E")) {
					updatePositionsHolder(message);
				}
			}

			// F always starts a fresh generation, so the check below accepts whatever level an F
			// message carries.
			if (AppLog.isSameString(key, "F")) {
				m_storage.resetGenId();
			}
			final boolean isFullResync = m_fullResync;
			// D and A must advance the generation by one; other keyed levels must repeat it. A
			// mismatch outside a resync starts one and drops the message; during a resync the
			// check still runs but only F gets past the next step.
			if (null != level) {
				final boolean deletedType = AppLog.isSameString(key, "D") || AppLog.isSameString(key, "A");
				if (!m_storage.checkGenId(level, deletedType) && !isFullResync) {
					requestFullSynch2(true);
					return;
				}
			}
			if (isFullResync && !AppLog.isSameString(key, "F")) {
				AppLog.debug("Ignored - fullSynchRequested");
				return;
			}

			// Reached only when no resync is pending or the message is the F reply that completes
			// it.
			m_fullResync = false;

			final int rowCount = rows.size();
			// Java binds && tighter than ||, so only S needs the flag here, while F and T qualify
			// without it. For an empty row list the count becomes 0, and a null count or position
			// reports an error.
			if (message.isFlagged() && AppLog.isSameString(key, "S") || AppLog.isSameString(key, "F") || AppLog.isSameString(key, "T")) {
				Integer position = message.getPosition();
				Integer count = rowCount > 0 ? message.getCount() : Integer.valueOf(0);

				if ((null == position || null == count)) {
					AppLog.logAlert("Missing viewport position or list size! viewportPosition=" + position + "; listSize=" + count);
					onKeyedMessage(TextTemplates.getText(TextTemplates.PORTFOLIO_ERROR), null);
					return;
				}
				// T first tries the update path, which rebuilds the snapshot; on success listeners
				// also get addRow. If that returns false, or the key is S or F, the plain snapshot
				// is applied, and a failure there reports an error.
				if (AppLog.isSameString(key, "T") && m_storage.applyPositionUpdates(rows, position.intValue(), count.intValue())) {
					updateCachedPartitions(message);
					updatePositionsHolder(message);
					Portfolio.this.notifyFullSnapshot(false);
					Portfolio.this.notifyPortfolioChanged();
				} else {
					if (!m_storage.applyPositionSnapshot(rows, position.intValue(), count.intValue())) {
						onKeyedMessage(TextTemplates.getText(TextTemplates.PORTFOLIO_ERROR), null);
						return;
					}
					updateCachedPartitions(message);
					updatePositionsHolder(message);
					Portfolio.this.notifyFullSnapshot(false);
				}
			} else if (message.isFlagged() && AppLog.isSameString(key, "J")) {
				Integer position = message.getPosition();
				Portfolio.this.notifyViewportMoved(position);
			} else if (AppLog.isSameString(key, "M")) {
				try {
					Integer position = message.getPosition();
					if (null == position) {
						AppLog.logAlert("Move viewport missing pos!");
						onKeyedMessage(TextTemplates.getText(TextTemplates.PORTFOLIO_ERROR), null);
						return;
					}
					int[] tbRemoved = m_storage.moveViewport(position.intValue());
					int[] tbAdded = new int[rowCount];
					for (int i = 0; i < rowCount; i++) {
						OrderNode detail = (OrderNode) rows.get(i);
						int index = Integer.parseInt(detail.getMinTick());
						m_storage.updatePosition(detail, index);
						tbAdded[i] = index;
					}
					Portfolio.this.notifyMove(new ColumnSelection(tbAdded, tbRemoved, Portfolio.this));
					Portfolio.this.notifySnapshotDone(false);
				} catch (Exception e) {
					AppLog.logError("Failed to process portfolio move!", e);
					Portfolio.this.notifyPortfolioError(TextTemplates.getText(TextTemplates.PORTFOLIO_ERROR), false);
				}
			} else if (rowCount > 0) {
				try {

					PartitionStorage store = getPartitionStore();
					String positionsHolderId = store != null ? store.getPositionsHolderId() : null;
					if (store != null && positionsHolderId == null) {
						AppLog.debug("ignored positions update - no storage or no positionsHolder. " + rows);
						return;
					}

					for (Iterator i = rows.iterator(); i.hasNext(); ) {
						OrderNode detail = (OrderNode) i.next();
						int index = Integer.parseInt(detail.getMinTick());

						if (AppLog.isSameString(key, "P")) {
							PortfolioGroup column = m_storage.updatePosition(detail, index);
							Portfolio.this.notifyPositionAdded(column.buildDetails(), index);
						} else if (AppLog.isSameString(key, "D")) {
							m_storage.removePosition(index);
							Portfolio.this.notifyPositionRemoved(index);
							// Deletes and inserts shift later indexes, so the live window edges
							// are rechecked after each one.
							notifyPositionsMoved();
						} else if (AppLog.isSameString(key, "A")) {
							PortfolioGroup column = m_storage.addPosition(detail, index, level);
							Portfolio.this.notifyPositionChanged(column.buildDetails(), index);
							notifyPositionsMoved();
						} else {
							PortfolioGroup column = m_storage.updatePosition(detail, index);
							Portfolio.this.notifyPositionAdded(column.buildDetails(), index);
						}
					}
				} catch (Exception e) {
					AppLog.logError("Failed to process portfolio update!", e);
					Portfolio.this.notifyPortfolioError(TextTemplates.getText(TextTemplates.PORTFOLIO_ERROR), false);
				}
			} else if (rowCount == 0 && AppLog.isSameString(key, "D")) {
				m_storage.clearPositions();
				Portfolio.this.notifyFullSnapshot(false);
				notifyPositionsMoved();
			}
		}

		/**
		 * A message with sections replaces the shared store with a new PartitionStorage; one
		 * without sections keeps the old store.
		 */
		private void updateCachedPartitions(PortfolioRowMessage message) {
			List<app.fix.Account> partitions = message.getSections();
			if (partitions != null) {
				getControl().setPartitionStorage(new PartitionStorage(partitions));
			}
		}

		/**
		 * The label becomes the positions holder only when it is non-empty, so a message without
		 * one keeps the current holder.
		 */
		private void updatePositionsHolder(PortfolioRowMessage message) {

			PartitionStorage store = getPartitionStore();
			if (store != null) {
				String positionsHolderId = message.getLabel();
				if (AppLog.isNotEmpty(positionsHolderId)) {
					store.setPositionsHolderId(positionsHolderId);
				}
			}
		}

		/**
		 * The viewport start is read before and after collectChangedMove because that call clamps
		 * it. Listeners get setVisible(true) only when the clamp actually moved the start.
		 */
		private void notifyPositionsMoved() {
			final int oldStart = m_storage.getViewportStart();
			final ColumnSelection columnSelection = m_storage.collectChangedMove();
			if (null != columnSelection) {
				Portfolio.this.notifyMove(columnSelection);
			}
			final int newStart = m_storage.getViewportStart();
			if (oldStart != newStart) {
				Portfolio.this.notifySnapshotDone(true);
			}
		}

		/**
		 * Also called internally with a localized error text and a null message, which gives
		 * severe=false.
		 */
		@Override
		public void onKeyedMessage(String key, PortfolioRowMessage message) {
			AppLog.logAlert("UPortfolioProcessor  failed!:" + key);
			Portfolio.this.notifyPortfolioError(key, message != null && AppLog.isSameString(message.getKey(), "J"));
		}

		/**
		 * Setting m_fullResync before sending makes onMessage drop every message except F until
		 * the fresh list arrives. The request reuses the current viewport start and the stored
		 * sort settings.
		 */
		private void requestFullSynch2(final boolean notifyListeners) {
			AppLog.debug("requestFullSynch() notify=" + notifyListeners);
			m_fullResync = true;

			if (notifyListeners) {
				Portfolio.this.notifyDataReset();
			}
			PortfolioMessage message = PortfolioMessage.createFilterRequest(c_portfolioType, m_storage.getViewportStart(), m_sortingType, m_reverseSort, m_absSorted);
			Portfolio.this.sendRequest(message);
		}
	}

	/**
	 * Triggered only when a T message was applied through applyPositionUpdates.
	 */
	private void notifyPortfolioChanged() {
		if (null == m_listeners) {
			return;
		}
		m_listeners.forEachItem(new CallbackList.ItemVisitor() {

			public void visit(Object item) {
				((PortfolioListener) item).addRow(Portfolio.this);
			}
		});
	}

	/**
	 * Holds one PortfolioGroup per list index plus the viewport state. m_lock guards replacing the
	 * list and the viewport start; updatePosition and the live-area helpers read some values
	 * without it.
	 */
	private static class PortfolioStorage {

		private final Object m_lock = new Object();
		private List<PortfolioGroup> m_positions = new ArrayList<PortfolioGroup>();
		/**
		 * Map shared with every PortfolioGroup this storage creates or merges;
		 * applyPositionUpdates looks groups up in it by row symbol.
		 */
		private Map<String, PortfolioGroup> m_positionsById = new HashMap<String, PortfolioGroup>();
		private int m_viewportStart = 0;
		/**
		 * Defaults to 1 until subscribe sets the real height; the live window spans three heights.
		 */
		private int m_viewportHeight = 1;
		/**
		 * null means no generation is known yet, so the next checkGenId accepts any value.
		 */
		private Integer m_genId;

		void setViewportHeight(int viewportHeight) {
			this.m_viewportHeight = viewportHeight;
		}

		List<PortfolioGroup> getPositions() {
			return m_positions;
		}

		int getViewportStart() {
			return m_viewportStart;
		}


		/**
		 * Replaces the list rather than clearing it, so a list already handed out by getPositions
		 * keeps its old contents.
		 */
		void clearPositions() {
			synchronized (m_lock) {
				m_positions = new ArrayList<PortfolioGroup>();
			}
		}

		/**
		 * For each incoming row whose symbol matches a stored group, the group's copyMissingInto
		 * runs on the row before the rows are applied as a normal snapshot. The result is always
		 * the snapshot's result.
		 */
		boolean applyPositionUpdates(List<OrderNode> rowSet, int viewportStart, int listCount) {
			for (Iterator<OrderNode> iterator = rowSet.iterator(); iterator.hasNext(); ) {
				OrderNode row = iterator.next();
				PortfolioGroup position = m_positionsById.get(row.getSymbol());
				if (position != null) {
					position.copyMissingInto(row);
				}
			}

			return applyPositionSnapshot(rowSet, viewportStart, listCount);
		}

		public String toString() {
			return "Storage[m_viewportStart=" + m_viewportStart + ", m_viewportHeight=" + m_viewportHeight + "]";
		}

		/**
		 * Rows belong at consecutive indexes starting from the first row's POSITION_INDEX. For
		 * example, with a list count of 50, five rows and offset 10, indexes 10 to 14 get details
		 * and the other 45 groups get null. With no rows, the offset -1 and size 0 fill no index.
		 * The live flags follow the window, and the generation is reset because this is a new
		 * baseline.
		 */
		boolean applyPositionSnapshot(List<OrderNode> rowSet, int viewportStart, int listCount) {
			int offset;
			try {
				offset = rowSet.isEmpty() ? -1 : Integer.parseInt(MessageFields.POSITION_INDEX.getValue(rowSet.get(0)));
			} catch (NumberFormatException nfe) {
				AppLog.logAlert("Failed to parse position index!");
				return false;
			}

			final int maxIndex = rowSet.size();
			final int liveStart = computeLiveStart(viewportStart, listCount, m_viewportHeight);
			final int liveEnd = computeLiveEnd(viewportStart, listCount, m_viewportHeight);
			final List<PortfolioGroup> positions = new ArrayList<PortfolioGroup>(listCount);
			for (int i = 0; i < listCount; i++) {
				boolean live = i >= liveStart && i <= liveEnd;
				OrderNode detail = null;
				if (i >= offset && i <= offset + maxIndex - 1) {
					detail = rowSet.get(i - offset);
				}
				PortfolioGroup position = new PortfolioGroup(detail, live, m_positionsById);
				positions.add(position);
			}
			synchronized (m_lock) {
				m_viewportStart = viewportStart;
				this.m_positions = positions;
			}
			resetGenId();
			return true;
		}

		/**
		 * Inserts at index, which shifts later rows up, then turns the new group off if it falls
		 * outside the live window computed with the larger count.
		 */
		PortfolioGroup addPosition(OrderNode detail, int index, Integer level) {
			PortfolioGroup position = new PortfolioGroup(detail, true, m_positionsById);
			int listCount;
			int viewportStart;
			synchronized (m_lock) {
				m_positions.add(index, position);
				listCount = m_positions.size();
				viewportStart = m_viewportStart;
			}
			boolean live;
			int liveStart = computeLiveStart(viewportStart, listCount, m_viewportHeight);
			if (index <= computeLiveEnd(viewportStart, listCount, m_viewportHeight) && index >= liveStart) {
				live = true;
			} else {
				live = false;
			}
			if (!live) {
				position.setLive(false);
			}
			if (Control.isAuthenticating())
				AppLog.logWithFlag("Position " + index + " added as live=" + live, true);
			return position;
		}

		/**
		 * Merges the row into the existing group at index. If the merge leaves updates pending
		 * where there were none before, Control.notifyContractHalted is called once for that
		 * change.
		 */
		PortfolioGroup updatePosition(OrderNode detail, int index) {
			PortfolioGroup position = m_positions.get(index);
			boolean pending = position.hasPendingUpdates();
			position.mergeFrom(detail, m_positionsById);
			if (position.hasPendingUpdates() && !pending) {
				Control control = getControl();
				control.notifyContractHalted(position.getPosition(), position.getPartitionId());
			}
			return position;
		}

		void removePosition(int index) {
			synchronized (m_lock) {
				m_positions.remove(index);
			}
		}

		/**
		 * Only the four window edges are checked, because a single insert or delete shifts the
		 * window by at most one row. Example: window 10 to 39, insert at 5; the former row 9 is
		 * now at 10 and turns live, and the former 39 is now at 40 and turns off. The viewport is
		 * clamped after the edges are computed, and the result is null when nothing changed or the
		 * list is empty.
		 */
		private ColumnSelection collectChangedMove() {
			if (0 == m_positions.size()) {
				return null;
			}
			List<OrderNode> positions = new ArrayList<OrderNode>(4);
			List<Integer> indexes = new ArrayList<Integer>(4);
			synchronized (this.m_lock) {
				int listCount = m_positions.size();
				int viewportStart = m_viewportStart;
				int liveStart = computeLiveStart(viewportStart, listCount, this.m_viewportHeight);
				int liveEnd = computeLiveEnd(viewportStart, listCount, this.m_viewportHeight);
				if (liveStart > 0) {
					collectChangedPosition(m_positions.get(liveStart - 1), liveStart - 1, positions, indexes, false);
				}
				if (liveEnd < listCount - 1) {
					collectChangedPosition(m_positions.get(liveEnd + 1), liveEnd + 1, positions, indexes, false);
				}
				collectChangedPosition(m_positions.get(liveStart), liveStart, positions, indexes, true);
				collectChangedPosition(m_positions.get(liveEnd), liveEnd, positions, indexes, true);
				if (Control.isAuthenticating())
					AppLog.logWithFlag("LStart:" + liveStart + " lEnd:" + liveEnd + " size:" + listCount, true);
			}
			ColumnSelection columnSelection = null;
			if (positions.size() > 0) {
				OrderNode[] details = new OrderNode[positions.size()];
				int[] indexArr = new int[positions.size()];
				for (int i = 0; i < indexArr.length; i++) {
					details[i] = positions.get(i);
					indexArr[i] = indexes.get(i).intValue();
				}
				columnSelection = new ColumnSelection(indexArr, details);
			}
			this.clampViewport();
			return columnSelection;
		}

		/**
		 * Flips the live flag when it differs from liveWanted and records the updated details and
		 * index; the return value is not used here.
		 */
		private PortfolioGroup collectChangedPosition(PortfolioGroup position, int index, List<OrderNode> positions, List<Integer> indexes, boolean liveWanted) {
			if (position.isLive() != liveWanted) {
				position.setLive(!position.isLive());
				positions.add(position.buildDetails());
				indexes.add(new Integer(index));
				return position;
			}
			return null;
		}

		/**
		 * Keeps the start within the list. For example, count 25, height 10 and start 20 become
		 * 15; a count of 5 with height 10 gives -5 and then 0.
		 */
		private boolean clampViewport() {
			synchronized (this.m_lock) {
				boolean moved = false;
				int listCount = m_positions.size();
				if (m_viewportStart > listCount - this.m_viewportHeight) {
					m_viewportStart = listCount - this.m_viewportHeight;
					moved = true;
				}
				if (m_viewportStart < 0) {
					m_viewportStart = 0;
					moved = true;
				}
				return moved;
			}
		}

		public void resetGenId() {
			this.m_genId = null;
		}

		// Generation ids cycle through 0..9: add and delete updates must advance by one, other updates must repeat it.
		boolean checkGenId(Integer genId, boolean monotonic) {
			if (null == this.m_genId) {
				this.m_genId = genId;
			} else {
				boolean valid = true;
				if (monotonic) {
					int nextGenId = (this.m_genId.intValue() + 1) % 10;
					if (genId.intValue() == nextGenId) {
						this.m_genId = genId;
					} else {
						AppLog.debug("GenId failed exp:" + nextGenId + " inc:" + genId);
						valid = false;
					}
				} else {
					if (genId.intValue() != this.m_genId.intValue()) {
						valid = false;
					}
					if (!valid) {
						AppLog.debug("GenId failed eq:" + this.m_genId + " inc:" + genId);
					}
				}
				return valid;
			}
			return true;
		}

		/**
		 * Sets 5 when no generation is known; otherwise it lowers the stored value by one, so
		 * after stored 4 becomes 3, the next D or A must carry 4.
		 */
		void advanceGenId() {
			if (null == this.m_genId) {
				m_genId = new Integer(5);
			} else {
				m_genId = new Integer(m_genId.intValue() - 1);
			}
		}

		/**
		 * The removed range is the part of the old window that the new one does not cover.
		 * Example: count 100, height 10 and start 20 give live 10 to 39; moving to 25 gives live
		 * 15 to 44, so 10 to 14 are removed. Moving to 15 gives live 5 to 34 and removes 35 to 39.
		 * The result is null when nothing is removed.
		 */
		int[] moveViewport(int newViewportStart) {
			synchronized (this.m_lock) {
				int listCount = m_positions.size();
				int liveStart = computeLiveStart(m_viewportStart, listCount, m_viewportHeight);
				int liveEnd = computeLiveEnd(m_viewportStart, listCount, m_viewportHeight);
				m_viewportStart = newViewportStart;
				int newLiveStart = computeLiveStart(m_viewportStart, listCount, m_viewportHeight);
				int newLiveEnd = computeLiveEnd(m_viewportStart, listCount, m_viewportHeight);
				int removeStart = adjustViewportEnd(liveStart, newLiveStart, newLiveEnd, listCount);
				int removeEnd = adjustViewportStart(liveEnd, newLiveStart, newLiveEnd);
				int removeCount = removeEnd - removeStart + 1;
				int[] removedIndexes = null;
				if (removeCount > 0) {
					removedIndexes = new int[removeCount];
				}
				for (int i = removeStart; i <= removeEnd; i++) {
					m_positions.get(i).setLive(false);
					removedIndexes[i - removeStart] = i;
				}
				for (int i = newLiveStart; i <= newLiveEnd; i++) {
					m_positions.get(i).setLive(true);
				}
				return removedIndexes;
			}
		}

		/**
		 * If the old window start lies inside the new window, removal starts just after the new
		 * end; otherwise it starts at the old start.
		 */
		private int adjustViewportEnd(int liveStart, int newLiveStart, int newLiveEnd, int listCount) {
			return liveStart >= newLiveStart && liveStart <= newLiveEnd ? Math.min(listCount, newLiveEnd + 1) : liveStart;
		}

		/**
		 * If the old window end lies inside the new window, removal ends just before the new
		 * start; otherwise it ends at the old end.
		 */
		private int adjustViewportStart(int liveEnd, int newLiveStart, int newLiveEnd) {
			return liveEnd >= newLiveStart && liveEnd <= newLiveEnd ? Math.max(0, newLiveStart - 1) : liveEnd;
		}

		// Live rows span one viewport height before and after the visible rows.
		static int computeLiveStart(int viewportStart, int listCount, int m_viewportHeight) {
			return Math.max(0, (viewportStart >= listCount ? listCount - 1 : viewportStart) - m_viewportHeight);
		}

		static int computeLiveEnd(int viewportStart, int listCount, int m_viewportHeight) {
			return Math.min(viewportStart - 1 + m_viewportHeight * 2, listCount - 1);
		}

		/**
		 * A move needs no request while the new start is not before the live start and at least
		 * one viewport height of live rows remains below it, or while the live end would stay the
		 * same. Example: start 20, count 100, height 10 give live 10 to 39; 25 passes, while 35
		 * fails because 35 > 29 and its live end, 54, differs from 39.
		 */
		boolean isInLiveArea(int newViewportStart) {
			boolean isEnabled = Control.isAuthenticating();

			int storageViewportHeight = m_viewportHeight;
			int storageViewportPos;
			int storageSize;
			synchronized (m_lock) {
				storageSize = m_positions.size();
				storageViewportPos = m_viewportStart;
			}
			if (isEnabled)
				AppLog.debug("inLiveArea(newViewportStart=" + newViewportStart + ") storageSize=" + storageSize + "; storageViewportPos=" + storageViewportPos + "; storageViewportHeight=" + storageViewportHeight);

			int liveEnd = computeLiveEnd(storageViewportPos, storageSize, storageViewportHeight);
			int newLiveEnd = computeLiveEnd(newViewportStart, storageSize, storageViewportHeight);
			int liveStart = computeLiveStart(storageViewportPos, storageSize, storageViewportHeight);
			if (isEnabled)
				AppLog.debug(" liveEnd=" + liveEnd + "; newLiveEnd=" + newLiveEnd + "; liveStart=" + liveStart);

			boolean inLiveArea;
			if (newViewportStart >= liveStart && (newViewportStart <= liveEnd - storageViewportHeight || liveEnd == newLiveEnd)) {
				inLiveArea = true;
			} else {
				inLiveArea = false;
			}
			if (Control.isAuthenticating())
				AppLog.logWithFlag("In live area: " + inLiveArea + " nViewport" + newViewportStart + " oldV:" + storageViewportPos + " liveS:" + liveStart + " liveE" + liveEnd, true);
			return inLiveArea;
		}
	}

	/**
	 * Cancels any pending delayed move first. A move that stays in the live area is dropped unless
	 * immediately is set. An immediate move to a new position is sent at once; every other case,
	 * including an immediate repeat of the last position, is sent after 100 ms, unless a later
	 * call cancels it first.
	 */
	public void requestMoveViewport2(final int viewportPos, boolean immediately) {
		boolean isEnabled = Control.isAuthenticating();
		if (isEnabled)
			AppLog.debug("UPortfolio requestMoveViewport() viewportPos=" + viewportPos + "; forced=" + immediately + "; m_lastMoveViewportRequested=" + m_lastMoveViewportRequested);

		if (null == m_snapshot) {
			AppLog.logAlert("Move viewport attempt on unsubscribed portfolio!");
			return;
		}
		if (viewportPos < 0) {
			AppLog.logAlert("Invalid viewport position" + viewportPos);
			return;
		}

		// Moves are skipped until a snapshot has loaded, so storage indexes always refer to a
		// received list.
		if (m_processor != null && !m_processor.m_snapshotLoaded) {
			AppLog.debug("Skip viewport move due to missing snapshot! pos:" + viewportPos);
			return;
		}

		if (null != m_moveTimer) {
			m_moveTimer.cancel();
			m_moveTimer = null;
		}
		if (!immediately && m_storage.isInLiveArea(viewportPos)) {
			if (isEnabled)
				AppLog.debug(" ignored - still in live area - do nothing");
		} else if (immediately && m_lastMoveViewportRequested != viewportPos) {
			if (isEnabled)
				AppLog.debug(" requestMoveViewportInt...");
			requestMoveViewportInt2(viewportPos);
		} else {
			if (isEnabled)
				AppLog.debug(" timer.runLater requestMoveViewportInt(viewportPos=" + viewportPos + ")...");
			m_moveTimer = Scheduler.schedule("UPorfolioMoveTimer", 100L, new Runnable() {
				@Override
				public void run() {
					if (isEnabled)
						AppLog.debug(" requestMoveViewportInt delayed...");
					requestMoveViewportInt2(viewportPos);
				}
			});
		}
	}


	/**
	 * Notifies listeners with refresh and asks for a full list; it does nothing before subscribe
	 * has created a processor.
	 */
	public void requestFullSnapshot() {
		if (m_processor != null) {
			m_processor.requestFullSynch2(true);
		}
	}

	@Override
	public String toString() {
		return "UPortfolio [mode=" + m_mode + ", account=" + account + ", portfolioType=" + c_portfolioType + ", sortingType=" + m_sortingType + ", reverseSort=" + m_reverseSort
				+ ", absSorted=" + m_absSorted + "]";
	}

	/**
	 * Fails with a NullPointerException before subscribe has created the storage.
	 */
	public void decrementGenId() {
		m_storage.advanceGenId();
	}
}
