/*
 * Holds the state of one chart cell in a table: the row and contract spec the chart belongs to,
 * and the paint data the cell draws, which starts as a loading message until setChartData replaces
 * it. As a Callback it accepts only params equal to its chart key, or null params when the key is
 * null too, and reset recycles the current bitmap. The copy constructor shares the other
 * instance's row, key and paint data, and puts in a fresh loading placeholder when that paint data
 * is null.
 */
package atws.shared.ui.table;

import android.graphics.Bitmap;

import atws.shared.localization.AppResources.StringIds;
import atws.shared.chart.ChartPaintData;
import atws.shared.localization.AppResources;
import ar.valsarex.Callback;
import app.prompt.ContractSpec;
import app.control.ContractRecord;

import static com.connection.util.BaseUtils.areEqualOrNull;
import static com.connection.util.BaseUtils.logAlert;

public class ChartCellData implements Callback {

    private final ContractRecord row;
    private final ContractSpec chartKey;
    /**
     * Static, so the loading text is looked up once when the class loads and every placeholder
     * uses that same string.
     */
    private static final String loadingMessage = AppResources.getString( StringIds.PLEASE_WAIT_WHILE_LOADING_CHART );
    private ChartPaintData chartPaintData = createDefaultChartData();

    public ChartCellData( ContractRecord row, ContractSpec chartKey ) {
        this.row = row;
        this.chartKey = chartKey;
    }

    /**
     * Copies references only; the new cell shares the other cell's paint data object and so its
     * bitmap.
     */
    public ChartCellData( ChartCellData other ) {
        chartKey =  other.chartKey;
        row = other.row;
        chartPaintData = other.chartPaintData;

        if( chartPaintData == null ) {
            logAlert( "Null expander chart paint data! Replace with default loading!" );
            chartPaintData = createDefaultChartData();
        }
    }

    private ChartPaintData createDefaultChartData() {
        return new ChartPaintData( loadingMessage );
    }

    public ContractSpec getChartKey() {
        return chartKey;
    }

    public ContractRecord getRow() {
        return row;
    }
    
    public ChartPaintData getChartData() {
        return chartPaintData;
    }

    public void setChartData(ChartPaintData chartPaintData) {
        this.chartPaintData = chartPaintData;
    }

    @Override
    public boolean accepts(Object params) {
        ContractSpec par = params instanceof ContractSpec ? (ContractSpec)params : null;
        // Any param that is not a ContractSpec is compared as null, so it matches only a cell
        // whose chartKey is null.
        return areEqualOrNull( par, chartKey );
    }

    @Override
    public void reset() {
        // The bitmap is recycled in place, and chartPaintData still refers to the same paint data
        // afterwards.
        Bitmap bitmap = chartPaintData.getBitmap();
        if( bitmap != null ) {
            bitmap.recycle();
        }
    }
    
    @Override
    public String getKey() {
        // The key includes the bitmap and error text, so it changes whenever new paint data is
        // set.
        return chartKey + " img=" + chartPaintData.getBitmap() + " text " + chartPaintData.getErrorText();
    }

    @Override
    public String getLabel() {
        return String.valueOf( chartKey );
    }
}
