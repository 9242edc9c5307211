/*
 * Callback that receives one Entry of scanner details.
 */
package alerts;

public interface ScannerDetailsListener {

    void onDetails(Entry details);

}
