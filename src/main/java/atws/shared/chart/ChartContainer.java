/*
 * Builds one chart area on screen and acts as the ChartHost that renderers report to. The
 * constructor inflates the layout and places a ChartView and a ChartToolbar in its chart area. It
 * also creates a ChartToolbar2 info panel on the window decor, and all three share one action
 * listener that routes label, gear and "previous" clicks to the ChartSubscription or to a dialog.
 * Results arrive on any thread and are posted through a Handler, which then shows either the chart
 * view or the toolbar's error display. setChartSize must give a nonzero size before any result is
 * displayed. destroy() turns canHandle true and drops the subscription.
 */
package atws.shared.chart;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import app.core.AppLog;
import atws.shared.R;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;
import app.prompt.ContractSpec;
import app.control.ContractRecord;
import app.control.Control;
import chart.TimeSeriesKey;

public class ChartContainer implements ChartHost {
    private final ViewGroup layout;
    private ChartView chartView;
    private ChartToolbar chartToolbar;
    private final ChartToolbar2 infoPanel;
    /**
     * Set to null by destroy(); the click listener and the posted result runnable check it before
     * every use.
     */
    private ChartSubscription<?> chartSubscription;
    private final ChartStyle chartStyle;
    /**
     * A Handler built with no Looper argument binds to the Looper of the constructing thread, so
     * posted result handling runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The drawing area computed in setChartSize; both stay 0 until that method first gets past its
     * guards.
     */
    private int chartWidth, chartHeight;
    static final String unableToRetrieveChartText = AppResources.getString(R.string.UNABLE_TO_RETRIEVE_CHART);
    public static final String noChartAvailableText = AppResources.getString(R.string.NO_CHART_AVAILABLE);
    /**
     * The last size passed to setChartSize, kept so that repeated calls with the same size do
     * nothing.
     */
    private int requestedHeight;
    private int requestedWidth;
    private boolean destroyed;

    public ChartContainer(final Activity activity, ViewGroup frame, boolean connected, ChartSubscription<?> chartSubscription,
                          final ChartView.ChartMode mode, ContractRecord rec) {
        this.chartSubscription = chartSubscription;
        layout = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.chart, frame, false);
        chartStyle = ChartStyle.forContext(activity);
        chartView = new ChartView(activity, connected);
        chartView.mode(mode);
        ViewGroup chartArea = (ViewGroup) layout.findViewById(R.id.chart_area);
        chartArea.setVisibility(View.VISIBLE);
        chartArea.addView(chartView);
        chartToolbar = new ChartToolbar(activity);
        chartToolbar.setChartStyle(chartStyle);
        chartArea.addView(chartToolbar);

        ChartActionListener actionListener = new ChartActionListener() {
            @Override
            public void onLabelClicked(String token) {
                // "GEAR" is the token ChartLabels.hitTest returns for its gear icon; every other
                // token is treated as a period entry.
                if (token.equals("GEAR")) {
                    onGearClicked();
                } else if (ChartContainer.this.chartSubscription != null) {
                    ChartContainer.this.chartSubscription.selectPeriod(token);
                }
            }

            @Override
            public void onGearClicked() {
                activity.showDialog(40);
            }

            @Override
            public void onPreviousClicked() {
                if (ChartContainer.this.chartSubscription != null) {
                    ChartContainer.this.chartSubscription.loadPreviousPeriod();
                }
            }
        };

        // Runs when the info panel applies settings; onSettingsChanged is empty here, so a
        // subclass has to supply the behaviour.
        Runnable onApply = new Runnable() {
            @Override
            public void run() {
                ChartContainer.this.onSettingsChanged();
            }
        };

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        infoPanel = new ChartToolbar2(decor, layout, actionListener, mode, onApply, rec, connected);

        chartView.labelListener(actionListener);
        chartToolbar.setActionListener(actionListener);
    }

    public ChartSubscription<?> getChartSubscription() {
        return chartSubscription;
    }

    public View getLayout() {
        return layout;
    }

    public ChartView getChartView() {
        return chartView;
    }

    public void saveState(Bundle out) {
        chartView.saveState(out);
    }

    public void restoreState(Bundle in) {
        chartView.restoreState(in);
    }

    public void destroy() {
        // After this, canHandle reports true, which makes setChartSize and ChartBitmapThread
        // return early; clicks are ignored because the subscription is gone.
        destroyed = true;
        chartView.destroy();
        chartSubscription = null;
    }

    public void setClickListener(View.OnClickListener listener) {
        chartToolbar.setOnClickListener(listener);
        chartView.setOnClickListener(listener);
    }

    public void setChartSize(int w, int h) {
        if (w == requestedWidth && h == requestedHeight) {
            return;
        }

        // canHandle ignores its argument, so passing null just asks whether the container is
        // destroyed.
        if (canHandle(null)) {
            return;
        }

        // The requested size is recorded only after both guards, so a call that arrives on a
        // destroyed container is not remembered.
        requestedHeight = h;
        requestedWidth = w;

        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        layoutParams.height = h;
        layout.setLayoutParams(layoutParams);

        int toolbarHeight = infoPanel.getToolbarHeight();
        if (h < toolbarHeight) {
            AppLog.logAlert("Chart height is set smaller then its toolbar's height.");
        }

        chartWidth = w;
        // The chart gets what is left after bottom padding and the info panel's toolbar. For
        // example, h=600, padding 10 and toolbar 90 give 500. If h is smaller than the toolbar the
        // result can be negative, and ChartBitmapThread then skips painting because it returns on
        // any size that is 0 or less.
        chartHeight = requestedHeight - layout.getPaddingBottom() - toolbarHeight;

        ViewGroup.LayoutParams chartLayoutParams = chartView.getLayoutParams();
        chartLayoutParams.width = chartWidth;
        chartLayoutParams.height = chartHeight;
        chartView.setLayoutParams(chartLayoutParams);

        if (chartSubscription != null) {
            // Called after the new layout params are set, so the refresh renders at the new size.
            chartSubscription.refreshChart();
        }
    }

    @Override
    public int getChartWidth() {
        return chartHeight;
    }

    @Override
    public int getChartHeight() {
        return chartWidth;
    }

    @Override
    public boolean canHandle(ContractSpec spec) {
        // Ignores spec; the result depends only on whether destroy() has run.
        return destroyed;
    }

    @Override
    public ChartStyle getYAxis() {
        return chartStyle;
    }

    @Override
    public void onChartMessage(final String message, final TimeSeriesKey key) {
        try {
            // A null or empty message falls back to the generic "unable to retrieve" text.
            String errorText = AppLog.isNotEmpty(message) ? message : unableToRetrieveChartText;
            // Nothing is shown before setChartSize has given a width.
            if (chartWidth > 0) {
                onChartData(key, new ChartPaintData(errorText));
            }
        } catch (Exception e) {
            AppLog.logError("Failed to show progress!", e);
        }
    }

    @Override
    public void onChartData(final TimeSeriesKey key, final ChartPaintData data) {
        // Results that arrive before the first sizing are dropped rather than queued.
        if (chartWidth == 0) {
            return;
        }
        // ChartBitmapThread calls this from its background thread, so all view changes are posted
        // to the Handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String errorMessage = data.getErrorText();
                boolean isPartial = data.isPartial();
                boolean canPaint = data.hasBitmap();

                if (Control.isAuthenticating()) {
                    AppLog.info("onBitmapReady().run() errorText=" + errorMessage + "; canPaint=" + canPaint + ";" + " " + key);
                }

                boolean isChartVisible = false;
                if (!canPaint) {
                    // The chart view stays visible only when it accepts the message and the key's
                    // pan mode is active. Otherwise the error goes to the toolbar and info panel,
                    // together with the subscription's filtered fields and the key's fallback
                    // label.
                    if (chartView.setErrorMessage(errorMessage) && key.getPanMode().isActive()) {
                        isChartVisible = true;
                    } else if (chartSubscription == null) {
                        AppLog.logAlert("NO chartSubscription when processing error. errorText=" + errorMessage);
                    } else {
                        List<String> filtered = chartSubscription.getParam().filterFields(key);
                        String label = key.fallbackLabel();
                        chartToolbar.showError(errorMessage, chartWidth, chartHeight, filtered, label);
                        // The boolean argument is simply whether the key carries a bar count.
                        infoPanel.setTabs(errorMessage, isPartial, filtered, key.getBarCount() != null, label);
                    }
                } else {
                    if (chartSubscription == null) {
                        AppLog.logAlert("NO chartSubscription when chart is done (could be painted).");
                    } else {
                        List<String> filtered = chartSubscription.getParam().filterFields(key);
                        infoPanel.setTabs(null, isPartial, filtered, key.getBarCount() != null, key.fallbackLabel());
                    }
                    // The bitmap is handed to the view even when the subscription is missing; only
                    // the info panel update is skipped.
                    chartView.setChartPaintData(data);
                    isChartVisible = true;
                }

                // Exactly one of the chart view and the error toolbar ends up visible.
                UiUtils.setVisibleOrGone(chartView, isChartVisible);
                UiUtils.setVisibleOrGone(chartToolbar, !isChartVisible);
            }
        });
    }

    @Override
    public void onChartTouch(ChartTraderLine line, MotionEvent event) {
        // do nothing
    }

    public void setChartData(ContractRecord rec) {
        infoPanel.updateTitle(rec);
    }

    public void onSettingsChanged() {
    }
}
