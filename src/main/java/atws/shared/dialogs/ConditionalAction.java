package atws.shared.dialogs;

/**
 * SafeDialog that may display optional message
 */
interface ConditionalAction {
    /**
     * True when the dialog should run getAction() instead of showing.
     */
    boolean isSuppressed();
    Runnable getAction();
}
