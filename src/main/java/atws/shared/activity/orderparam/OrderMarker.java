package atws.shared.activity.orderparam;

/**
 * Marker interface
 */
public interface OrderMarker {
}
