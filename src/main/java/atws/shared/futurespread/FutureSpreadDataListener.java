package atws.shared.futurespread;

import atws.shared.activity.contracts.ContractSelectedParcelable;

import java.util.List;

/**
 * Receives the future spreads that the subscription loaded and the contract that was picked.
 */
public interface FutureSpreadDataListener {
    void setData(List<FutureSpread> dataList);

    void onContractSelected(ContractSelectedParcelable contract, boolean add, boolean fromQueryContractActivity);
}
