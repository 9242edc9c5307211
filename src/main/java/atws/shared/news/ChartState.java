package atws.shared.news;

public class ChartState {
}
