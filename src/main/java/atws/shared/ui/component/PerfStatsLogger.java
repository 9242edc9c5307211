/*
 * Gathers performance counters kept as static fields on table, adapter and chart classes into one
 * alert log entry, timed from a shared start time. resetStats resets every counter it names and
 * restarts the timer, so repeated logAndReset calls report figures per interval.
 */
package atws.shared.ui.component;

import app.core.AppLog;

import atws.shared.chart.ChartView;
import atws.shared.ui.table.BaseFixedColumnTableRowAdapter;
import atws.shared.ui.table.TableCellTextView;

/**
 * Print to log statistics from TableRowCellContainerLayout, TableCellTextView, QuoteTableAdapter and ChartView classes.
 */
public class PerfStatsLogger {
    /**
     * Start of the current measuring interval in nanoseconds; resetStats moves it forward.
     */
    public static long startTime = System.nanoTime();
    public static boolean enabled = false;

    /**
     * log all statistics but does not reset.
     * @param msg each message has this prefix
     */
    public static void logStats(String msg) {
        // Elapsed time is nanoseconds divided by 1,000,000 as a float, so 2,500,000 ns logs as 2.5
        // ms. Summaries are only read here, not reset.
        AppLog.logAlert(msg + ": (" + (System.nanoTime() - startTime) / 1000000f + " ms) \n" +
                " TableRowCellContainerLayout.measure" + TableRowCellContainerLayout.measureStats.summary() +
                "\n TableRowCellContainerLayout.superMeasure" + TableRowCellContainerLayout.baseMeasureStats.summary() +
                "\n TableRowCellContainerLayout.sameMesuredDim=" + TableRowCellContainerLayout.sameSizeMeasures +
                "\n TableRowCellContainerLayout.diffMesuredDim=" + TableRowCellContainerLayout.changedSizeMeasures +
                "\n TableRowCellContainerLayout.measureSkipped=" + TableRowCellContainerLayout.cacheHits +

                "\n TableCellTextView.setTextStat" + TableCellTextView.s_setTextStat.summary() +
                "\n TableCellTextView.measure" + TableCellTextView.s_measureStat.summary() +
                "\n TableCellTextView.measureSkipped=" + TableCellTextView.s_measureSkipped +
                "\n TableCellTextView.setTextSkipped=" + TableCellTextView.s_setTextSkipped +
                "\n BaseQuotesAdapter.notifyChange=" + BaseFixedColumnTableRowAdapter.notifyCounter.summary() +
                "\n BaseQuotesAdapter.notifyChangeUi=" + BaseFixedColumnTableRowAdapter.updateCounter.summary() +
                "\n BaseQuotesAdapter.inflate=" + BaseFixedColumnTableRowAdapter.inflateCounter +
                "\n TableCellTextView.setTextSkipped=" + TableCellTextView.s_setTextSkipped +

                "\n ChartView.draw=" + ChartView.s_drawStat.summary() +

                "\n");
    }

    public static void resetStats() {
        TableRowCellContainerLayout.resetMeasureStats();
        TableCellTextView.resetStat();
        BaseFixedColumnTableRowAdapter.resetPerfCounters();
        ChartView.resetStat();
        // The timer restarts after the counters, so the next interval begins with freshly reset
        // figures.
        startTime = System.nanoTime();
    }

    /**
     * like logStats but reset statistics after print
     *
     * @param msg each message has this prefix
     */
    public static void logAndReset(String msg) {
        logStats(msg);
        // Logging comes before resetting, so the printed figures cover the whole interval ending
        // now.
        resetStats();
    }
}
