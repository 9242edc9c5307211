package app.portfolio;

import app.fix.FixMessage;
import messages.MessageProxy;
import messages.fields.MessageFields;

public class PortfolioRowMessage extends FixMessage
{
  private final String key;

  String getKey()
  {
    return key;
  }

  public PortfolioRowMessage(MessageProxy msg)
  {
    super(msg, FIELD_IDS);
    key = MessageFields.MSG_TYPE.get(msg.getFieldMap());
  }

  Integer getPosition()
  {
    return MessageFields.VIEWPORT_POSITION.get(getSource().getFieldMap());
  }

  Integer getCount()
  {
    return MessageFields.COUNT.get(getSource().getFieldMap());
  }

  Integer getLevel()
  {
    return MessageFields.LEVEL.get(getSource().getFieldMap());
  }

  String getLabel()
  {
    return MessageFields.GROUP_NAME.get(getSource().getFieldMap());
  }

  /**
   * Declared last but static, so it is set when the class loads, before any constructor runs.
   */
  private static final int[] FIELD_IDS = new int[]{MessageFields.ROW_ID.getId(), MessageFields.ITEM_KEY.getId()};
}
