/*
 * Callback for a symbol list and for a list of contract specs.
 */
package alerts;

import app.prompt.ContractSpec;

import java.util.List;

public interface ScannerItemsListener {

    void onSymbols(String[] symbols);

    void onItems(List<ContractSpec> contracts);

}
