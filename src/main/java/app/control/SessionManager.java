package app.control;

import fields.FieldIds;
import fields.FieldSet;
import mktdata.MarketDataItem;
import app.prompt.ContractSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of query-session records, keyed "QS" followed by a counter.
 */
public class SessionManager extends MarketDataCache implements RequestSource {

	private static final FieldSet PRIMARY_FIELDS = new FieldSet(
			FieldIds.SYMBOL, FieldIds.LAST_PRICE, FieldIds.CHANGE, FieldIds.BID, FieldIds.ASK, FieldIds.BID_SIZE, 
			FieldIds.ASK_SIZE, FieldIds.VOLUME, FieldIds.HIGH, FieldIds.LOW, FieldIds.OPEN, FieldIds.CLOSE, FieldIds.LAST_SIZE,
			FieldIds.CHANGE_PERCENT, FieldIds.AVAILABILITY, FieldIds.DESCRIPTION
	);

	public static final FieldSet PUBLIC_FIELDS = new FieldSet(
			FieldIds.COMPANY_NAME, FieldIds.EXCHANGE, FieldIds.CURRENCY, FieldIds.INDUSTRY
	);
	private static final FieldSet ALL_FIELDS = new FieldSet(PRIMARY_FIELDS, PUBLIC_FIELDS);
	/** The field of a record's trading session: the state of its market data. */
	public static final Integer SESSION_INFO = FieldIds.MARKET_DATA_STATE;

	/**
	 * The counter is static and not synchronized, so all instances share the key sequence. Keys go
	 * QS1, QS2 and so on.
	 */
	private static int sessionCounter = 1;


	public static boolean isQuickSession(ContractRecord contractRecord) {
		// Works only when getKey is non-null. It relies on the "QS" prefix that createRecord adds.
		return contractRecord!=null && contractRecord.getKey().startsWith("QS");
	}

	/** @return A Query session created for the given contract. */
	public ContractRecord openSession(String key) {
		return getOrCreate(new ContractSpec( key ), null, null);
	}



	private Map<String,EventReceiver> handlers = new ConcurrentHashMap<String,EventReceiver>();
	private Map<String,MktDataAvailability> strategies = new ConcurrentHashMap<String,MktDataAvailability>();	

	@Override
	public FieldSet getFieldSet() {
		return ALL_FIELDS;
	}

	@Override
	protected ContractRecord createRecord(ContractSpec contractSpec) {
		String key = "QS"+ (sessionCounter++);
		ContractRecord contractRecord = new ContractRecord(contractSpec, key);
		// Keep-alive is set on every session record.
		contractRecord.setKeepAlive(true);
		return contractRecord;
	}

	/**
	 * Attaches the record with its receiver and strategy, or detaches it when either of them is null.
	 * @param contractRecord record to attach or detach
	 * @param eventReceiver Notified on any changes made to that record.
	 * @param strategy availability kept for the record
	 * @return true when the record was detached or its snapshot flag was newly set
	 */
	public boolean attach(ContractRecord contractRecord, EventReceiver eventReceiver, MktDataAvailability strategy) {
		// Detaching removes the handler but leaves the strategy in place, so getMarketDataList can
		// still visit the key.
		if(null == eventReceiver || null == strategy) {
			contractRecord.removeList(this, true);
			this.handlers.remove(contractRecord.getSessionKey());
			return true;
		}

		String sessionKey = contractRecord.getSessionKey();
		strategies.put(sessionKey, strategy);
		handlers.put(sessionKey, eventReceiver);

		// wasPending is true only when this call changed the flag from false to true. The second
		// compareAndSet re-sets it if addList cleared it.
		boolean wasPending = contractRecord.getSnapshotPending().compareAndSet(false, true);
		if(wasPending) {
			contractRecord.addList( this, true );
			contractRecord.getSnapshotPending().compareAndSet(false, true);
		}
		return wasPending;
	}


	/**
	 * Returns the record details of the cached records whose strategy is not PRIMARY, and of the PRIMARY ones whose
	 * snapshot is pending.
	 */
	@Override
	public List<MarketDataItem> getMarketDataList() {
		final List<MarketDataItem> list = new ArrayList<MarketDataItem>();

		for (final Map.Entry<String,MktDataAvailability> entry : this.strategies.entrySet()) {
			// Skips records no longer in the cache, PRIMARY records without a pending snapshot and records without details.
			final ContractRecord record = findByServerId(entry.getKey());
			if(null==record) continue;
			if( MktDataAvailability.PRIMARY.equals(entry.getValue()) && !record.getSnapshotPending().get() ) continue;

			final MarketDataItem recordDetails = record.createRecordDetails();
			if(null==recordDetails) continue;

			list.add(recordDetails);
		}
		return list;
	}


	/** Registers the handler and notifies the handler immediately */
	public void registerHandler(ContractRecord contractRecord, EventReceiver eventReceiver) {
		this.handlers.put(contractRecord.getSessionKey(), eventReceiver);
		// The handler is notified at once with the record's current state.
		notifyHandler(contractRecord);
	}


	@Override
	public void notifyHandler(ContractRecord contractRecord) {
		EventReceiver eventReceiver = this.handlers.get(contractRecord.getSessionKey());
		if(eventReceiver!=null) {
			eventReceiver.onEvent( contractRecord );
		}
	}

	/** Resets every record; PRIMARY records only when their snapshot was pending, and then notifies their handler. */
	@Override
	public void setAllEnabled(boolean enabled) {
		for (final ContractRecord contractRecord : byServerKeyCache.values()) {
			if(! MktDataAvailability.PRIMARY.equals(this.strategies.get( contractRecord.getSessionKey() )) ) {
				contractRecord.reset(enabled);
			}
			else if(contractRecord.getSnapshotPending().getAndSet(false)) {
				contractRecord.reset(enabled);
				notifyHandler( contractRecord );
			}
		}
	}
}
