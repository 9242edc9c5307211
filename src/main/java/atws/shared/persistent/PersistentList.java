/*
 * Stores a list of items as one Base64 string. Each item is split into string fields by the
 * subclass, and every field is run through encodeField and followed by the item separator. A
 * record separator closes each item. load reverses these steps and rebuilds items through
 * fromFields. Subclasses supply the data name and the field conversions and may override the
 * per-field hooks, which return the field unchanged by default.
 */
package atws.shared.persistent;

import app.core.AppLog;
import app.core.Base64Codec;
import app.params.Encodable;
import app.params.Loadable;

import com.connection.util.DelimitedTokenizer;

import messages.BaseMessage;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class PersistentList<T> implements Loadable, Encodable {
    private List<T> items = new ArrayList<T>();
    private static final String itemSeparator = BaseMessage.ITEM_SEPARATOR;
    private static final String recordSeparator = BaseMessage.RECORD_SEPARATOR;

    protected List<T> getItems() {
        return items;
    }

    protected void setItems(List<T> items) {
        // Copies the list, so later changes to the caller's list do not reach the stored items.
        this.items = new ArrayList<T>(items);
    }

    @Override
    public String encode() {
        final StringBuilder sb = new StringBuilder();
        for (final T item : getItems()) {
            for (final String field : toFields(item)) {
                try {
                    // A null field writes nothing but still gets its separator, so field positions
                    // are kept. On load, the empty slot turns back into null.
                    if (field != null) {
                        sb.append(encodeField(field));
                    }
                } catch (Exception e) {
                    AppLog.logError(String.format("Failed to encode '%s' item", getDataName()), e);
                }
                // String.split drops trailing empty strings, so trailing null fields are lost on
                // load, and fromFields can receive fewer fields than toFields gave.
                sb.append(itemSeparator);
            }
            sb.append(recordSeparator);
        }
        String encoded = "";
        try {
            encoded = Base64Codec.encode(sb.toString());
        } catch (Exception e) {
            // If the Base64 step fails, the error is logged and an empty string is returned.
            AppLog.logError(String.format("Failed to encode '%s' data '%s' to Base64!", getDataName(), sb), e);
        }
        return encoded;
    }

    @Override public void load(String data) {
        final String decoded;
        try {
            decoded = Base64Codec.decode(data);
        } catch (Exception e) {
            AppLog.logError(String.format("Failed to decode '%s' data '%s' from Base64!", getDataName(), data), e);
            // On a decode failure the current items are left unchanged.
            return;
        }
        final List<T> newItems = new ArrayList<T>();
        final DelimitedTokenizer tokens = new DelimitedTokenizer(decoded, recordSeparator);
        while(tokens.hasMoreTokens()) {
            final String itemString = tokens.nextToken();
            final List<String> fields = new ArrayList<String>();
            for (final String encodedField : itemString.split(itemSeparator)) {
                try {
                    final String field = AppLog.isNotEmpty(encodedField) ? decodeField(encodedField) : null;
                    fields.add(field);
                } catch (Exception e) {
                    AppLog.logError(String.format("Failed to decode '%s' item '%s'", getDataName(), encodedField), e);
                }
            }
            final T item = fromFields(fields);
            newItems.add(item);
        }
        // The items are replaced only after every record has been parsed.
        setItems(newItems);
    }

    protected abstract String getDataName();
    protected abstract List<String> toFields(final T entry);
    protected abstract T fromFields(final List<String> fields);

    protected String encodeField(final String field) throws UnsupportedEncodingException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        // The checked exceptions thrown here are caught and logged per field by encode().
        return field;
    }

    protected String decodeField(final String field) throws UnsupportedEncodingException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {
        return field;
    }
}
