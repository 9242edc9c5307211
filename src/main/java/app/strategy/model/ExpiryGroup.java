/*
 * Pairs an expiry value with the contract groups that the strategy parser collected under it; both
 * are set once, and the list is kept as given.
 */
package app.strategy.model;

import java.util.List;

public class ExpiryGroup
{
    private final long expiry;

    private final List<ContractGroup> groups;

    public long getExpiry() {
        return expiry;
    }

    public List<ContractGroup> getGroups() {
        return groups;
    }

    public ExpiryGroup(final long expiry, final List<ContractGroup> groups) {
        this.expiry = expiry;
        this.groups = groups;
    }
}
