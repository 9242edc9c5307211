/*
 * Parses a descriptor string of the form "TIF" or "TIF/token,token,..." into a time in force,
 * capability tokens ("o" and "a") and a list of order types, and carries a priority used for
 * sorting. Equality looks only at the time in force, while ordering, through compareTo or
 * BY_PRIORITY, looks only at the priority.
 */
package app.order;

import app.core.AppLog;
import app.core.ExpiryData;
import app.core.ObjectList;
import app.core.Predicate;
import com.connection.util.DelimitedTokenizer;
import java.util.Comparator;

/**
 * Help structure for parsing tif descriptors.
 *
 */
public class ExchangeDescriptor implements Comparable {
    private final TimeInForce timeInForce;
    /**
     * Holds the raw capability tokens "o" and "a"; the supports methods search it with the string
     * predicates at the end of the class.
     */
    private final ExpiryData capabilities = new ExpiryData();
    private final ObjectList orderTypes = new ObjectList();
    private int priority = -1;

    /**
     * The argument must be an ExchangeDescriptor; anything else fails the cast.
     */
    @Override
    public int compareTo(Object another) {
        return compareByPriority((ExchangeDescriptor) another);
    }

    public ExchangeDescriptor(String tif, int priority) {
        this(tif, priority, false);
    }

    /**
     * For "GTC/o,LIMIT" the TIF part is "GTC", "o" becomes a capability and LIMIT is added as an
     * order type; defaultSupported decides whether an unlisted TIF is kept as its own entry or
     * falls back to DAY.
     */
    public ExchangeDescriptor(String tif, int priority, boolean defaultSupported) {
        int subIndex = tif.indexOf('/');
        String tifToken = (-1 == subIndex) ? tif : tif.substring(0, subIndex);
        timeInForce = TimeInForce.parse(tifToken, defaultSupported);
        this.priority = priority;
        DelimitedTokenizer tokenizer;
        if (-1 == subIndex) {
            tokenizer = null;
        } else {
            // The pre-increment skips the slash itself, so only the text after it is tokenized.
            tifToken = tif.substring(++subIndex);
            tokenizer = new DelimitedTokenizer(tifToken, ",");
        }
        if (null != tokenizer) {
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (AppLog.areObjectsEqual(token, "o")) {
                    capabilities.add("o");
                } else if (AppLog.areObjectsEqual(token, "a")) {
                    capabilities.add("a");
                } else {
                    OrderType2 orderType = OrderType2.fromApiName(token);
                    // Tokens that name no known api type are logged and dropped, not stored.
                    if (!OrderType2.isNone(orderType)) {
                        orderTypes.add(orderType);
                    } else {
                        AppLog.logAlert("Unknown TIFs specific capability token '" + token + "' in " + tif);
                    }
                }
            }
        }
    }

    public TimeInForce getTimeInForce() {
        return timeInForce;
    }

    public boolean supportsOpenOrders() {
        return capabilities.indexOfMatch(OPEN_FILTER) >= 0; // string filter
    }

    public boolean supportsAuction() {
        return capabilities.indexOfMatch(AUCTION_FILTER) >= 0; // string filter
    }

    public int getPriority() {
        return priority;
    }

    public ObjectList getOrderTypes() {
        return orderTypes;
    }

    /**
     * Compares by priority, ascending.
     *
     * @param another to be compared.
     * @return negative, zero or positive
     */
    public int compareByPriority(ExchangeDescriptor another) {
        // Lower priorities sort first; createDefault uses -1.
        return Integer.compare(priority, another.getPriority());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) return false;

        ExchangeDescriptor that = (ExchangeDescriptor) o;

        // Two descriptors with the same TIF are equal even when their capabilities, order types or
        // priorities differ.
        return AppLog.areObjectsEqual(this.timeInForce, that.getTimeInForce());
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Gives, for example, "DAY;supported=true;capabilities=...,", with a trailing comma after
        // each non-empty part.
        result.append(timeInForce).append(";");
        if (capabilities.size() > 0) {
            result.append("capabilities=").append(capabilities.toString()).append(",");
        }
        if (orderTypes.size() > 0) {
            result.append("order types=").append(orderTypes.toString()).append(",");
        }
        return result.toString();
    }

    /**
     * Builds from BLANK's api name with no slash, so parse maps it back to the listed BLANK and no
     * capabilities or order types are set.
     */
    public static ExchangeDescriptor createDefault() {
        return new ExchangeDescriptor(TimeInForce.BLANK.getApiName(), -1);
    }

    /**
     * Orders descriptors by ascending priority.
     */
    public final static Comparator<ExchangeDescriptor> BY_PRIORITY = new Comparator<ExchangeDescriptor>() {
        @Override
        public int compare(ExchangeDescriptor left, ExchangeDescriptor right) {
            return left.compareByPriority(right);
        }
    };

    private static final Predicate OPEN_FILTER = new Predicate() {
        @Override
        public boolean test(Object data) {
            return AppLog.areObjectsEqual(data, "o");
        }
    };
    private static final Predicate AUCTION_FILTER = new Predicate() {
        @Override
        public boolean test(Object data) {
            return AppLog.areObjectsEqual(data, "a");
        }
    };
}
