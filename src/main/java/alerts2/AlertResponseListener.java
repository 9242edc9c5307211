/*
 * Receives either an error text or a parsed alert response.
 */
package alerts2;

public interface AlertResponseListener {

    void onError(String msg);

    void onAlerts(AlertResponse resp);
}
