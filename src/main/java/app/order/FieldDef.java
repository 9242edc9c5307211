package app.order;

import messages.fields.FixTag;
import messages.fields.MessageFields.Field;

/**
 * A field of the order list messages with its display name; it registers itself with
 * OrderMessageParser, which then parses values of its tag with it.
 */
public class FieldDef {
    private final String name;
    private final Field<?> field;

    public FieldDef(String name, Field<?> field) {
        this.name = name;
        this.field = field;
        OrderMessageParser.register(this);
    }

    public String getName() {
        return name;
    }

    public int getTag() {
        return field.getTag();
    }

    public FixTag create(String value) {
        return field.create(value);
    }

    @Override
    public String toString() {
        return name + "(" + getTag() + ")";
    }
}
