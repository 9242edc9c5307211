package app.prompt;

/**
 * Base of the contract query caches: told when an item of a server id changes, and copied into a
 * clone of the cache.
 */
public abstract class ContractDetails2 {

    protected abstract void onItemChanged(int serverId);

    /**
     * The base keeps no state of its own, so a clone needs nothing from it; subclasses copy theirs.
     */
    protected void copyTo(ContractDetails2 target) {
    }
}
