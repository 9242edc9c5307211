package atws.shared.activity.orderparam;

/**
 * Order entry mode flags
 */
public interface OrderModeInfo {
    boolean isManualOrderTimeSupported();

    /**
     * Interface with no members.
     */
    boolean isNewOrder();
}
