package atws.shared.chart;

public class ChartStudiesState {
}
