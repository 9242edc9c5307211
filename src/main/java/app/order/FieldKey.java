package app.order;

/**
 * Names an order entry parameter by the FIX tag that carries it in the order; the price rules
 * list invalid fields by the same tags.
 */
public class FieldKey {
    private final Integer tag;

    public FieldKey(int tag) {
        this.tag = tag;
    }

    public Integer getTag() {
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FieldKey && tag.equals(((FieldKey) o).tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return "FieldKey[" + tag + "]";
    }
}
