/*
 * Pairs a tag name with a field parser: getCount reports the parser's tag number, lookup parses a
 * name into a FixTag, and show adds a FixTag to a message.
 */
package app.core;

import messages.Message2;
import messages.fields.FixTag;
import messages.fields.MessageFields;

public abstract class LocalizedItem {
    private final String m_name;
    private final MessageFields.FieldValueParser m_fieldRetriver;
    
    public int getCount() {
        return m_fieldRetriver.tagNumber();
    }
    
    public LocalizedItem(String tag, MessageFields.FieldValueParser field) {
        m_name = tag;
        m_fieldRetriver = field;
    }

    public FixTag lookup(String name) {
        return m_fieldRetriver.parse(name);
    }

    public void show(Message2 universal, FixTag target) {
        universal.addField(target);
    }
}
