package atws.shared.chart;

public class StudyParamsExpander {
}
