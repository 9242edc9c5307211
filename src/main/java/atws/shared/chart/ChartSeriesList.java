/*
 * Turns study output into line renderers for a chart. The constructor walks every study and line,
 * builds a LinePlotRenderer per line with a color and bar mode, and puts each into either the
 * main-chart items list or the separate-pane list, tracking value extremes for both. Callers then
 * draw the main items with drawItems, test their labels with hitTest, ask hasActiveItem, and call
 * recycle to stop all renderers drawing. create returns null when chart studies are switched off
 * in ApplicationSettings, so holders must check for null.
 */
package atws.shared.chart;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import app.color.Color2;
import atws.shared.persistent.ApplicationSettings;
import chart.AxisLayout;
import chart.ChartDataSource;
import chart.ChartType;
import chart.ResultPage;
import chart.SeriesStyle;
import chart.ChartData;
import chart.ValueFormatter;
import chart.ValueFormats;
import study.StudyValue;

public class ChartSeriesList {

    /**
     * Header pane for the separate-chart list: it draws only the background, ticks, axes and a
     * marker, not a data line, and uses a small value format for its axis.
     */
    private static class SeparateChartSeries extends ChartRenderer {

        public SeparateChartSeries( ChartDataSource dataSource ) {
            super( dataSource, false, null );
        }

        @Override protected ValueFormatter createAxisRange( long minValue, long maxValue ) {
            return ValueFormats.chooseSmallFormat(minValue, maxValue, null);
        }

        /**
         * Returns false as soon as ticks or axes fail to draw, so the marker is drawn only after
         * both succeed; the marker gets maxX as both x coordinates and spans from top to bottom.
         */
        @Override public boolean drawChartContent( float zeroValue, SeriesStyle seriesStyle, AxisLayout layout ) {
            final int minX = layout.getMin();
            final int maxX = layout.getMax();
            final int maxY = layout.getTop();
            final int minY = layout.getBottom();

            drawBackground( minX, minY, maxX, maxY );
            if( !drawTicks( seriesStyle, zeroValue, getChartData().getSpan(), layout ) ) return false;
            if( !drawAxes( seriesStyle, zeroValue, layout ) ) return false;
            drawMarker( maxX, maxY, maxX, minY, false, true );
            return true;
        }
    }

    /**
     * The extremes start at the opposite ends of the long range so the first Math.min or Math.max
     * takes the series value; if no series reaches a list, its pair keeps these starting values.
     */
    private long maxTime = Long.MIN_VALUE;
    private long minTime = Long.MAX_VALUE;
    private long minSeparateTime = Long.MAX_VALUE;
    private long maxSeparateTime = Long.MIN_VALUE;

    private final List<LinePlotRenderer> items = new ArrayList<LinePlotRenderer>();
    /**
     * Stays null until the first SEPARATE_CHART series arrives, so getSeparatePanes can return
     * null.
     */
    private List<ChartRenderer> separatePanes;

    public long getMaxTime() {
        return maxTime;
    }

    public long getMinTime() {
        return minTime;
    }

    public long getMaxSeparateTime() {
        return maxSeparateTime;
    }

    public long getMinSeparateTime() {
        return minSeparateTime;
    }

    public List<LinePlotRenderer> getItems() {
        return items;
    }

    public List<ChartRenderer> getSeparatePanes() {
        return separatePanes;
    }

    public ChartSeriesList( ChartData.StudiesData studiesData ) {
        int numberOfStudies = studiesData.seriesCount();
        for( int study = 0; study < numberOfStudies; study++ ) {
            final int numberOfLines = studiesData.itemCount( study );
            final String studyName = studiesData.seriesName( study );
            for( int line = 0; line < numberOfLines; line++ ) {
                final ChartDataSource dataSource = studiesData.dataSource( study, line );
                String valueName = studiesData.seriesLabel( study, line );
                // The color is parsed from the line's label, or from the study name when the label
                // is null.
                int color = ChartData.Annotation.parseColor( valueName != null ? valueName : studyName );
                final StudyValue.BarMode bars = studiesData.barMode( study, line );
                if( bars == StudyValue.BarMode.ZERO_BAR ) {
                    // zero bars are drawn semi-transparent
                    color = Color2.withAlpha( 120, color );
                }
                final int colorIndex = studiesData.colorIndex( study, line );
                final LinePlotRenderer renderer = new LinePlotRenderer( dataSource, color, bars, colorIndex );
                final StudyValue.Placement placement = studiesData.placement( study, line );
                // Separate-pane lines update only the separate extremes and leave the main items
                // list through continue.
                if( placement == StudyValue.Placement.SEPARATE_CHART ) {
                    ChartDataSource src = renderer.getChartData();
                    final long minY = src.getMaxValue();
                    final long maxY = src.getMinValue();
                    // A line whose source reports Long.MIN_VALUE from getMaxValue or
                    // Long.MAX_VALUE from getMinValue is dropped entirely: it gets no pane and no
                    // range update.
                    if( minY == Long.MIN_VALUE || maxY == Long.MAX_VALUE ) continue;
                    // The first separate line also creates a SeparateChartSeries on its own data
                    // source at index 0, so the list holds one header followed by the line
                    // renderers.
                    if( separatePanes == null ) {
                        separatePanes = new ArrayList<ChartRenderer>();
                        separatePanes.add( new SeparateChartSeries( dataSource ) );
                    }
                    separatePanes.add( renderer );
                    minSeparateTime = Math.min( minSeparateTime, minY );
                    maxSeparateTime = Math.max( maxSeparateTime, maxY );
                    continue;
                }
                items.add( renderer );
                minTime = Math.min( minTime, dataSource.getMaxValue() );
                maxTime = Math.max( maxTime, dataSource.getMinValue() );
            }
        }
    }

    /**
     * Returns true at the first main item for which layout.fitLabels succeeds; separate panes are
     * not checked.
     */
    public boolean hitTest( AxisLayout layout, ChartType chartType, ResultPage main ) {
        for( ChartRenderer item : items ) {
            if( layout.fitLabels( item, chartType, main ) ) return true;
        }
        return false;
    }

    /**
     * Draws main items in list order and stops at the first whose drawChart returns false, leaving
     * the later items undrawn and returning false.
     */
    public boolean drawItems( final Canvas canvas, float basePrice, ChartStyle yAxis, SeriesStyle seriesStyle, AxisLayout layout ) {
        for( LinePlotRenderer item : items ) {
            ChartRenderer renderer = (ChartRenderer)item;
            if( !renderer.drawChart( canvas, basePrice, yAxis, seriesStyle, layout ) ) return false;
        }
        return true;
    }

    static ChartSeriesList create( ChartData.StudiesData studiesData ) {
        return ApplicationSettings.instance.isChartStudies() ? new ChartSeriesList( studiesData ) : null;
    }

    /**
     * Disables drawing on every main item and every separate-pane renderer, the header pane
     * included.
     */
    public void recycle() {
        for( LinePlotRenderer item : items ) {
            item.disableDrawing();
        }
        if( separatePanes != null ) {
            for( ChartRenderer renderer : separatePanes ) {
                renderer.disableDrawing();
            }
        }
    }

    /**
     * Only LinePlotRenderer entries are inspected among the separate panes, which skips the
     * SeparateChartSeries header.
     */
    public boolean hasActiveItem() {
        for( LinePlotRenderer item : items ) {
            if( item.getStyle().isActive() ) return true;
        }
        if( separatePanes != null ) {
            for( ChartRenderer renderer : separatePanes ) {
                if( renderer instanceof LinePlotRenderer ) {
                    if( ( (LinePlotRenderer)renderer ).getStyle().isActive() ) return true;
                }
            }
        }
        return false;
    }
}
