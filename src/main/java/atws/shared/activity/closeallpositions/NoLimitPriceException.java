package atws.shared.activity.closeallpositions;

public class NoLimitPriceException {
}
