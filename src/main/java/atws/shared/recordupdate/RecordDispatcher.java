package atws.shared.recordupdate;

import fields.FieldSet;
import app.control.ContractRecord;
import app.control.ResponseSource;
import app.fix.OptionSet;

public class RecordDispatcher implements ResponseSource {

    private FieldSet table; // FieldSet returned by getFieldSet method
    private OptionSet info; // Info to be returned by getResponse method
    private RecordListener listener;

    public RecordDispatcher() {
        this(null, FieldSet.EMPTY);
    }

    public RecordDispatcher(RecordListener l, FieldSet t) {
        this(l, t, OptionSet.EMPTY);
    }

    public RecordDispatcher(RecordListener l, FieldSet t, OptionSet i) {
        listener = l;
        // Copies the given field set, so later changes to the argument do not affect this
        // dispatcher.
        table = new FieldSet(t);
        info = i;
    }

    @Override
    public FieldSet getFieldSet() {
        return table;
    }

    @Override
    public OptionSet getResponse() {
        return info;
    }

    @Override
    public void onEvent(ContractRecord record) {
        // Records that arrive with no listener set are dropped.
        if (listener != null) {
            listener.updateFromRecord(record);
        }
    }

    public void setListener(RecordListener rl) {
        listener = rl;
    }

    /**
     * A null source clears the listener but keeps the previous field set and info.
     */
    public void setRecordSource(RecordSource rs) {
        listener = rs;
        if (rs != null) {
            table = rs.getRecordSet();
            info = rs.getRecordInfo();
        }
    }

    /**
     * Brings the listener up to date with what the record holds now, as after a new attach.
     */
    public void setRecordSource(ContractRecord record) {
        onEvent(record);
    }

}
