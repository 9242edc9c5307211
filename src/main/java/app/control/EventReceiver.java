package app.control;

/**
 * Notified of the changes made to a record.
 */
public interface EventReceiver {
    void onEvent(ContractRecord record);
}
