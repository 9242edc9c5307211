/*
 * Renders one chart into an offscreen bitmap on its own thread and hands the result to a
 * ChartHost. run() reads the host's size and style, creates a bitmap, has the ChartPaintData paint
 * into it, and passes a new ChartPaintData wrapping that bitmap to host.onChartData. Exceptions
 * and out-of-memory errors become a text sent through host.onChartMessage. run() clears its
 * references when it ends, so an instance serves a single render.
 */
package atws.shared.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.core.AppLog;
import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;
import app.prompt.ContractSpec;
import study.ChartDataSource;
import chart.TimeSeriesKey;

/**
 * render on a separate thread
 */
public class ChartBitmapThread extends Thread {
    private ChartHost host;
    private ChartPaintData paintData;
    private ChartDataSource dataSource;
    /**
     * Unlike the other fields, this is never cleared, so getSubscription still answers after run()
     * has finished.
     */
    private final ContractSpec subscription;
    private final float scale;

    public ContractSpec getSubscription() {
        return subscription;
    }

    /**
     * paintData is nulled when run() ends, so this only has an effect while the thread is still
     * rendering.
     */
    public void cancel() {
        paintData.detachPainter();
    }

    public ChartBitmapThread(ChartHost host, ChartDataSource source, ContractSpec spec, ChartPaintData d, float chartScale) {
        this.host = host;
        paintData = d;
        dataSource = source;
        subscription = spec;
        this.scale = chartScale;
        setName("ChartBitmapThread " + spec);
    }

    @Override
    public void run() {
        // Read before the try so that both catch blocks and the closing log can report against the
        // same key.
        TimeSeriesKey key = dataSource.getTimeSeriesKey();

        try {
            int chartHeight = host.getChartHeight();
            int chartWidth = host.getChartWidth();

            // nothing to paint on an empty or destroyed host
            if (chartHeight <= 0 || chartWidth <= 0 || host.canHandle(subscription)) {
                return;
            }
            ChartStyle c = host.getYAxis();
            // RGB_565 stores 2 bytes per pixel with no alpha, and ARGB_8888 stores 4. A 400 by 300
            // bitmap therefore takes 240,000 bytes without fill and 480,000 bytes with it.
            Bitmap bitmap = Bitmap.createBitmap(chartHeight, chartWidth, c.isFillEnabled() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            boolean isPainted = paintData.paint(canvas, chartHeight, chartWidth, c, scale);
            if (!isPainted) {
                host.onChartData(key, new ChartPaintData(bitmap, paintData.getPainter(), null));
            }
        } catch (Exception e) {
            AppLog.logError("Failed to show chart data", e);
            host.onChartMessage(ChartContainer.unableToRetrieveChartText, key);
        } catch (OutOfMemoryError e) {
            AppLog.logError("Failed to show chart data OutOfMemoryError", e);
            UiUtils.logHeapSize();
            host.onChartMessage(AppResources.getString(R.string.CHART_LOW_MEMORY), key);
        } finally {
            // Runs on the early return too, so a finished thread holds nothing that keeps the host
            // or data alive.
            host = null;
            dataSource = null;
            paintData = null;
        }
        // Reached after a normal finish or a caught failure, but not after the early return inside
        // the try.
        AppLog.info("ChartBitmapThread finished: " + key.getSource());
    }
}
