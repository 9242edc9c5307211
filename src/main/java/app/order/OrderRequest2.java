/*
 * Represents an order request message built in one of three ways: from an incoming message proxy,
 * from contract details through the registered order fields, or from an OrderInfo. Key and value
 * tags repeat in the message, and getTags pairs them back up by position.
 */
package app.order;

import app.control.StringRegistry;
import app.core.RowFilter;
import messages.GroupedFieldMap;
import messages.Message2;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.MessageFields;
import messages.fields.StringRangeTag;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class OrderRequest2 extends Message2 {
  /**
   * The boxed tag numbers serve as keys for getStringList on the grouped field map.
   */
  private static final Integer valueTagId = new Integer(MessageFields.VALUE_TAG.tagNumber());
  private static final Integer keyTagId = new Integer(MessageFields.KEY_TAG.tagNumber());

  public Long getOrderId() {
    return MessageFields.ORDER_ID.read(this);
  }

  public Long getParentId() {
    return RowFilter.parseLong(MessageFields.PARENT_ORDER_ID.read(this));
  }

  @Override
  public String signBody(String profile) {
    return buildDebugString(profile);
  }

  public OrderRequest2(String profile) {
    super(profile);
  }

  public OrderRequest2() {
    this("d");
  }

  /**
   * The registered fields come from the proxy's field map. The good-after-time and the repeated
   * key and value tags are then read from a fresh group parse of the decoded text, and each key is
   * also added to StringRegistry.
   */
  public OrderRequest2(MessageProxy proxy) {
    this();
    OrderFields.fillOrder(proxy, this);
    GroupedFieldMap fields = MessageParser.parseGroups(proxy.getDecoded());
    addField(MessageFields.GOOD_AFTER_TIME.fromFields(fields));

    List tagKeys = fields.getStringList(keyTagId);
    List tagValues = fields.getStringList(valueTagId);
    if (tagKeys != null) {
      for (Iterator i = tagKeys.iterator(); i.hasNext(); ) {
        String key = (String) i.next();
        addField(MessageFields.KEY_TAG.create(key));
        StringRegistry.addName(key);
      }
    }
    if (tagValues != null) {
      for (Iterator i = tagValues.iterator(); i.hasNext(); ) {
        String value = (String) i.next();
        addField(MessageFields.VALUE_TAG.create(value));
      }
    }
  }

  public static Message2 fromContract(ContractDetails contract) {
    OrderRequest2 order = new OrderRequest2();
    order.setTimestamp(30000L);
    order.addIdentifier();
    contract.writeTo(order);
    return order;
  }

  public static Message2 fromOrderInfo(OrderInfo message) {
    OrderRequest2 order = new OrderRequest2();
    order.setTimestamp(30000L);
    message.writeTo(order);
    return order;
  }

  /**
   * Pairs keys with values by position up to the shorter list and skips any pair with a null side:
   * keys [a,b,c] with values [1,2] give {a=1, b=2}. Returns null when either list is empty or no
   * pair survives.
   */
  public Hashtable getTags() {
    List keys = getFieldsOf(MessageFields.KEY_TAG);
    List values = getFieldsOf(MessageFields.VALUE_TAG);
    if (keys.isEmpty() || values.isEmpty()) {
      return null;
    }
    int keysSize = keys.size();
    int valuesSize = values.size();
    Hashtable tags = null;
    for (int i = 0; i < keysSize && i < valuesSize; i++) {
      StringRangeTag keyTag = (StringRangeTag) keys.get(i);
      StringRangeTag valueTag = (StringRangeTag) values.get(i);
      String key = keyTag.getValue();
      String value = valueTag.getValue();
      if (key != null && value != null) {
        if (tags == null) {
          tags = new Hashtable();
        }
        tags.put(key, value);
      }
    }
    return tags;
  }

  @Override
  public boolean isReady() {
    return true;
  }

}
