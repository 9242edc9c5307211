/*
 * Holds one bulletin read from an incoming message's fields, together with the local time it
 * arrived. Its query methods classify it by exchange scope, by resolution text and by popup type.
 * show sends a popup request (subtype "B") that carries the bulletin's server id. encode writes
 * the fields that are present into a ParamMap under the numeric tags 1 to 6.
 */
package bulletins;

import app.core.AppLog;
import app.params.Encodable;
import app.params.ParamMap;
import app.control.Control;
import chart.CalendarFormat;
import com.connection.connect.OutgoingMessage;
import handlers.MessageListener;
import messages.GroupedFieldMap;
import messages.Message2;
import messages.MessageProxy;
import messages.fields.MessageFields;

import java.util.Date;

public class Bulletin implements Encodable {
    /**
     * Outgoing message of type "u"; buildPopup supplies its body.
     */
    public static class PopupMessage extends Message2 {
        public PopupMessage() {
            super("u");
        }
    }

    public static String POPUP_TEXT_TYPE = "POPUP_TEXT";
    public static String POPUP_HTML_TYPE = "POPUP_HTML";

    /**
     * ParamMap keys that encode uses, one for each stored field.
     */
    private static final Integer TAG_TITLE = new Integer(1);
    private static final Integer TAG_TYPE = new Integer(2);
    private static final Integer TAG_TEXT = new Integer(3);
    private static final Integer TAG_EXCHANGES = new Integer(4);
    private static final Integer TAG_SERVER_ID = new Integer(5);
    private static final Integer TAG_RECEIPT_TIME = new Integer(6);

    private final String title;
    private final String type;
    private final String text;
    private final String exchanges;
    private final Integer serverId;
    private final Long receiptTime;

    public String getText() {
        return text;
    }

    public String getExchanges() {
        return exchanges;
    }

    public Integer getServerId() {
        return serverId;
    }

    public boolean hasServerId() {
        // Requires a server id that parsed and that AppLog.isZero does not treat as zero.
        return serverId != null && !AppLog.isZero(serverId.intValue());
    }

    public Bulletin(MessageProxy m) {
        GroupedFieldMap fields = m.getFieldMap();
        // The title is read from the BODY field, not from a title field.
        title = MessageFields.BODY.valueFrom(fields);
        type = MessageFields.TYPE.valueFrom(fields);
        text = MessageFields.TEXT.valueFrom(fields);
        exchanges = MessageFields.EXCHANGES.valueFrom(fields);
        String serverIdStr = MessageFields.SERVER_ID.valueFrom(fields);
        Integer parsedServerId = null;
        // A missing or non-numeric SERVER_ID is logged and leaves serverId null, so the bulletin
        // is still built.
        try {
            parsedServerId = new Integer(Integer.parseInt(serverIdStr));
        } catch (Exception e) {
            AppLog.logAlert("Bulletin server ID has wrong type, value='" + serverIdStr + "'");
        }
        serverId = parsedServerId;
        // The receipt time is taken from the local clock when the bulletin is constructed, not
        // from the message.
        receiptTime = new Long(System.currentTimeMillis());
    }

    public boolean hasSpecificExchanges() {
        // Exchanges "NYSE" give true; "all", an empty string or null give false.
        return AppLog.isEmpty(exchanges) ? false : !"ALL".equalsIgnoreCase(exchanges.trim());
    }

    public boolean isResolution() {
        // A resolution needs both a specific exchange list and text containing "RESOLUTION" in any
        // letter case.
        if (!hasSpecificExchanges() || AppLog.isEmpty(text)) {
            return false;
        }
        return text.toUpperCase().indexOf("RESOLUTION") >= 0;
    }

    public boolean isPopup() {
        return AppLog.isEqual(type, POPUP_TEXT_TYPE) || AppLog.isEqual(type, POPUP_HTML_TYPE);
    }

    public static void show(Bulletin bulletin) {
        PopupMessage m = buildPopup(bulletin);
        Control.getInstance().send((OutgoingMessage) m, (MessageListener) null);
    }

    /**
     * The anonymous subclass writes the subtype "B" and the bulletin's server id into the body;
     * addIdentifier is called before the message is returned.
     */
    private static PopupMessage buildPopup(final Bulletin bulletin) {
        PopupMessage m = new PopupMessage() {
            @Override
            protected void appendBody(StringBuffer buff) {
                MessageFields.SUBTYPE.appendChecksum(buff, "B");
                MessageFields.SERVER_ID.appendChecksum(buff, String.valueOf(bulletin.getServerId()));
            }
        };
        m.addIdentifier();
        return m;
    }

    @Override
    public String encode() {
        // The ParamMap is kept between calls and cleared, so each encode starts from an empty map.
        if (paramMap == null) {
            paramMap = new ParamMap(null);
        } else {
            paramMap.clear();
        }
        if (AppLog.isNotEmpty(title))
            paramMap.put(TAG_TITLE, title);

        if (AppLog.isNotEmpty(type))
            paramMap.put(TAG_TYPE, type);

        if (AppLog.isNotEmpty(text))
            paramMap.put(TAG_TEXT, text);

        if (AppLog.isNotEmpty(exchanges))
            paramMap.put(TAG_EXCHANGES, exchanges);

        // A null server id or receipt time leaves its tag out of the encoded map.
        if (serverId != null) {
            paramMap.put(TAG_SERVER_ID, serverId);
        }

        if (receiptTime != null) {
            paramMap.put(TAG_RECEIPT_TIME, receiptTime);
        }

        return paramMap.encode();
    }

    private ParamMap paramMap;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Bulletin [");
        sb.append(serverId != null ? ("id=" + serverId + ";") : "");

        sb.append(AppLog.isNotEmpty(title) ? ("title=" + title + ";") : "");

        sb.append(AppLog.isNotEmpty(type) ? ("type=" + type + ";") : "");

        sb.append(AppLog.isNotEmpty(text) ? ("text=" + text + ";") : "");

        sb.append(AppLog.isNotEmpty(exchanges) ? ("exchanges=" + exchanges + ";") : "");

        if (receiptTime != null) {
            // The receipt time is shown as a short year-month-day date.
            sb.append("receipt date=").append(CalendarFormat.SHORT_YEAR_MONTH_DAY.format(new Date(receiptTime.longValue()))).append(";");
        }
        sb.append("]");
        return sb.toString();
    }
}
