package study;

import chart.TimeSeriesKey;

/**
 * Gets the chart data of a subscription, or the error that ended it.
 */
public interface ResponseHandler {

    void onChartDataLoaded(TimeSeriesKey key, ChartDataSource data);

    /**
     * The request for key failed with error; newKey is the pan request that failed, or null when
     * the whole subscription did.
     */
    void onKeyChanged(TimeSeriesKey key, TimeSeriesKey newKey, String error);
}
