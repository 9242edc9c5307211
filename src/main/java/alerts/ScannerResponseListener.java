/*
 * Receives a parsed scanner response, or plain text instead.
 */
package alerts;

public interface ScannerResponseListener {

    void onResponse(ScannerResponse response);

    void onMessage(String msg);
}
