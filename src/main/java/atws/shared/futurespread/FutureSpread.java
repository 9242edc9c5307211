package atws.shared.futurespread;

public class FutureSpread {
}
