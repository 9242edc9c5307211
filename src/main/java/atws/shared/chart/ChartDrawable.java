package atws.shared.chart;

public class ChartDrawable {
}
