/*
 * Callback for a symbol list and for a coded, named group of entries.
 */
package alerts;

import java.util.List;

public interface ScannerGroupListener {

    void onSymbols(String[] symbols);

    void onGroup(String code, String name, List<Entry> items);
}
