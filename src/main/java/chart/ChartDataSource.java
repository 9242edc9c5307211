/*
 * Read access to a chart's series for layout code: item count, per-index ticks, values and widths,
 * annotations, bounds, scale and number format. setRange is the only method that writes anything
 * back. AxisLayout.fitLabels calls getCount, getItem and getValueAt.
 */
package chart;

import app.control.PriceRule;

import java.util.List;

public interface ChartDataSource {
    ChartType getChartType();

    FixDateHolder getStartDate();
    FixDateHolder getEndDate();

    long getMaxPosition();
    long getMinPosition();
    long getSpan();
    long getPeriod();
    long getTotal();

    long getWidthAt(int i);

    void setRange(long min, long max);

    List<ChartData.Annotation> getLabels(int i, PriceRule fix);

    ResultPage getLabelInfo();

    PriceRule getNumberFormat();

    int getCount();

    int getColumnCount();

    AnnotationData getEntry(int i);

    Tick getItem(int i);

    long getValueAt(int i);

    long getMinValue();
    long getMaxValue();

    double getScale();
}
