/*
 * Holds a named order entry with its tags, values, warnings, exchange and flags. One constructor
 * takes explicit values to build an outgoing request. The other reads these from a received
 * message, splitting the list fields on the message delimiter and registering the tag names.
 * writeTo serializes the name, the numeric id, the flags and the filter parts into an
 * OrderRequest2.
 */
package app.order;

import app.control.StringRegistry;
import app.core.AmountAdapter;
import app.core.AppLog;
import app.core.ExpiryData;
import app.core.StringUtils;
import java.util.ArrayList;
import java.util.List;
import messages.BaseMessage;
import messages.MessageProxy;
import messages.fields.MessageFields;

public class OrderInfo {

    public static final String delimiter = BaseMessage.DELIMITER;

    private final List<String> warnings = new ArrayList<>();
    private final List<String> tags = new ArrayList<>();
    private final String name;
    private final Long timestamp;
    /**
     * Set in both constructors, so it is never null after construction.
     */
    private final AmountAdapter filter;
    private final List<String> values = new ArrayList<>();
    private int flags;
    private final String exchange;
    private boolean enabled;

    /**
     * Entries built this way have no exchange, empty tag, value and warning lists, and enabled set
     * to false.
     */
    public OrderInfo(String name, Long ordernum, String strFilter, int flags) {
        this.name = name;
        this.timestamp = ordernum;
        this.filter = new AmountAdapter(strFilter);
        this.flags = flags;
        this.exchange = null;
    }

    public OrderInfo(MessageProxy message) {
        this.name = MessageFields.NAME.read(message.getFieldMap());
        Integer conid = MessageFields.CONID.read(message.getFieldMap());
        // The Integer conid is widened to the Long that getTimestamp and writeTo use; a missing
        // conid gives null.
        this.timestamp = conid != null ? Long.valueOf(conid.longValue()) : null;
        this.enabled = MessageFields.ENABLED.read(message.getFieldMap());
        String tagsValue = MessageFields.TAGS.read(message.getFieldMap());
        this.tags.addAll(StringUtils.splitToList(tagsValue, delimiter));
        this.values.addAll(StringUtils.splitToList(MessageFields.VALUES.read(message.getFieldMap()), BaseMessage.DELIMITER));
        String warningsText = MessageFields.WARNINGS.read(message.getFieldMap());
        if (!AppLog.isEmpty(warningsText)) {
            this.warnings.addAll(StringUtils.splitToList(warningsText, BaseMessage.DELIMITER));
        }
        this.exchange = MessageFields.EXCHANGE.read(message.getFieldMap());
        // The filter takes the raw tag text, only the first value and the exchange; flags stay 0
        // for entries read from a message.
        this.filter = new AmountAdapter(tagsValue, !this.values.isEmpty() ? this.values.get(0) : null, this.exchange);
        // Adds every tag to the shared string registry as a side effect of reading the message.
        StringRegistry.addNames(this.tags);
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public List<String> getValues() {
        return values;
    }

    public List<String> getTags() {
        return tags;
    }

    public boolean hasExchange() {
        return StringUtils.hasPipeField(exchange);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Splits the filter's exchange text on semicolons.
     */
    public ExpiryData splitFilter() {
        return StringUtils.split(filter.getExchange(), ";");
    }

    public void writeTo(OrderRequest2 request) {
        request.addField(MessageFields.NAME.write(name));
        request.addField(MessageFields.CONID.write(timestamp));
        request.addField(MessageFields.FLAGS.write(flags));
        AmountAdapter filter = this.filter;
        if (filter != null) {
            writeFilter(request, filter);
        }
    }

    /**
     * Writes only the parts that are non-empty, in the order tags, values, exchange; an empty
     * filter adds nothing.
     */
    public static void writeFilter(OrderRequest2 request, AmountAdapter filter) {
        String tags = filter.getTags();
        if (AppLog.isNotEmpty(tags)) {
            request.addField(MessageFields.TAGS.write(tags));
        }
        String value = filter.getValue();
        if (AppLog.isNotEmpty(value)) {
            request.addField(MessageFields.VALUES.write(value));
        }
        String exchange = filter.getExchange();
        if (AppLog.isNotEmpty(exchange)) {
            request.addField(MessageFields.EXCHANGE.write(exchange));
        }
    }

    /**
     * with1 sets bit 0x2 and with2 sets bit 0x1, so both give 3, only with1 gives 2, only with2
     * gives 1, and neither gives 0.
     */
    public static int flagsOf(boolean with1, boolean with2) {
        int flags = 0;
        if (with1) {
            flags |= 0x2;
        }
        if (with2) {
            flags |= 0x1;
        }
        return flags;
    }

}
