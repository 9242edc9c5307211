/*
 * Holds one group of contracts built by the strategy parser, together with the group's description
 * and expiry; the contract list is stored as given, not copied.
 */
package app.strategy.model;

import java.util.List;

public class ContractGroup
{
    private final List<ContractInfo> contracts;

    public List<ContractInfo> getContracts() {
        return contracts;
    }

    public String getDescription() {
        return description;
    }

    public Long getExpiry() {
        return expiry;
    }

    private final String description;

    private final Long expiry;

    public ContractGroup(final List<ContractInfo> contracts, final String description, final Long expiry) {
        this.contracts = contracts;
        this.description = description;
        this.expiry = expiry;
    }
}
