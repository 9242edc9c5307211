package atws.shared.chart;

public class SharedChartSubscription {
}
