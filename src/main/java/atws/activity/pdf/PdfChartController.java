/*
 * Keeps a chart bitmap for the row whose key is the current subscription key, and pushes copies of
 * it to an attached activity that implements ExpandedRowListener. When the subscription becomes
 * active, it shows a loading label and then asks the PdfContractController singleton for
 * strategies, passing the row's payload and the strategies subscription's callback. Later output
 * arrives through forceRefresh, which draws a chart from the controller's positions, or through
 * refreshWithResult, which draws a text label. Both act only when matchesRow accepts the conid.
 * Each push hands the listener a new BitmapHolder built from the stored one.
 */
package atws.activity.pdf;

import android.app.Activity;
import android.graphics.Bitmap;

import app.table.Row;

import app.control.Control;

import app.core.AppLog;

import ar.valsarex.PayloadHolder;

import atws.app.R;
import atws.shared.activity.base.ActivityAware;
import atws.shared.activity.base.ExpandedRowListener;
import atws.shared.activity.base.KeyParamSubscription;
import atws.shared.activity.base.KeyedParamHolder;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.BitmapHolder;

import messages.MessageProxy;
import messages.fields.MessageFields;

import pdf.ChartData;

public class PdfChartController<T extends Activity> extends KeyParamSubscription<T, String, PayloadHolder> implements ActivityAware,
        KeyedParamHolder<String, PayloadHolder> {

    /**
     * Set by attachActivity and cleared by detachActivity; matchesRow treats null as no match.
     */
    private ExpandedRowListener<BitmapHolder> activityRef;
    /**
     * Holds the latest bitmap for one key. onSubscribedActive replaces it when it does not accept
     * the current key and reuses it otherwise.
     */
    private BitmapHolder chartData;
    private PdfStrategiesSubscription strategiesSubscription;

    /**
     * Pixel sizes are read once from dimension resources when the class loads, and every chart and
     * label is rendered at this size.
     */
    public static final int CHART_WIDTH = AppResources.getDimensionPixels(R.dimen.pdf_strategy_chart_width);
    public static final int CHART_HEIGHT = AppResources.getDimensionPixels(R.dimen.pdf_strategy_chart_height);

    public PdfChartController(PdfStrategiesSubscription strategiesSubscription) {
        this.strategiesSubscription = strategiesSubscription;
    }

    /**
     * Uses the row's extra as the parameter; an extra of another type throws ClassCastException.
     */
    public PayloadHolder resolveParam(Row row) {
        return (PayloadHolder) row.getExtra();
    }

    @Override
    public void attachActivity(Activity activity) {
        // The type argument cannot be tested at runtime, so only the interface is checked before
        // the unchecked cast.
        if (activity instanceof ExpandedRowListener<?>) {
            activityRef = (ExpandedRowListener<BitmapHolder>) activity;
            // A newly attached activity gets the current bitmap at once when the subscription is
            // already running.
            if (isRunning()) {
                refreshRow(getKey());
            }
        } else {
            AppLog.warn("Unable to bind to non " + ExpandedRowListener.class.getSimpleName() + "activity: " + activity);
        }
    }

    @Override
    public void detachActivity(Activity activity) {
        if (activity instanceof ExpandedRowListener<?>) {
            activityRef = null;
        } else {
            AppLog.warn("Unable to unbind from non " + ExpandedRowListener.class.getSimpleName() + " activity: " + activity);
        }
    }

    public void refreshRow(String reqId) {
        // The fields are read once into locals so that the null checks in matchesRow and the later
        // use see the same references.
        ExpandedRowListener<BitmapHolder> activity = activityRef;
        BitmapHolder cd = chartData;
        if (matchesRow(reqId, activity, cd)) {
            activity.onExpandedRowDataUpdate(new BitmapHolder(cd));
            if (Control.isAuthenticating()) {
                AppLog.logWithFlag("Row force update called :" + reqId, true);
            }
        }
    }

    public void forceRefresh() {
        PdfContractController c = PdfContractController.getInstance();
        ChartData pos = c.getPositions();
        ExpandedRowListener<BitmapHolder> activity = activityRef;
        BitmapHolder cd = chartData;

        // Positions must exist and carry the same conid as the key; the rendered chart replaces
        // whatever bitmap was stored.
        if (pos != null && matchesRow(pos.getConid(), activity, cd)) {
            cd.setBitmapAndError(PdfChartBuilder.renderChart(CHART_WIDTH, CHART_HEIGHT, pos), null);
            activity.onExpandedRowDataUpdate(new BitmapHolder(cd));
        }
    }

    public boolean refreshWithResult(String message, Integer errorCode, boolean local, MessageProxy errorProxy) {
        // The message's conid field decides which row the result belongs to; without a proxy the
        // id is null.
        String reqId = errorProxy == null ? null : errorProxy.getFieldMap().getString(MessageFields.CONID.getTag());
        ExpandedRowListener<BitmapHolder> activity = activityRef;
        BitmapHolder cd = chartData;
        if (matchesRow(reqId, activity, cd)) {
            cd.setBitmapAndError(PdfChartBuilder.renderLabel(CHART_WIDTH, CHART_HEIGHT, message), null);
            activity.onExpandedRowDataUpdate(new BitmapHolder(cd));
            // True tells the caller that the message was shown on this row.
            return true;
        }
        return false;
    }

    private boolean matchesRow(String reqId, ExpandedRowListener<BitmapHolder> activity, BitmapHolder cd) {
        // Matches only when a listener is attached, a holder exists, the holder accepts the
        // current key, and reqId equals that key.
        return activity != null &&
               cd != null &&
               cd.accepts(getKey()) &&
               AppLog.areStringsEqual(getKey(), reqId);
    }

    @Override
    protected void onSubscribedActive() {
        String conId = getKey();
        // A holder for another conid would show a stale chart, so a fresh one is made; a holder
        // for the same conid is kept.
        if (chartData == null || !chartData.accepts(conId)) {
            chartData = new BitmapHolder(conId);
        }

        String message = AppResources.getString(R.string.PLEASE_WAIT_WHILE_LOADING_CHART);
        Bitmap pending = PdfChartBuilder.renderLabel(CHART_WIDTH, CHART_HEIGHT, message);
        // The loading text is also passed as the error, whereas the result paths pass null.
        chartData.setBitmapAndError(pending, message);

        activityRef.onExpandedRowDataUpdate(new BitmapHolder(chartData));

        // The reply goes to the strategies subscription's callback.
        PdfContractController.getInstance().requestStrategies(conId, getParam().getPayload(), strategiesSubscription.getStrategiesCallback());
    }

    @Override
    public void onSubscribe(T activity) {
        attachActivity(activity);
    }

    @Override
    public void onBind(T activity) {
        detachActivity(activity);
    }

    @Override
    protected void onUnsubscribe(String key) {
        // The strategies request has no cancel; a late reply is matched against the key.
    }

    public void remove(String key) {
        // Clears key and parameter of the row that is refreshed.
        setKeyAndParam(null, null);
    }

    /**
     * Keys are used as given.
     */
    public String keyFor(String key) {
        return key;
    }

}
