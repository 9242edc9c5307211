package atws.shared.chart;

public class BarSeriesRenderer {
}
