package atws.shared.chart;

public interface ChartActionListener {
}
