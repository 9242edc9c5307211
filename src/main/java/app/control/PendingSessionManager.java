package app.control;

import app.prompt.ContractSpec;

/**
 * Cache whose records are keyed "QQ" followed by a counter.
 */
class PendingSessionManager extends MarketDataCache {

	/**
	 * The counter is shared by all instances and not synchronized. It yields QQ1, QQ2 and so on.
	 */
	private static int pendingCounter = 1;

	@Override
	protected ContractRecord createRecord(ContractSpec contractSpec) {
		final ContractRecord contractRecord = new ContractRecord(contractSpec, nextPendingId());
		// Keep-alive is set, just as for SessionManager records.
		contractRecord.setKeepAlive(true);
		return contractRecord;
	}
	
	private String nextPendingId() {
		String key = "QQ"+ (pendingCounter++);
		return key;
	}
}
