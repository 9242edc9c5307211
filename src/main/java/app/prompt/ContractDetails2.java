package app.prompt;

/**
 * Base of the contract query caches: told when an item of a server id changes, and copied into a
 * clone of the cache.
 */
public abstract class ContractDetails2 {

    /**
     * True when the queries are keyed by conid and conid exchange rather than by symbol and sec type.
     */
    private boolean conidBased;

    protected abstract void onItemChanged(int serverId);

    protected boolean isConidBased() {
        return conidBased;
    }

    /**
     * The base hands on only how queries are keyed; subclasses copy the rest of their state.
     */
    protected void copyTo(ContractDetails2 target) {
        target.conidBased = conidBased;
    }
}
