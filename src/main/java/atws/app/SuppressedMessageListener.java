package atws.app;

/**
 * Registered with the control on each login, beside the notice and prompt managers.
 */
class SuppressedMessageListener {
}
