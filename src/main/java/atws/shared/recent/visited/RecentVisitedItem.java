package atws.shared.recent.visited;

import atws.shared.recent.RecentEntry;

/**
 * A recently visited contract: its contract id and when it was visited.
 */
public class RecentVisitedItem extends RecentEntry {
    public RecentVisitedItem(String contractId, long date) {
        super(contractId, date);
    }

    public String getContractId() {
        return getKey();
    }

    @Override
    protected String getKeyColumn() {
        return RecentVisitedDatabase.CONIDEX_COLUMN;
    }

    @Override
    protected String getDateColumn() {
        return RecentVisitedDatabase.DATE_COLUMN;
    }
}
