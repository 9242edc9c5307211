package atws.shared.ui.table;

import ar.valsarex.ConnectionInfo;

/**
 * Table row that stands for one contract: its spec, the connection its data comes over and the
 * texts shown for it.
 */
public interface ContractRow {
    String getSpecString();

    ConnectionInfo getConnectionInfo();

    Object getSessionInfo();

    Object getContractKey();

    String getExchange();

    String getCurrency();

    String getDisplayText();
}
