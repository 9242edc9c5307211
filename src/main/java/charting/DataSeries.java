package charting;

public class DataSeries {
}
