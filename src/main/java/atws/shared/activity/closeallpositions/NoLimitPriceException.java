package atws.shared.activity.closeallpositions;

/**
 * Thrown when a close-all order needs a limit price and none valid is set.
 */
public class NoLimitPriceException extends Exception {
}
