/*
 * Turns each entry of an ExpiryData into a ChartDataModel.ChartDataItem, keeping the same order,
 * to form the items of the base adapter. Empty data gives an empty array.
 */
package atws.shared.chart;

import android.content.Context;

import app.core.ExpiryData;

/**
 * Provides chart data items built from the given data.
 */
public class ChartPaintDataAdapter extends ChartDataAdapterBase {

    public ChartPaintDataAdapter(ExpiryData res, Context context) {
        super(res, context);
    }

    @Override
    protected ChartDataAdapterBase.AdapterItem[] createItems(ExpiryData res) {
        ChartDataModel.ChartDataItem[] result = new ChartDataModel.ChartDataItem[res.size()];
        for (int i = 0; i < res.size(); i++) {
            result[i] = ChartDataModel.ChartDataItem.of(res.getItem(i));
        }
        return result;
    }
}
