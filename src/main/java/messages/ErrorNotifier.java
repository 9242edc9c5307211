/*
 * Keeps one static error listener and, on each notification, calls its onError from a new thread.
 */
package messages;

public class ErrorNotifier {

    private static ErrorListener listener;

    public static void setListener(ErrorListener newListener) {
        listener = newListener;
    }

    public static interface ErrorListener {
        public void onError();
    }

    public static void notifyListener() {
        if (listener != null) {
            // Each notification starts its own thread, so notifyListener returns without waiting
            // for onError to finish.
            new Thread("FixErrorHandler.notify") {
                @Override
                public void run() {
                    listener.onError();
                }
            }.start();
        }
    }

}
