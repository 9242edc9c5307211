/*
 * Callbacks a chart container implements for its owner: touches on chart trader lines, new paint
 * data and messages keyed by time series, a contract filter, and the chart's width, height and
 * axis style.
 */
package atws.shared.chart;

import android.view.MotionEvent;

import app.prompt.ContractSpec;
import chart.TimeSeriesKey;

public interface ChartHost {
    void onChartTouch( ChartTraderLine chartLine, MotionEvent motionEvent );

    void onChartData( TimeSeriesKey key, ChartPaintData newData );

    boolean canHandle( ContractSpec contract );

    void onChartMessage( String message, TimeSeriesKey key );

    int getChartWidth();

    int getChartHeight();

    ChartStyle getYAxis();
}
