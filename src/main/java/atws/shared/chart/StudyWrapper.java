package atws.shared.chart;

public class StudyWrapper {
}
