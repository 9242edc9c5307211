package atws.shared.fyi;

public class FyiMessageDispatcher {
}
