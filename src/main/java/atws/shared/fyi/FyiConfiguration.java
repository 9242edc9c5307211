package atws.shared.fyi;

public class FyiConfiguration {
}
