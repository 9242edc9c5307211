package atws.shared.fyi;

public class FinishState {
}
