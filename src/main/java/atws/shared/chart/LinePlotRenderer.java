package atws.shared.chart;

import chart.ChartDataSource;
import chart.Tick;
import study.StudyValue;

/**
 * Draws one line of a study over the main chart or in the separate pane, in the line's own color.
 */
class LinePlotRenderer extends ChartRenderer {

    /**
     * How the line is drawn: its color, bar mode and index in the study's colors; active while the
     * line is still being drawn.
     */
    class LineStyle {
        private final int m_color;
        private final StudyValue.BarMode m_bars;
        private final int m_colorIndex;

        LineStyle(int color, StudyValue.BarMode bars, int colorIndex) {
            m_color = color;
            m_bars = bars;
            m_colorIndex = colorIndex;
        }

        public int getColor() {
            return m_color;
        }

        public StudyValue.BarMode getBars() {
            return m_bars;
        }

        public boolean isActive() {
            return isRunning();
        }
    }

    private final LineStyle m_style;

    LinePlotRenderer(ChartDataSource dataSource, int color, StudyValue.BarMode bars, int colorIndex) {
        super(dataSource, false, null);
        m_style = new LineStyle(color, bars, colorIndex);
    }

    LineStyle getStyle() {
        return m_style;
    }

    /**
     * Every segment of the line takes the line's color, whatever the direction of the tick.
     */
    @Override
    protected int getBarColor(Tick tick, boolean filled) {
        return m_style.getColor();
    }
}
