package atws.shared.chart;

public class ChartDataModel {
}
