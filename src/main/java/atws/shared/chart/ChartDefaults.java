package atws.shared.chart;

public class ChartDefaults {
}
