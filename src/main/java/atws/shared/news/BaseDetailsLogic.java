/*
 * Keeps one news article's details loaded while the screen is subscribed. On subscribe it calls
 * the subclass hook requestData, cancels any outstanding request, shows the delayed progress only
 * when no details are cached, then asks Control for details using the combined field mask.
 * onDetails or onError ends the request and stops the progress state; a result is cached under the
 * lock and posted to the listener on the UI thread, while an error opens a dialog. Title, symbol,
 * pending-load flag and followed link URL are view state kept here, and changing the symbol
 * resubscribes.
 */
package atws.shared.news;

import android.app.Activity;

import atws.shared.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.localization.AppResources;
import app.control.Control;
import app.core.AppLog;
import base.CheckScanCallback;
import app.news.NewsDetailsCollector;
import app.news.NewsDetailsCollector.NewsDetailsProxy;
import app.news.NewsFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements get details data for the News Article.
 */
public abstract class BaseDetailsLogic extends NewsFragmentBase implements NewsDetailsCollector.NewsDetailsCallback, NewsModel {
    //all required flag fields need here to correctly process request
    private final static List<CheckScanCallback> requiredFields = new ArrayList<CheckScanCallback>(Arrays.asList(
            NewsFlags.contentFlag, NewsFlags.headlineFlag, NewsFlags.nextPreviousFlag, NewsFlags.providerFlag, NewsFlags.tickersFlag));

    /**
     * The five required flags are folded into one bit mask, which every request started in
     * onSubscribed sends.
     */
    @SuppressWarnings("ConstantNamingConvention")
    private static final long fieldsMask = NewsFlags.combineFlags(requiredFields.toArray(new CheckScanCallback[requiredFields.size()]));

    /**
     * Guards detailsResult, which is written from the details callback and read or cleared from
     * the subscription lifecycle.
     */
    private final Object lock = new Object();
    /**
     * Shows the failure dialog raised by onError.
     */
    private final ErrorDialogState messageDisplay = new ErrorDialogState(63, false);

    private NewsRecordListener detailsListener;
    private NewsDetailsCollector liveRequest;
    /**
     * Last loaded details; null means nothing is cached, and then onSubscribed shows the delayed
     * progress.
     */
    private NewsDetailsProxy detailsResult;
    private String title;
    private String symbol;
    /**
     * Reported through isPdfPrompted.
     */
    private boolean pendingLoad;
    private String contentUrl;

    public BaseDetailsLogic(String symbol, BaseSubscription.SubscriptionKey key) {
        super(key);
        this.symbol = symbol;
    }

    @Override
    public NewsDetailsProxy getDetails() {
        return detailsResult;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setSymbol(String conidEx) {
        symbol = conidEx;
        // a followed link belongs to the previous article
        contentUrl = null;
        // The new symbol takes effect on the subscribe that follows, because all subscriptions are
        // made again now.
        super.resubscribeAll();
    }

    @Override
    public void setPendingLoad(boolean pendingLoad) {
        this.pendingLoad = pendingLoad;
    }

    @Override
    public boolean isPdfPrompted() {
        return pendingLoad;
    }

    @Override
    public void setContentUrl(String url) {
        contentUrl = url;
    }

    @Override
    public String getContentUrl() {
        return contentUrl;
    }

    /**
     * The current result is delivered at once, so a listener attached after the details arrived
     * still receives them; it may receive null if nothing is loaded yet.
     */
    public void setDetailsListener(NewsRecordListener listener) {
        detailsListener = listener;
        if (detailsListener != null) {
            detailsListener.onDetailsLoaded(detailsResult);
        }
    }

    /**
     * Called first when subscribing
     */
    protected abstract void requestData();

    /**
     * Dropping the cached details and title makes the next subscribe load again and show progress.
     */
    @Override
    protected void unregisterActivity(Activity activity) {
        super.unregisterActivity(activity);
        synchronized (lock) {
            detailsResult = null;
        }
        title = null;
    }

    @Override
    protected void onSubscribed() {
        requestData();

        // Cancelled before liveRequest is replaced, so only the newest collector is kept and can
        // later be cancelled.
        cancelLiveRequest();

        synchronized (lock) {
            if (detailsResult == null) {
                startRequest();
            }
        }

        liveRequest = new NewsDetailsCollector(this);
        // Uses the symbol current at this point, which is why setSymbol resubscribes after storing
        // it.
        Control.getInstance().requestNewsDetails(symbol, fieldsMask, liveRequest);
        AppLog.logi("NewsDetailsSubscription: subscribing...");
    }

    @Override
    protected void onUnsubscribe() {
        // The hour glass and progress state are stopped before the request is cancelled.
        restartSubscription();

        cancelLiveRequest();

        detailsResult = null;
        AppLog.logi("NewsDetailsSubscription unsubscribed");
    }

    private void cancelLiveRequest() {
        if (liveRequest == null) {
            return;
        }
        Control.getInstance().cancelNewsDetails(liveRequest);
        liveRequest = null;
    }

    @Override
    public void onError(String message) {
        // The failed request has already finished, so the reference is only cleared, not
        // cancelled.
        liveRequest = null;

        restartSubscription();

        messageDisplay.showError(AppResources.getString(R.string.NEWS_DETAILS_FAILED), message);
    }

    @Override
    public void onDetails(NewsDetailsProxy result) {
        // The result is stored before the activity check, so it stays cached when no activity or
        // listener is present and reaches a listener later through setDetailsListener.
        liveRequest = null;
        title = null;

        synchronized (lock) {
            this.detailsResult = result;
        }

        restartSubscription();

        final Activity activity = getActivity6();

        if (activity == null || detailsListener == null) {
            AppLog.logAlert("No Activity or callback");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because the listener can be cleared between
                // posting and running.
                if (detailsListener != null) {
                    detailsListener.onDetailsLoaded(detailsResult);
                }
            }
        });
    }
}
