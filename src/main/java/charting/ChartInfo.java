package charting;

public class ChartInfo {
}
