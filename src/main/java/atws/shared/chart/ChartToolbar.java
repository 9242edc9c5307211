package atws.shared.chart;

public class ChartToolbar {
}
