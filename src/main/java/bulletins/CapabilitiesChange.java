/*
 * Converts capability settings between the wire form "key=value;key=value" and a SessionParams
 * map. The MessageProxy constructor parses incoming text into the map. create builds an outgoing
 * message (subtype "S") whose CAPABILITIES field copyFieldsFrom produces. send sends that message
 * with a handler.
 */
package bulletins;

import app.control.Control;
import app.core.AppLog;
import app.core.ExpiryData;
import app.core.StringUtils;
import com.connection.fix.FixField;
import handlers.MessageHandler;
import messages.GroupedFieldMap;
import messages.Message2;
import messages.MessageProxy;
import messages.fields.MessageFields;

public class CapabilitiesChange extends Message2 {

    private final SessionParams capabilities = new SessionParams();
    private CapabilitiesChange() {
        super("u");
    }

    public SessionParams getCapabilities() {
        return capabilities;
    }

    public CapabilitiesChange(MessageProxy m) {
        this();
        GroupedFieldMap fields = m.getFieldMap();
        String cardStr = MessageFields.CAPABILITIES.valueFrom(fields);
        // An empty CAPABILITIES field is logged and leaves the map empty.
        if (!AppLog.isNotEmpty(cardStr)) {
            AppLog.logAlert("CHANGEABLE_CAPABILITY field is empty:" + m.getDecoded());
            return;
        }
        ExpiryData splitted = StringUtils.split(cardStr, ";");
        for (int i=0; i<splitted.size(); i++) {
            String setting = splitted.getString(i);
            if (!AppLog.isNotEmpty(setting)) {
                continue;
            }
            // Only the first two split pieces are used as key and value; a setting missing either
            // one is logged and skipped.
            ExpiryData keyVal = StringUtils.split(setting, "=");
            String key = keyVal.size() > 0 ? keyVal.getString(0) : null;
            String val = keyVal.size() > 1 ? keyVal.getString(1) : null;
            if (!AppLog.isNotEmpty(key) || !AppLog.isNotEmpty(val)) {
                AppLog.logAlert("Capability wrong format(key=value):" + setting);
                continue;
            }
            capabilities.putString(key, val);
        }
    }

    @Override
    protected void appendBody(StringBuffer ret) {
        MessageFields.SUBTYPE.appendChecksum(ret, "S");
    }

    public static CapabilitiesChange create(final SessionParams capabilities) {
        // The anonymous subclass adds the CAPABILITIES field after the "S" subtype that the base
        // appendBody writes.
        CapabilitiesChange m = new CapabilitiesChange() {
            @Override
            protected void appendBody(StringBuffer ret) {
                super.appendBody(ret);
                MessageFields.CAPABILITIES.appendChecksum(ret, copyFieldsFrom(capabilities));
            }
        };
        m.addIdentifier();
        return m;
    }

    /**
     * For a map holding ct=x and ipv=4 the result is "ct=x;ipv=4", in Hashtable enumeration order,
     * which is not fixed. A null or empty map is logged and gives "".
     */
    public static String copyFieldsFrom(SessionParams capabilities) {
        if (capabilities == null) {
            AppLog.logAlert("Empty capabilities change-request");
            return "";
        }
        FixField[] fixParams = capabilities.toFixArray();
        if (fixParams == null || fixParams.length == 0) {
            AppLog.logAlert("Empty capabilities change-request");
            return "";
        }
        StringBuilder r = new StringBuilder();
        for (int i=0; i<fixParams.length; i++) {
            FixField f = fixParams[i];
            if (r.length() > 0) {
                r.append(";");
            }
            r.append(f.getTag());
            r.append("=");
            r.append(f.getValue());
        }
        return r.toString();
    }

    public static void send(SessionParams params, MessageHandler h) {
        Control.getInstance().send(create(params), h);
    }
}
