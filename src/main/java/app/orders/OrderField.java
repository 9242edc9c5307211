/*
 * Pairs a field parser with a display name and number, and registers itself in OrderFields as soon
 * as it is constructed.
 */
package app.orders;

import messages.fields.MessageFields.FieldValueParser;

public class OrderField {
  private final String name;
  private final long id;
  private final FieldValueParser field;

  public FieldValueParser getField() {
    return field;
  }

  public OrderField(String name, long id, FieldValueParser field) {
    this.name = name;
    this.id = id;
    this.field = field;
    // Runs after all fields are assigned, so the registry never sees a half-built entry.
    OrderFields.register(this);
  }

  /**
   * Returns the parser's id rather than the constructor's number, and that id is the key
   * OrderFields registers under.
   */
  public Integer getId() {
    return new Integer(field.getId());
  }
}
