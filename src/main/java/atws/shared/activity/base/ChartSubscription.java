/*
 * Feeds a chart view for one contract and keeps it in step with the contract's live orders, alerts
 * and user chart settings. buildChartKey turns the stored settings and the contract's chart
 * capabilities into a TimeSeriesKey. subscribeChart registers that key with the session tracker,
 * and the inner TimeSeriesDataProcessor receives the data and hands it to startPainting. Painting
 * output and status texts go to paintCallback, which the bound activity or fragment sets and
 * unbinding clears. Most state changes run as tasks on the WorkerThread, and each result is
 * checked against the processor's current key so that late replies for an old key are dropped.
 */
package atws.shared.activity.base;

import android.app.Activity;
import android.view.MotionEvent;

import account.Account;

import app.control.Control;
import app.control.ContractRecord;
import app.control.MessageType;
import app.control.PriceRule;
import app.core.AppLog;
import app.core.ObjectList;
import app.table.RowList;

import atws.activity.base.ActivityHost;

import atws.shared.R;
import atws.shared.activity.liveorders.LiveOrdersModel;
import atws.shared.app.WorkerThread;
import atws.shared.chart.ChartBitmapThread;
import atws.shared.chart.ChartHost;
import atws.shared.chart.ChartPaintData;
import atws.shared.chart.ChartPainter;
import atws.shared.chart.ChartPeriodHelper;
import atws.shared.chart.ChartStudiesState;
import atws.shared.chart.ChartStyle;
import atws.shared.chart.ChartTraderLine;
import atws.shared.chart.ChartTraderModel;
import atws.shared.chart.ChartView;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;

import chart.CapabilityMap;
import chart.ChartType;
import chart.StudyManager;
import chart.TimeSeriesKey;

import app.prompt.ContractSpec;

import study.ChartDataSource;
import study.PanDirection;
import study.ResponseHandler;
import study.Subscriber;

import session.SessionListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as a ChartHost itself: painting results and messages come back through onChartData and
 * onChartMessage, and size and style queries are passed on to the bound paintCallback.
 */
public class ChartSubscription<T extends Activity> extends KeyParamSubscription<T, ContractSpec, ContractRecord> implements ChartHost {

    /**
     * Shown when a loaded series has no points or the chart area has no usable size.
     */
    private static final String noChartMessage = AppResources.getString(R.string.NO_CHART_AVAILABLE);

    public static boolean debugEnabled = false;
    /**
     * When true, startPainting hands the paint data to a ChartBitmapThread; otherwise it passes
     * the data straight to onChartData on the worker thread.
     */
    public static boolean useBitmapThread = false;

    private final DelegatingActivityHelper context;
    private final boolean fullScreen;
    /**
     * Starts from the shared resources and is re-read from the bound activity's resources in
     * onActivityBound; it feeds computeMaxBars and the bitmap thread.
     */
    private int fontSize = (int) AppResources.getDimension(R.dimen.chart_font_size);
    private final ChartTraderModel chartController;
    /**
     * Text shown instead of a chart, such as loading, error or no-data text; null while real chart
     * data is shown.
     */
    private String statusMessage;
    private ChartDataSource chartData;
    /**
     * Last width and height the chart was painted for; subscribeChart compares them with the
     * host's current size to decide on a repaint, and unbindPaintCallback zeroes them so the next
     * bind repaints.
     */
    private int chartWidth;
    private int chartHeight;
    private ChartHost paintCallback;
    private ChartBitmapThread bitmapThread;
    /**
     * Non-null while a studies config request is pending, so loadStudiesConfig ignores new
     * requests until it reports finished.
     */
    private ConfigWaiter configWaiter;
    /**
     * Repaints the chart when a trader line changes and forwards the touch to the host.
     */
    private final ChartTraderModel.ChartTraderListener chartPaintListener;

    public ChartTraderModel getChartController() {
        return chartController;
    }

    private LiveOrdersModel ordersModel;
    /**
     * Snapshot of the order rows, written by the orders change listener and read on the worker
     * thread, hence volatile.
     */
    private volatile ObjectList ordersCopy;
    /**
     * True only when onSubscribedActive subscribed the orders model itself, so onUnsubscribe
     * unsubscribes just models it started.
     */
    private boolean ordersPaused;
    /**
     * The change listener currently registered on ordersModel; kept so it can be removed before a
     * new one is added.
     */
    private Runnable ordersRunnable;

    public LiveOrdersModel getOrdersModel() {
        return ordersModel;
    }

    protected static Control getConfigProvider() {
        return Control.getInstance();
    }

    /**
     * Receives time series replies from the session tracker for the key it holds. Each reply is
     * re-queued on the worker thread and ignored unless it carries that same key, so replies for a
     * replaced key have no effect.
     */
    private class TimeSeriesDataProcessor implements ResponseHandler {
        private volatile TimeSeriesKey key;
        private volatile boolean fullScreenFlag;
        /**
         * True until the first data load after subscribeKey; that first load also makes the trader
         * model refresh its lines from the orders model.
         */
        private boolean firstLoad = true;

        TimeSeriesKey getKey() {
            return key;
        }

        /**
         * Clearing the key with null makes every later reply, and every paint result checked
         * against getKey, be ignored.
         */
        void setKey(TimeSeriesKey k, boolean fs) {
            key = k;
            fullScreenFlag = fs;
        }

        @Override
        public void onKeyChanged(final TimeSeriesKey key, final TimeSeriesKey newKey, final String error) {
            WorkerThread.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    if (AppLog.areKeysEqual(TimeSeriesDataProcessor.this.key, key)) {
                        if (newKey == null) {
                            chartData = null;
                            statusMessage = error;
                            updateChart();
                        } else {
                            sendStatus(newKey, error);
                        }
                    }
                }
            });
        }

        @Override
        public void onChartDataLoaded(final TimeSeriesKey k, final ChartDataSource data) {
            WorkerThread.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    if (AppLog.areKeysEqual(key, k)) {
                        chartData = data;
                        if (chartData != null && ordersModel != null) {
                            if (ChartTraderModel.isDebug()) {
                                AppLog.warn("got chart data, " + (ordersCopy == null ? "ordersCopy==null" : "orders num=" + ordersCopy.size()));
                            }

                            syncWithOrdersModel2();
                            if (firstLoad) {
                                chartController.refreshFromModel();
                                firstLoad = false;
                            }
                        }

                        statusMessage = null;
                        if (paintCallback != null) {
                            stopBitmapThread();

                            int pointsNum = chartData != null ? chartData.getPointCount() : 0;
                            AppLog.warn("got " + pointsNum + " chart bars");

                            if (pointsNum > 0) {
                                startPainting(chartData);
                            } else {
                                // Goes through onChartMessage, which queues another worker task
                                // that re-checks the key before the status is set.
                                onChartMessage(noChartMessage, k);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TimeSeriesDataProcessor that = (TimeSeriesDataProcessor) o;
            return !(!AppLog.areKeysEqual(key, that.key)
                    || fullScreenFlag != that.fullScreenFlag);
        }

        @Override
        public int hashCode() {
            int result = fullScreenFlag ? 31 : 0;
            result += key != null ? key.hashCode() : 0;
            return result;
        }

        @Override
        public String toString() {
            return "TimeSeriesDataProcessor[#" + System.identityHashCode(this) + " " + hashCode() +
                    "; fullScreen=" + fullScreenFlag + "; m_key=" + key + "]";
        }

        /**
         * Called before each new subscription so the next data load counts as the first one.
         */
        public void resetFirstLoad() {
            firstLoad = true;
        }
    }

    private final TimeSeriesDataProcessor timeSeriesProcessor = new TimeSeriesDataProcessor();

    public ChartSubscription(DelegatingActivityHelper context, boolean fullScreen, ChartView.ChartMode chartMode) {
        this(context, fullScreen, new ChartTraderModel(chartMode));
    }

    /**
     * Builds the line listener before storing the controller, then applies the live orders
     * setting, which also queues an orders sync on the worker thread.
     */
    public ChartSubscription(DelegatingActivityHelper context, boolean fullScreen, ChartTraderModel chartController) {
        this.context = context;
        this.fullScreen = fullScreen;

        chartPaintListener = new ChartTraderModel.ChartTraderListener() {
            @Override
            public void onLineChanged(ChartTraderLine line, MotionEvent event) {
                startPainting(chartData);
                // Touches go on only for a line that has a known side or is hovered, and only
                // while a host is bound.
                if (line != null && paintCallback != null && (line.getSide() != MessageType.UNKNOWN || line.getHoveredSide() != null)) {
                    paintCallback.onChartTouch(line, event);
                }
            }
        };

        this.chartController = chartController;

        initChartSettings();
    }

    /**
     * Live orders are shown only when the account's permissions allow chart trading and the user
     * setting is on.
     */
    private void initChartSettings() {
        boolean showLiveOrders = Control.getInstance().stopAuth().allowsChartTrader() &&
                ApplicationSettings.instance.isShowLiveOrders();

        updateChartEnabled(showLiveOrders);
    }

    /**
     * Tells the controller whether to show live orders, then re-syncs the lines with the last
     * order snapshot on the worker thread.
     */
    public void updateChartEnabled(boolean enableLiveOrders) {
        chartController.setShowLiveOrders(enableLiveOrders);

        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                syncWithOrdersModel2();
            }
        });
    }

    @Override
    public void onSubscribe(final T activity) {
        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof ChartHostActivity) {
                    paintCallback = ((ChartHostActivity) activity).getChartPaintCallback();
                    onActivityBound(activity);
                }
            }
        });
    }

    @Override
    public void onBind(final T activity) {
        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                unbindPaintCallback();
            }
        });
    }

    @Override
    public void onFragmentAttached(final ActivityHost activity) {
        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof ChartPaintProvider) {
                    paintCallback = ((ChartPaintProvider) activity).getChartPaintCallback();
                    onActivityBound(activity.getActivity());
                }
            }
        });
    }

    @Override
    public void onFragmentDetached(final ActivityHost activity) {
        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                unbindPaintCallback();
            }
        });

        super.onFragmentDetached(activity);
    }

    /**
     * Activity that paints the chart itself and supplies the ChartHost that receives paint data.
     */
    public interface ChartHostActivity {

        void updateChartSize();

        ChartHost getChartPaintCallback();
    }

    /**
     * Fragment host that supplies the ChartHost that receives paint data.
     */
    public interface ChartPaintProvider {
        ChartHost getChartPaintCallback();
    }


    /**
     * Sets the font size, attaches the line listener and re-reads the live orders setting before
     * refreshing the chart, so the first paint uses the new activity's metrics. A null activity is
     * only logged.
     */
    private void onActivityBound(Activity activity) {
        if (activity != null) {
            fontSize = (int) activity.getResources().getDimension(R.dimen.chart_font_size);

            chartController.addListener(chartPaintListener);

            initChartSettings();

            refreshChart();
        } else {
            AppLog.logAlert("ChartSubscription.bindInt: activity is null");
        }
    }

    /**
     * Zeroing the stored size makes the next subscribeChart with an unchanged key see a size
     * change and repaint for the new host.
     */
    private void unbindPaintCallback() {
        chartController.removeListener(chartPaintListener);
        paintCallback = null;
        chartHeight = 0;
        chartWidth = 0;
    }

    @Override
    protected void onSubscribedActive() {
        ContractRecord contractRecord = getParam();
        chartController.setQuote(contractRecord);

        if (ordersModel != null && !ordersModel.isSubscribed()) {
            ordersModel.subscribe();
            ordersPaused = true;
        }

        refreshChart();
        requestAlerts();
    }

    @Override
    protected void onUnsubscribe(ContractSpec key) {
        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                stopBitmapThread();

                getConfigProvider().getSessionTracker().unsubscribe(timeSeriesProcessor);

                timeSeriesProcessor.setKey(null, fullScreen);

                statusMessage = null;
                chartData = null;
            }
        });

        stopChartUpdates();

        if (ordersPaused && ordersModel != null && ordersModel.isSubscribed()) {
            ordersModel.unsubscribe();
            ordersPaused = false;
        }
    }

    /**
     * Builds the key from the saved chart type, period and bar size, limited by what the
     * contract's capabilities allow. A local symbol whose allowed names have at most one entry
     * gets a line chart with a period and no bar size; a non-local symbol always gets a bar chart
     * with a bar size and no period. For example, saved type LINE on a non-local symbol becomes
     * BAR, and a saved bar size that is not allowed is swapped for the closest allowed one.
     */
    public TimeSeriesKey buildChartKey() {
        String symbol = getParam().getSecType();
        CapabilityMap cap = getParam().getCapabilities();
        String ct = ApplicationSettings.instance.getChartType();
        String period = ApplicationSettings.instance.getChartPeriod();
        String barSize = ApplicationSettings.instance.getChartBarSize();
        boolean showOrth = ApplicationSettings.instance.isChartOrth() && cap.isRoot();
        boolean showIndicators = ApplicationSettings.instance.isChartIndicators();
        boolean showAnnotations = ApplicationSettings.instance.isChartAnnotations();

        String primarySymbol = cap.primaryName(symbol);
        // Study values are loaded only when the capabilities report the primary name as denied;
        // otherwise the key carries none.
        List<String> chartPeriods = cap.isDenied(primarySymbol) ? getChartPeriods(symbol) : null;

        List<String> allowedPeriods;
        List<String> allowedSizes;

        boolean isLocalSymbol = cap.isLocal(symbol);
        // Default type when nothing usable is saved: LINE for local symbols, BAR for others; an
        // unknown saved name also falls back to it.
        ChartType chartType = isLocalSymbol ? ChartType.LINE : ChartType.BAR;
        if (ct != null) {
            chartType = ChartType.fromName(ct);
        }
        if (chartType == null) {
            chartType = isLocalSymbol ? ChartType.LINE : ChartType.BAR;
        }

        allowedPeriods = cap.matchingNames(symbol);
        allowedSizes = cap.namesFor(symbol);

        // A local symbol with just one allowed name counts as short; any non-local symbol counts
        // as long.
        boolean longPeriod = allowedPeriods.size() > 1 || !isLocalSymbol;

        if (isLocalSymbol && (!longPeriod || !AppLog.isNotEmptyText(barSize))) {
            if (AppLog.isEmptyText(period) || !allowedSizes.contains(period)) {
                // An empty or disallowed period falls back to the last allowed size name; an empty
                // allowed list would make this get fail.
                period = allowedSizes.get(allowedSizes.size() - 1);
            }
            // A long-period local symbol keeps the saved type only when the symbol has a
            // capability for that period; otherwise it is forced to LINE.
            if (longPeriod && cap.hasCapability(symbol, period)) {
                barSize = null;
            } else {
                chartType = ChartType.LINE;
                barSize = null;
            }
        } else {
            if (chartType == ChartType.LINE) {
                chartType = ChartType.BAR;
            }
            if (AppLog.isEmptyText(barSize) || !allowedPeriods.contains(barSize)) {
                // pickClosestSize throws when no sizes are allowed.
                barSize = pickClosestSize(barSize, allowedPeriods);
            }
            period = null;
        }

        String[] tags = null;
        String[] annotations = null;
        if (showIndicators) {
            tags = cap.matchingNames(symbol).toStringArray();
        }
        if (showAnnotations) {
            annotations = cap.attributeNames().toStringArray();
        }

        return new TimeSeriesKey(getKey(), primarySymbol, period, barSize, chartType, tags, annotations,
                chartPeriods, showOrth, ChartPeriodHelper.isBarSizeSupported(symbol), PanDirection.NONE);
    }

    /**
     * Returns the study values for the symbol only when the symbol is non-null, the account allows
     * studies and studies are switched on in settings; otherwise null.
     */
    public static List<String> getChartPeriods(String symbol) {
        boolean loadStudies = symbol != null && getConfigProvider().stopAuth().allowsStudies() && ApplicationSettings.instance.isChartStudies();
        return loadStudies ? StudyManager.getStudyValues(symbol) : null;
    }

    public void refreshChart() {
        // a record whose chart capabilities have not come yet (a new record's are empty) is charted once they come
        if (getParam() != null && getParam().getCapabilities().primaryName(getParam().getSecType()) != null) {
            subscribeChart(buildChartKey(), false);

            chartController.refreshAutoPlace();
        }
    }

    /**
     * Clearing the processor's key first stops subscribeChart from treating the rebuilt key as
     * already subscribed, so fresh data is requested after the tracker is cleared.
     */
    public void reloadChart() {
        timeSeriesProcessor.setKey(null, fullScreen);
        getConfigProvider().getSessionTracker().clearAll();
        refreshChart();
    }

    /**
     * Contracts with legs are never charted. A key chosen by the user is saved to settings before
     * the request is queued.
     */
    public void subscribeChart(final TimeSeriesKey key, boolean requestedByUser) {
        ContractSpec contractSpec = key.getSource();
        if (contractSpec != null && contractSpec.hasLegs()) {
            return;
        }

        if (requestedByUser) {
            saveSubscriptionSettings(key);
        }

        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                int width = getChartWidth();
                int height = getChartHeight();

                if (Control.isAuthenticating()) {
                    AppLog.logWithFlag("Subscribe to chart:", true);
                }

                TimeSeriesKey subscribedKey = timeSeriesProcessor.getKey();
                // Panning always asks for more data for the key, without the equality check that
                // would otherwise skip the request.
                if (key.getPanMode().isActive()) {
                    subscribeKey();
                } else if (AppLog.areKeysEqual(key, subscribedKey)) {
                    if (Control.isAuthenticating()) {
                        AppLog.logWithFlag("Chart keys are equal:" + key.getUniqueKey(), true);
                    }

                    if (paintCallback != null) {
                        if (chartData != null || statusMessage != null) {
                            // With the same key, a repaint happens only when the host size or the
                            // key's getPeriod value differs from what was last used; the getPeriod
                            // values are compared as references.
                            if ((chartHeight != height || chartWidth != width || key.getPeriod() != subscribedKey.getPeriod())) {
                                //need repaint
                                timeSeriesProcessor.setKey(key, fullScreen);
                                if (Control.isAuthenticating()) {
                                    if (chartWidth != width) {
                                        AppLog.logWithFlag("Chart width changed form:" + chartWidth + " to:" + width, true);
                                    } else if (chartHeight != height) {
                                        AppLog.logWithFlag("Chart height changed form:" + chartHeight + " to:" + height, true);
                                    } else {
                                        AppLog.logWithFlag("Chart bitmap is empty", true);
                                    }
                                }

                                stopBitmapThread();
                                chartWidth = width;
                                chartHeight = height;
                                if (chartData != null) {
                                    // Painting needs points and a positive size in both
                                    // directions; for example, a host still 0 wide gets the
                                    // no-chart text instead.
                                    if (chartData.getPointCount() > 0 && chartWidth > 0 && chartHeight > 0) {
                                        startPainting(chartData);
                                    } else {
                                        statusMessage = noChartMessage;
                                    }
                                }
                                if (statusMessage != null) {
                                    updateChart();
                                }
                            }
                        }
                    } else {
                        if (Control.isAuthenticating()) {
                            AppLog.logWithFlag("Delegate is null", true);
                        }
                    }
                } else {
                    if (Control.isAuthenticating()) {
                        AppLog.logWithFlag("New chart data requested for period:" + key.getUniqueKey(), true);
                    }

                    // no previous chart data. request chart data.
                    timeSeriesProcessor.setKey(key, fullScreen);

                    stopBitmapThread();
                    statusMessage = AppResources.getString(R.string.LOADING_X, new Object[]{key.displayLabel()});
                    chartData = null;
                    // The loading text is sent with enabled set to true, unlike the other status
                    // messages.
                    sendChartMessage(true);

                    subscribeKey();
                }
            }

            // Bar count is limited to what fits the chart width at the current font size, as
            // computed by ChartPainter.computeMaxBars.
            private void subscribeKey() {
                timeSeriesProcessor.resetFirstLoad();
                int maxBars = ChartPainter.computeMaxBars(context.activity(), fontSize, key.getLabel());
                getConfigProvider().getSessionTracker().subscribeKey(key, maxBars, Subscriber.QUOTE_DETAILS, timeSeriesProcessor);
            }
        });
    }

    /**
     * Saves either a period or a bar size and clears the other; if the key has both, the bar size
     * is saved last and wins. The chart type name is always saved.
     */
    protected void saveSubscriptionSettings(TimeSeriesKey key) {
        String timeSeries = key.getLabel();
        if (AppLog.isNotEmptyText(timeSeries)) {
            ApplicationSettings.instance.setChartPeriodChanger("SUBSCRIPTION_CHANGER");
            ApplicationSettings.instance.setChartPeriod(timeSeries);
            ApplicationSettings.instance.setChartBarSize(null);
        }
        String barSize = key.getBarCount();
        if (AppLog.isNotEmptyText(barSize)) {
            ApplicationSettings.instance.setChartBarSize(barSize);
            ApplicationSettings.instance.setChartPeriod(null);
        }
        ApplicationSettings.instance.setChartType(key.getPeriod().getName());
    }

    /**
     * Empty values are ignored; otherwise the value becomes both the full-chart default and the
     * current chart period.
     */
    protected void saveTimeSeries(String newPeriod) {
        if (AppLog.isNotEmptyText(newPeriod)) {
            ApplicationSettings.instance.setDefaultFullChartPeriod(newPeriod);
            ApplicationSettings.instance.setChartPeriod(newPeriod);
        }
    }

    /**
     * Reads the callback once so that the null check and the call use the same reference.
     */
    private void paintBitmap(ChartPaintData data) {
        final ChartHost delegate = paintCallback;
        if (delegate != null) {
            delegate.onChartData(timeSeriesProcessor.getKey(), data);
        }
    }

    private void updateChart() {
        sendChartMessage(false);
    }

    /**
     * Sends the current status text against the processor's current key.
     */
    private void sendChartMessage(boolean enabled) {
        sendStatusMessage(timeSeriesProcessor.getKey(), statusMessage, enabled);
    }

    private void sendStatus(TimeSeriesKey key, String error) {
        sendStatusMessage(key, error, false);
    }

    private void sendStatusMessage(TimeSeriesKey key, String statusMessage2, boolean enabled) {
        final ChartHost delegate = paintCallback;
        if (delegate != null) {
            delegate.onChartData(key, new ChartPaintData(statusMessage2, enabled));
        }
    }

    /**
     * Only a thread that is still running is cancelled, interrupted and dropped.
     */
    private void stopBitmapThread() {
        if (bitmapThread != null && bitmapThread.isAlive()) {
            bitmapThread.cancel();
            bitmapThread.interrupt();
            bitmapThread = null;
        }
    }

    /**
     * The size, handling and style queries go to the bound host; with no host they answer 0, true
     * and the dark style.
     */
    @Override
    public int getChartWidth() {
        final ChartHost delegate = paintCallback;
        if (delegate != null) {
            return delegate.getChartWidth();
        } else {
            return 0;
        }
    }

    @Override
    public int getChartHeight() {
        final ChartHost delegate = paintCallback;
        if (delegate != null) {
            return delegate.getChartHeight();
        } else {
            return 0;
        }
    }

    @Override
    public boolean canHandle(ContractSpec key) {
        final ChartHost delegate = paintCallback;
        if (delegate != null) {
            return delegate.canHandle(key);
        } else {
            return true;
        }
    }

    @Override
    public ChartStyle getYAxis() {
        final ChartHost delegate = paintCallback;
        if (delegate != null) {
            return delegate.getYAxis();
        } else {
            return ChartStyle.darkStyle;
        }
    }

    @Override
    public void onChartData(final TimeSeriesKey key, final ChartPaintData data) {
        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                if (AppLog.areKeysEqual(key, timeSeriesProcessor.getKey())) {
                    statusMessage = data.getErrorText();
                    paintBitmap(data);
                }
            }
        });
    }

    @Override
    public void onChartMessage(final String message, final TimeSeriesKey key) {
        WorkerThread.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                if (AppLog.areKeysEqual(key, timeSeriesProcessor.getKey())) {
                    statusMessage = message;
                    updateChart();
                }
            }
        });
    }

    @Override
    public void onChartTouch(ChartTraderLine line, MotionEvent event) {

    }


    /**
     * Prepares the data before reading its point count, sets the price scale for the trader lines
     * and builds a full painter, or the no-chart status when there are no points. Nothing happens
     * without a current key or data.
     */
    private void startPainting(ChartDataSource data) {
        TimeSeriesKey key = timeSeriesProcessor.getKey();
        if (key != null && data != null) {
            String[] tags = key.getTags();
            boolean hasTags = tags != null && tags.length > 0;

            data.prepare();

            ChartPaintData chartPaintData;
            if (data.getPointCount() > 0) {
                chartController.setPriceScale(data.getFactor()); // the lines' prices in the bars' units
                final ChartPainter chartPainter = new ChartPainter(data, hasTags, key.getPeriod(), false, chartController);

                chartPaintData = new ChartPaintData.FullChartPaintData(chartPainter, hasTags, fullScreen, true, chartController.getChartMode());
            } else {
                statusMessage = noChartMessage;
                chartPaintData = new ChartPaintData(statusMessage);
            }

            if (useBitmapThread) {
                bitmapThread = new ChartBitmapThread(this, data, getKey(), chartPaintData, fontSize);
                bitmapThread.start();
                if (Control.isAuthenticating()) {
                    AppLog.logWithFlag("Bitmap thread started:" + key.getSource() + " " + data.getDescription(), true);
                }
            } else {
                // The result goes back through onChartData, so the worker thread checks again that
                // the data's key is still current.
                onChartData(data.getKey(), chartPaintData);
                if (Control.isAuthenticating()) {
                    AppLog.logWithFlag("Will use realtime chart painting:" + key.getSource() + " " + data.getDescription(), true);
                }
            }
        }
    }

    public void loadPreviousPeriod() {
        applyPeriod(null, true);
    }

    public void selectPeriod(String newTimeSeriesNum) {
        applyPeriod(newTimeSeriesNum, false);
    }

    /**
     * Panning back keeps the current bar size and period and marks the key BACKWARD. A new
     * selection replaces the bar size when the current key has one, otherwise the period. If both
     * end up empty the change is logged and dropped.
     */
    private void applyPeriod(String newTimeSeriesNum, boolean loadPrevious) {
        TimeSeriesKey current = buildChartKey();
        TimeSeriesKey newKey;
        PanDirection panning = PanDirection.NONE;
        String timeSeries = null;
        String barSize = null;
        if (loadPrevious) {
            panning = PanDirection.BACKWARD;
            barSize = current.getBarCount();
            timeSeries = current.getLabel();
        } else if (current.getBarCount() != null) {
            barSize = newTimeSeriesNum;
        } else {
            timeSeries = newTimeSeriesNum;
        }

        if (AppLog.isEmptyText(timeSeries) && AppLog.isEmptyText(barSize)) {
            AppLog.logAlert("TimeSeries & Bar Size selector failed to select proper value:" + newTimeSeriesNum);
            return;
        }

        saveTimeSeries(timeSeries);

        // Goes through subscribeChart as a user request, so the settings are saved too.
        newKey = current.withLabels(timeSeries, barSize, panning);
        subscribeChart(newKey, true);
    }

    /**
     * Any listener registered earlier is removed first, so only one listener is attached at a
     * time. The new listener copies the order rows on the notifying thread and, when chart data
     * exists, syncs the lines and repaints on the worker thread.
     */
    public void onPause(LiveOrdersModel ordersModel) {
        unregisterOrdersListener();

        this.ordersModel = ordersModel;
        ordersRunnable = new Runnable() {
            @Override
            public void run() {
                ChartDataSource cd = chartData;
                RowList ordersList = ChartSubscription.this.ordersModel.getRows();
                if (ChartTraderModel.isDebug()) {
                    AppLog.warn("orders changed (num=" + ordersList.size() + ") - chart repaint? m_data=" + cd);
                }
                ordersCopy = new ObjectList(ordersList);
                if (cd != null) {
                    WorkerThread.getInstance().submit(new Runnable() {
                        @Override
                        public void run() {
                            syncWithOrdersModel2();
                            startPainting(chartData);
                        }
                    });
                }
            }
        };
        ordersModel.addChangeListener(ordersRunnable);
    }

    private void unregisterOrdersListener() {
        if (ordersRunnable != null && ordersModel != null) {
            ordersModel.removeChangeListener(ordersRunnable);
        }
    }

    public void releaseOrdersModel() {
        unregisterOrdersListener();
    }

    /**
     * Takes the number format of the loaded chart's price data; null while no chart data is
     * loaded.
     */
    public PriceRule getPriceRule() {
        ChartDataSource data = chartData;
        PriceRule priceRule = null;
        if (data != null) {
            priceRule = data.priceData().getNumberFormat();
        }
        return priceRule;
    }

    /**
     * The trader lines are synced only when chart data gives a price rule, an orders model is set
     * and an order snapshot exists; each missing input is logged at debug level.
     */
    private void syncWithOrdersModel2() {
        ObjectList ordersList = ordersCopy;
        PriceRule priceRule = getPriceRule();
        if (priceRule != null) {
            if (ordersModel != null) {
                if (ordersList != null) {
                    chartController.syncWithOrdersModel3(ordersList, priceRule);
                } else {
                    AppLog.debug("syncWithOrdersModel() no ordersCopy - ignore");
                }
            } else {
                AppLog.debug("syncWithOrdersModel() no ordersModel ignore");
            }
        } else {
            AppLog.debug("syncWithOrdersModel() no priceRule - ignore");
        }
    }

    /**
     * Subscribes the trader model for alerts on the selected account; with no account selected
     * nothing is requested.
     */
    private void requestAlerts() {
        Account account = Control.getInstance().getSelectedAccount();

        if (account != null) {
            String shortSymbol = getParam().getPriceText();
            String contractDescription = getParam().getContractDescription();

            if (ChartTraderModel.isDebug()) {
                AppLog.warn("requestAlerts  shortSymbol=" + shortSymbol + "; contractDescription1=" + contractDescription + " ...");
            }

            chartController.subscribeForAlerts(account);
        }
    }

    private void stopChartUpdates() {
        chartController.unsubscribeForAlerts();
    }

    // Picks the allowed bar size whose length in minutes is closest to the requested one
    private String pickClosestSize(String barSizeStr, List<String> allowedSizes) {
        // One allowed size is returned as is, even when it can't be parsed.
        if (allowedSizes.size() == 1) {
            return allowedSizes.get(0);
        }
        if (allowedSizes.size() == 0) {
            throw new IllegalArgumentException("No allowed sizes for bar chart");
        }

        // A missing or unparsable request counts as 0 minutes, so the smallest parsable size is
        // picked.
        Integer selectedMinutes = barSizeStr != null ? parseBarSizeMinutes(barSizeStr) : null;
        if (selectedMinutes == null) {
            selectedMinutes = 0;
        }

        // Sizes that share a minute count keep the last one listed; unparsable sizes are skipped,
        // and if none parse the result is null.
        Map<Integer, String> transformedSizes = new HashMap<Integer, String>();
        for (String size : allowedSizes) {
            Integer minutes = parseBarSizeMinutes(size.toLowerCase());
            if (minutes != null) {
                transformedSizes.put(minutes, size);
            }
        }

        int minDelta = Integer.MAX_VALUE;
        Integer closestSize = null;
        // For example, a request of "2h" (120) against "1h" (60) and "4h" (240) gives deltas 60
        // and 120, so "1h" wins; on a tie, the size met first in map order is kept.
        for (Integer size : transformedSizes.keySet()) {
            int delta = Math.abs(selectedMinutes - size);
            if (delta < minDelta) {
                minDelta = delta;
                closestSize = size;
            }
        }

        return transformedSizes.get(closestSize);
    }

    /**
     * Converts a number and unit suffix to minutes: min, h, d, w, m as 30 days, y as 365 days. For
     * example, "4h" gives 240 and "2w" gives 20160. An unknown suffix or a non-numeric number
     * gives null.
     */
    private Integer parseBarSizeMinutes(String size) {
        String substring = null;
        Integer multiplier = null;
        if (size.endsWith("min")) {
            substring = size.substring(0, size.indexOf("min"));
            multiplier = 1;
        } else if (size.endsWith("h")) {
            substring = size.substring(0, size.indexOf("h"));
            multiplier = 60;
        } else if (size.endsWith("d")) {
            substring = size.substring(0, size.indexOf("d"));
            multiplier = 60 * 24;
        } else if (size.endsWith("w")) {
            substring = size.substring(0, size.indexOf("w"));
            multiplier = 60 * 24 * 7;
        } else if (size.endsWith("m")) {
            substring = size.substring(0, size.indexOf("m"));
            multiplier = 60 * 24 * 30;
        } else if (size.endsWith("y")) {
            substring = size.substring(0, size.indexOf("y"));
            multiplier = 60 * 24 * 365;
        }

        Integer minutes = null;
        if (AppLog.isNotEmptyText(substring)) {
            try {
                Integer value = Integer.parseInt(substring);
                minutes = value * multiplier;
            } catch (NumberFormatException e) {
                AppLog.debug("Can't parse string to number. String: " + substring);
            }
        }
        return minutes;
    }

    /**
     * Starts a new wait only when none is pending; a call made while a wait is still running is
     * dropped, and its callback never runs. When the config arrives, it is saved to settings and
     * the studies state is refreshed before the callback runs.
     */
    public void loadStudiesConfig(final Runnable callback) {
        ConfigWaiter waiter = configWaiter;
        if (waiter == null || waiter.isFinished()) {
            configWaiter = new ConfigWaiter();
            configWaiter.waitForConfig(new Runnable() {
                @Override
                public void run() {
                    ApplicationSettings.instance.setChartStudyGroupConfig(StudyManager.groupConfig);
                    ApplicationSettings.instance.setChartStudyConfig(StudyManager.studiesConfig);
                    ChartStudiesState.refresh();
                    callback.run();
                }
            });
        }
    }

    /**
     * Waits for the studies config. If it takes longer than the timer delay, a loading dialog is
     * shown; cancelling that dialog sets cancelled, and a lost connection ends the wait. Once the
     * config arrives, the timer and dialog are cleared and the callback runs unless the wait was
     * cancelled.
     */
    private class ConfigWaiter {
        private LoadingHourglassState loadingState;
        private boolean cancelled;
        private boolean finished;
        private TimerState timerState;
        /**
         * Passed to the loading dialog as its cancel action, so dismissing the dialog keeps the
         * callback from running later.
         */
        private Runnable finishRunnable = new Runnable() {
            @Override
            public void run() {
                cancelled = true;
            }
        };

        /**
         * Runs on the worker thread to release the dialog state and refresh the bound activity's
         * state.
         */
        private final Runnable cleanupRunnable = new Runnable() {
            @Override
            public void run() {
                if (loadingState != null) {
                    loadingState.releaseCurrent();
                    loadingState = null;
                    context.refreshState();
                }
            }
        };

        public boolean isFinished() {
            return cancelled || finished;
        }

        /**
         * An already loaded config runs the callback at once with no listener, timer or dialog.
         */
        public void waitForConfig(final Runnable callback) {
            if (StudyManager.isConfigLoaded()) {
                callback.run();
                finished = true;
                return;
            }

            final SessionListener listener = new SessionListener() {
                @Override
                public void onSessionChanged() {
                    getConfigProvider().removeSessionListener(this);

                    // The listener removes itself on the first session change, so only the first
                    // change is checked for a lost connection.
                    if (!getConfigProvider().isConnected()) {
                        AppLog.logAlert("Disconnected while waiting Studies config. cancel and dismiss");
                        cancelWaiting();
                        finished = true;
                    }
                }
            };

            getConfigProvider().addSessionListener(listener);

            timerState = new TimerState(context) {
                @Override
                protected void onTimeout() {
                    WorkerThread.getInstance().submit(new Runnable() {
                        @Override
                        public void run() {
                            // A timer already released by cancelWaiting leaves timerState null, so
                            // no dialog is shown after the config has arrived.
                            if (timerState != null) {
                                loadingState = new LoadingHourglassState(context, true, finishRunnable);
                                loadingState.showLoading();
                            }
                        }
                    });
                }

                @Override
                public String toString() {
                    return "ChartSubscription.TimerState";
                }
            };
            timerState.refreshOnTimer();

            StudyManager.runWhenLoaded(new Runnable() {
                @Override
                public void run() {
                    getConfigProvider().removeSessionListener(listener);
                    cancelWaiting();

                    if (cancelled) {
                        AppLog.debug("got StudyConfig but request already canceled");
                    } else {
                        callback.run();
                    }
                    finished = true;
                }
            });
        }

        /**
         * Stops the pending timer and queues the dialog cleanup; safe to call more than once,
         * since both steps check for null.
         */
        void cancelWaiting() {
            if (timerState != null) {
                timerState.releaseCurrent();
                timerState = null;
            }
            WorkerThread.getInstance().submit(cleanupRunnable);
        }

    }

    /**
     * Progress dialog shown while the studies config loads; the cancel action passed in runs when
     * the user dismisses it.
     */
    private class LoadingHourglassState extends ActivityStateBinder.ProgressDialogState {
        LoadingHourglassState(ActivityStateBinder binder, boolean canceledOnRotate, Runnable onCancel) {
            binder.super(canceledOnRotate, onCancel);
        }

        void showLoading() {
            start();
        }

        @Override
        public String toString() {
            return "ChartSubscription.LoadingHourglassState";
        }
    }

    /**
     * State that only runs a timer. onTimeout fires about 300 ms after start unless releaseCurrent
     * comes first, and show and dismiss do nothing.
     */
    abstract class TimerState extends ActivityStateBinder.AbstractState {
        private Timer timer;

        TimerState(ActivityStateBinder binder) {
            binder.super();
        }

        void refreshOnTimer() {
            start();
        }

        // Fires onTimeout() after a short delay unless released before
        @Override
        protected void onExecute() {
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // A timer released after the task was queued leaves this field null, so the
                    // timeout is skipped.
                    if (timer != null) {
                        onTimeout();
                    }
                }
            };
            timer = new Timer("TimerState");
            timer.schedule(timerTask, 300L);
        }

        @Override
        public boolean releaseCurrent() {
            Timer current = timer;
            if (current != null) {
                current.cancel();
                timer = null;
            }
            return super.releaseCurrent();
        }

        protected abstract void onTimeout();

        @Override
        public void dismiss() {
            // ignored
        }

        @Override
        public void show() {
            // ignored
        }
    }

}
