package atws.shared.chart;

public class LinePlotRenderer {
}
