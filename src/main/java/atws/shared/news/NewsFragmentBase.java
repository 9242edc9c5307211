/*
 * Base for news screens tied to an activity's state that run one-off details requests and delay
 * their progress indicators. requestDetails and requestDetailsLater restart the single
 * NewsDetailsRequest, which cancels its previous collector on the worker thread and asks Control
 * for details; its progress dialog appears only if no answer comes within 2000 ms. A result is set
 * on the caller's NewsDetailsCallback and run on the UI thread, and an error text goes to the text
 * dialog state. hourGlassTimer holds the latest scheduled delay from either progress state, and
 * cancelHourGlass stops whatever it holds. setPendingDetails hands already-loaded details to an
 * action that saves and opens them.
 */
package atws.shared.news;

import android.app.Activity;

import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.app.WorkerThread;
import atws.shared.persistent.NewsFileManager;
import app.control.Control;
import app.core.AppLog;
import app.core.Scheduler;
import app.news.NewsDetailsCollector;
import app.news.NewsDetailsCollector.NewsDetailsProxy;
import app.news.NewsFlags;

public abstract class NewsFragmentBase<T extends Activity> extends ActivityStateBinder<T> {

    // shows the errors of the details requests
    private final TextDialogState listSubscription = new TextDialogState();

    /**
     * Progress is shown only after a 2000 ms delay; restartSubscription cancels the delay if the
     * answer comes sooner.
     */
    private final DefaultProgressState delayedSubscription = new DefaultProgressState() {
        @Override
        public void showProgress() {
            // Stored in the shared field so cancelHourGlass can stop it.
            hourGlassTimer = Scheduler.schedule("News_Det_Req_Via_State_Hour_Glass_Delay", 2000, new Runnable() {
                @Override
                public void run() {
                    showProgressNow();
                }
            });
        }

        // lets the delayed runnable reach the inherited implementation
        final void showProgressNow() {
            // The Runnable cannot reach DefaultProgressState's showProgress by itself, so this
            // helper calls the inherited method for it.
            super.showProgress();
        }
    };
    /**
     * Run when the progress dialog is cancelled: the dialog state is cleared and the live
     * collector is cancelled.
     */
    private final NewsDetailsRequest detailsRequest = new NewsDetailsRequest(new Runnable() {
        @Override
        public void run() {
            clearState(detailsRequest);
            detailsRequest.unsubscribe();
        }
    });
    private DeferredDetailsRequest pendingRequest;
    Scheduler hourGlassTimer;

    protected NewsFragmentBase(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    protected boolean canSubscribe() {
        return false;
    }

    public TextDialogState getListSubscription() {
        return listSubscription;
    }

    public ProgressDialogState getDelayedSubscription() {
        return delayedSubscription;
    }

    /**
     * Both entry points share one request object, so a new call replaces the previous callback and
     * cancels the earlier request; this one asks only for the content field, requestDetails only
     * for tickers.
     */
    public void requestDetailsLater(final String requestId, NewsDetailsCallback callback) {
        detailsRequest.start(requestId, NewsFlags.contentFlag.getMask(), callback);
    }

    /**
     * Requests news details, cancelling the previous request
     *
     * @param requestId id for request
     * @param callback  - this callback will be run in UI thread
     */
    public void requestDetails(final String requestId, NewsDetailsCallback callback) {
        detailsRequest.start(requestId, NewsFlags.tickersFlag.getMask(), callback);
    }

    /**
     * One action object is reused; each call replaces the details and starts the action again.
     */
    public void setPendingDetails(NewsDetailsProxy details) {
        if (pendingRequest == null) {
            pendingRequest = new DeferredDetailsRequest();
        }
        pendingRequest.setRequest(details);
    }

    /**
     * Shows the delayed progress indicator
     */
    protected void startRequest() {
        getDelayedSubscription().showProgress();
    }


    /**
     * Called when a subscription request ends or stops: the pending delay is cancelled and the
     * delayed progress state is cleared.
     */
    protected void restartSubscription() {
        cancelHourGlass();
        clearState(getDelayedSubscription());
    }

    protected void cancelHourGlass() {
        // The field is read and cleared first, so a second call finds nothing; a timer that is no
        // longer alive is not cancelled.
        Scheduler h = hourGlassTimer;
        hourGlassTimer = null;
        if (h != null && h.isAlive()) {
            h.cancel();
        }
    }

    /**
     * setResult is called before the callback is run on the UI thread, so getResult inside run
     * returns that request's result.
     */
    public abstract static class NewsDetailsCallback implements Runnable {
        private NewsDetailsProxy result;

        protected NewsDetailsProxy getResult() {
            return result;
        }

        void setResult(NewsDetailsProxy result) {
            this.result = result;
        }
    }

    /**
     * state to handle one active detailsRequest from UI to backend
     */
    private class NewsDetailsRequest extends ProgressDialogState implements NewsDetailsCollector.NewsDetailsCallback {

        /**
         * The request parameters are kept in fields because subscribe reads them later on the
         * worker thread.
         */
        private String     requestSymbol;
        private long       requestType;
        private NewsDetailsCollector liveSubscription;
        private NewsDetailsCallback callback;

        public NewsDetailsRequest(Runnable cancelRunnable) {
            super(true, cancelRunnable);
        }

        @Override
        public void showProgress() {
            // An earlier delay is cancelled first so at most one timer from this state is pending.
            cancelHourGlass();
            hourGlassTimer = Scheduler.schedule("News_Det_Req_Via_State_Hour_Glass_Delay", 2000, new Runnable() {
                @Override
                public void run() {
                    NewsDetailsRequest.super.showProgress();
                }
            });
        }

        /**
         * Starts new detailsRequest to the Control and register passed callback for result
         */
        void start(final String             requestSymbol,
                   final long               requestType,
                   NewsDetailsCallback callback) {
            this.requestSymbol = requestSymbol;
            this.callback = callback;
            this.requestType = requestType;

            // Subscribing is queued on the worker thread while the delayed progress starts at
            // once.
            subscribe();
            showProgress();
        }

        private void subscribe() {
            WorkerThread.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    // The previous collector is cancelled before a new one is made, so at most one
                    // is outstanding.
                    unsubscribe();
                    liveSubscription = new NewsDetailsCollector(NewsDetailsRequest.this);
                    Control.getInstance().requestNewsDetails(requestSymbol, requestType, liveSubscription);
                    AppLog.logd("NewsListDetails Requested", true);
                }
            });
        }

        @Override
        public void onDetails(NewsDetailsProxy result) {
            cancelHourGlass();
            liveSubscription = null;

            AppLog.logd("NewsListDetailsRequest OK", true);
            clearState(this);

            // If the activity is gone the callback never runs and the result is dropped.
            T activity = getActivity6();
            if (activity == null) {
                AppLog.logAlert("NewsBaseSubscription Callback failed: activity is null");
                return;
            }

            callback.setResult(result);
            activity.runOnUiThread(callback);
        }

        @Override
        public void onError(String errorMessage) {
            cancelHourGlass();
            liveSubscription = null;

            AppLog.logd("NewsListDetailsRequest Fail", true);
            clearState(this);
            // Errors are not passed to the callback; only the text dialog shows them.
            listSubscription.showText(errorMessage);
        }

        private void unsubscribe() {
            if (liveSubscription == null) {
                return;
            }

            Control.getInstance().cancelNewsDetails(liveSubscription);
            liveSubscription = null;
        }
    }

    /**
     * When the action runs, the stored details are saved and opened with the current activity, and
     * then the action is marked complete.
     */
    private class DeferredDetailsRequest extends ActionState {
        private NewsDetailsProxy request;

        @Override
        protected void onAction() {
            NewsFileManager.saveAndOpenNews(request, getActivity6());
            completeAction();
        }

        protected void setRequest(NewsDetailsProxy request) {
            this.request = request;
            start();
        }
    }
}
