package app.control;

import fields.FieldSet;

/**
 * A subscriber of records: it names the fields it wants, and hears of the changes of the records
 * it is added to. Its implementations answer under one of the names below; each of them falls
 * back to the next.
 */
public interface RequestSource {

    default FieldSet getRequest() {
        return getFieldSet();
    }

    default FieldSet getFieldSet() {
        return null;
    }

    default void onRecordChanged(ContractRecord record) {
        onEvent(record);
    }

    default void onEvent(ContractRecord record) {
        notifyHandler(record);
    }

    default void notifyHandler(ContractRecord record) {
    }

    default String getId() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }
}
