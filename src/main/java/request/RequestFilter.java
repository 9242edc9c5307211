package request;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import fields.FieldSet;

/**
 * The set of field ids (bits) that a request asks the server for. On the wire it is the hex form
 * of the number whose bit n is set for field id n.
 */
public class RequestFilter {

    /** Asks for nothing: the request carries no filter. */
    public static final RequestFilter NONE = new RequestFilter(BigInteger.ZERO);

    /** All bits set: the server sends every field. */
    public static final RequestFilter DEFAULT = new RequestFilter(BigInteger.ONE.negate());

    private final BigInteger m_bits;

    private RequestFilter(BigInteger bits) {
        m_bits = bits;
    }

    public static RequestFilter of(Collection<Integer> ids) {
        BigInteger bits = BigInteger.ZERO;
        if (ids != null) {
            for (Integer id : ids) {
                if (id != null) {
                    bits = bits.setBit(id.intValue());
                }
            }
        }
        return new RequestFilter(bits);
    }

    public static RequestFilter create(Collection<Integer> ids) {
        return of(ids);
    }

    public static RequestFilter fromFieldIds(Collection<Integer> ids) {
        return of(ids);
    }

    public static RequestFilter fromTypes(Collection<Integer> types) {
        return of(types);
    }

    public static RequestFilter fromFieldSet(FieldSet fields) {
        return fields == null ? NONE : of(fields.getFieldIds());
    }

    public static RequestFilter fromFields(FieldSet fields) {
        return fromFieldSet(fields);
    }

    public static RequestFilter from(FieldSet fields) {
        return fromFieldSet(fields);
    }

    public static RequestFilter build(FieldSet fields) {
        return fromFieldSet(fields);
    }

    public static RequestFilter build(RequestFilter filter) {
        return filter == null ? NONE : filter;
    }

    /** Reads the wire form; an empty value is no filter. */
    public static RequestFilter parse(String value) {
        if (value == null || value.trim().length() == 0) {
            return NONE;
        }
        return new RequestFilter(new BigInteger(value.trim(), 16));
    }

    public static RequestFilter from(String value) {
        return parse(value);
    }

    public static List<Integer> toBitIndexes(RequestFilter filter) {
        List<Integer> list = new ArrayList<Integer>();
        if (filter != null && filter.m_bits.signum() > 0) {
            for (int i = 0; i < filter.m_bits.bitLength(); i++) {
                if (filter.m_bits.testBit(i)) {
                    list.add(i);
                }
            }
        }
        return list;
    }

    public static boolean isSet(RequestFilter filter) {
        return filter != null && filter.m_bits.signum() != 0;
    }

    /** The wire form; DEFAULT is "-1", the server's "all fields". */
    public static String format(RequestFilter filter) {
        return isSet(filter) ? filter.m_bits.toString(16).toUpperCase() : "";
    }

    public static String encode(RequestFilter filter) {
        return format(filter);
    }

    public static String toValue(RequestFilter filter) {
        return format(filter);
    }

    public static String toTagValue(RequestFilter filter) {
        return format(filter);
    }

    /** The portfolio request sends its filter in the account slot. */
    public static boolean hasAccount(RequestFilter filter) {
        return isSet(filter);
    }

    public static String getAccount(RequestFilter filter) {
        return format(filter);
    }

    public boolean matches(int id) {
        return id >= 0 && m_bits.testBit(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RequestFilter && m_bits.equals(((RequestFilter) o).m_bits);
    }

    @Override
    public int hashCode() {
        return m_bits.hashCode();
    }

    @Override
    public String toString() {
        return "RequestFilter[" + format(this) + "]";
    }
}
