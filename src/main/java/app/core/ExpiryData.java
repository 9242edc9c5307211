/*
 * A list of strings kept in a Vector through ObjectList, with several differently named accessors
 * that behave the same way. Each index getter calls get(index). Each array getter returns
 * toStringArray(). Both search methods return findIndex(predicate), which gives the first matching
 * position or -1.
 */
package app.core;

/**
 * A list of strings, such as the parts of a split text or the expiries, exchanges or names that a
 * message carries.
 */
public class ExpiryData extends ObjectList<String> {

    public ExpiryData() {
        super();
    }

    public ExpiryData(int capacity) {
        super(capacity);
    }

    public void addString(String value) {
        add(value);
    }

    public void addValue(String value) {
        add(value);
    }

    /**
     * As with Vector.get, an index outside 0..size()-1 throws ArrayIndexOutOfBoundsException, and
     * the same holds for every index getter here.
     */
    public String getString(int index) {
        return get(index);
    }

    public String stringAt(int index) {
        return get(index);
    }

    public String nameAt(int index) {
        return get(index);
    }

    public String getValue(int index) {
        return get(index);
    }

    public String getItem(int index) {
        return get(index);
    }

    public String getExchange(int index) {
        return get(index);
    }

    /**
     * The array is allocated at exactly size(), so toArray fills and returns that same array.
     */
    public String[] toStringArray() {
        return toArray(new String[size()]);
    }

    public String[] getValues() {
        return toStringArray();
    }

    public String[] getNames() {
        return toStringArray();
    }

    public String[] getItems() {
        return toStringArray();
    }

    public String[] getExchanges() {
        return toStringArray();
    }

    public int indexWhere(Predicate<? super String> predicate) {
        return findIndex(predicate);
    }

    public int indexOfMatch(Predicate<? super String> predicate) {
        return findIndex(predicate);
    }
}
