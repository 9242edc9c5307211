/*
 * Gives the base adapter one SeriesAdapter.Series for each ExpiryData entry, keeping their order,
 * by wrapping each entry with Series.of.
 */
package atws.shared.chart;

import android.content.Context;

import app.core.ExpiryData;

public class ChartSeriesView extends ChartDataAdapterBase {

   public ChartSeriesView(ExpiryData mainSeries, Context context) {
      super(mainSeries, context);
   }

   @Override
   protected Item[] createSeries(ExpiryData mainSeries) {
      SeriesAdapter.Series[] res = new SeriesAdapter.Series[mainSeries.size()];
      for (int i = 0; i < mainSeries.size(); ++i) {
         res[i] = SeriesAdapter.Series.of( mainSeries.get(i));
      }
      return res;
   }


}
