package atws.shared.chart;

public class ChartDataAdapterBase {
}
