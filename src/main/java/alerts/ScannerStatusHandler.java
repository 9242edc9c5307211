/*
 * Passes text to the listener's onMessage, and parses each full message into a ScannerResponse on
 * the calling thread before handing it to onResponse.
 */
package alerts;

import handlers.MessageHandler;

import messages.MessageProxy;

public class ScannerStatusHandler extends MessageHandler {

    private final ScannerResponseListener listener;

    public ScannerStatusHandler(ScannerResponseListener listener) {
        this.listener = listener;
    }

    @Override
    protected void showMessage(String msg) {
        listener.onMessage(msg);
    }

    @Override
    protected void handleMessage(MessageProxy proxy) {
        listener.onResponse(new ScannerResponse(proxy));
    }
}
