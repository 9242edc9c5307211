package atws.shared.chart;

public class PriceType {
}
