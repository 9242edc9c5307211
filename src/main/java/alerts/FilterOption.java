/*
 * Key/value pair used by scanner filters: the key is fixed at construction, the value can change
 * later, and toString yields the value, which is null when unset.
 */
package alerts;

public class FilterOption {

    public String getKey() { return key; }

    public String getValue() { return value; }

    private final String key;
    private String value;

    public void setValue(String value) { this.value = value; }

    public FilterOption(String key) { this(key, null); }

    public FilterOption(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() { return value; }

}
