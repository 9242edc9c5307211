/*
 * Message node for one account group that keeps its child value nodes in insertion order.
 */
package account;

import app.core.ObjectList;
import messages.Message2;
import messages.fields.StringRangeTag;

/** Carries the information about an account
 */
public class AccountNode extends Message2
{
    private final ObjectList        m_children = new ObjectList();

    public AccountNode()
    {
        super("");
    }

    public ObjectList getChildren() {
        return m_children;
    }

    public void addChild(Message2 child)
    {
        m_children.addElement( child);
    }

    public String getAccountCode() {
        // The first field must exist and be a StringRangeTag, or this throws; nodes built by
        // AccountAllocation start with the group-entry token's value.
        StringRangeTag field = (StringRangeTag) getFieldList().get(0);
        return field.getValue();
    }
}
