/*
 * Models one order field: it pairs a name with a message field parser, registers itself with
 * OrderFields when constructed, and lets subclasses turn contract details into a tag or null.
 */
package app.order;

import messages.fields.FixTag;
import messages.fields.MessageFields;

public abstract class OrderField {
  private final String name;
  private final MessageFields.FieldValueParser field;

  public OrderField(String name, MessageFields.FieldValueParser field) {
    this.name = name;
    this.field = field;
    OrderFields.register(this);
  }

  public MessageFields.FieldValueParser getField() {
    return field;
  }

  protected abstract FixTag toOrderValue(ContractDetails contract);
}
