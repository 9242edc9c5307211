/*
 * Receives symbol arrays and parsed scanner result messages.
 */
package alerts;

public interface ScannerResultListener {

    void onSymbols(String[] symbols);

    void onResult(ScannerMessage result);
}
