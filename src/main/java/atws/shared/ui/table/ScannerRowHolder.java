package atws.shared.ui.table;

import android.view.View;

import app.table.Row;
import ar.valsarex.ConnectionInfo;
import atws.shared.R;
import atws.shared.chart.ChartView;

/**
 * The cell of an expanded row of the quotes, the scanners and the portfolio: the chart of the row's record, once its
 * chart data can be painted (not while it holds only the "loading" message).
 */
public class ScannerRowHolder extends CellViewHolder<Row<ChartCellData, ConnectionInfo>, ChartCellData, ConnectionInfo> {
    private final ChartView m_chartView;
    private Row<ChartCellData, ConnectionInfo> m_row;

    public ScannerRowHolder(View view) {
        super(view);
        View chartView = view != null ? view.findViewById(R.id.chart) : null;
        m_chartView = chartView instanceof ChartView ? (ChartView) chartView : null;
    }

    /** The row last bound. */
    public Row<ChartCellData, ConnectionInfo> getRow() {
        return m_row;
    }

    /** Keeps the row and shows the chart data of its model when it can be painted. */
    public void setRow(Row<ChartCellData, ConnectionInfo> row) {
        m_row = row;
        ChartCellData data = row != null ? row.getModel() : null;
        if (m_chartView != null && data != null && data.getChartData().hasBitmap()) {
            m_chartView.setChartPaintData(data.getChartData());
        }
    }

    @Override
    public void bind(Row<ChartCellData, ConnectionInfo> row) {
        setRow(row);
    }
}
