package atws.shared.fyi;

public class TaskState {
}
