/*
 * Reads the FX priority and active flag from an incoming status message.
 */
package bulletins;

import app.core.AppLog;
import messages.GroupedFieldMap;
import messages.MessageProxy;
import messages.fields.MessageFields;

public class FxStatus {

    private final Boolean active;
    private int priority;

    public int getPriority() {
        return priority;
    }

    public boolean isActive() {
        // A missing active flag counts as inactive.
        return active == null ? false : active.booleanValue();
    }

    public FxStatus(MessageProxy m) {
        GroupedFieldMap fields = m.getFieldMap();
        // AppLog.orDefaultInt falls back to -1 when the field gives no value.
        priority = AppLog.orDefaultInt(MessageFields.FX_PRIORITY.valueFrom(fields), -1);
        active = MessageFields.FX_ACTIVE.valueFrom(fields);
    }
}
