/*
 * Builds an account allocation snapshot from one decoded message. It reads the account name, then
 * a tree of AccountNode groups, each holding Message2 children for the value tokens that follow
 * it. It also builds a flat list of entries from three parallel, separator-joined fields: codes,
 * allocation ids and labels. Everything is filled once in the constructor, and the getters return
 * the live collections.
 */
package account;

import app.core.AppLog;
import app.core.ObjectList;
import messages.BaseMessage;
import messages.FixToken;
import messages.MessageParser;
import messages.MessageProxy;
import messages.Message2;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/** Carries information about an Account
 */
public class AccountAllocation
{
    /**
     * Each element is an AccountNode opened by an account-group token, kept in message order.
     */
    private final ObjectList    groups = new ObjectList();
    private final List<AccountEntry> accounts = new ArrayList<AccountEntry>();
    private final String name;

    public ObjectList  getGroups()
    {
        return groups;
    }

    public List<AccountEntry> getAccounts() {
        return accounts;
    }

    public String getName() {
        return name;
    }

    /**
     * One position taken from the parallel code, id and label fields; the id and label are null
     * when their list is shorter than the code list.
     */
    public static class AccountEntry {
        private final String code;
        private final String allocationId;
        private final String label;

        public String getCode() {
            return code;
        }

        public String getAllocationId() {
            return allocationId;
        }

        AccountEntry(String code, String s, String label) {
            this.code = code;
            allocationId = s;
            this.label = label;
        }
    }

    public AccountAllocation(MessageProxy msg) {

        // add the account name for the first group
        name = MessageFields.ACCOUNT_NAME.getValue(msg.getFieldMap());

        // 1. extract the account values from the group
        int[] acctgroupTags = new int[2];
        acctgroupTags[0] = MessageFields.ACCOUNT_GROUP_ENTRY.getTag();
        acctgroupTags[1] = MessageFields.ACCOUNT_VALUE.getTag();

        // Each element returned is cast below to a Vector of FixToken.
        ObjectList messages = MessageParser.parseGrouped( acctgroupTags, msg.getDecoded(), false);

        int msgCount = messages.size();

        AccountNode  groupNode = null;
        Message2  currentNode = null;

        for( int i = 0; i < msgCount; i++)
        {
            Vector list = (Vector) messages.elementAt( i);
            int valueCount = list.size();
            for( int j = 0; j < valueCount; j++)
            {
                FixToken vToken = (FixToken) list.elementAt( j);
                MessageFields.FieldValueParser fieldParser = MessageFields.parserForTag( vToken.getTag());

                // A group-entry token opens a new AccountNode that becomes the target for the
                // tokens after it and for itself, so the node's first field is this token's value,
                // which AccountNode.getAccountCode reads.
                if( fieldParser == MessageFields.ACCOUNT_GROUP_ENTRY)  // Account Group
                {
                    // start a new group
                    groupNode = new AccountNode();
                    groups.addElement( groupNode);
                    currentNode = groupNode;
                }
                else
                {
                    if( fieldParser == MessageFields.ACCOUNT_VALUE) // Account Value
                    {
                        // start a new node
                        currentNode = new Message2("");

                        // A value token seen before any group entry gets a node that is filled but
                        // never attached to a group.
                        if( groupNode != null)
                            groupNode.addChild( currentNode);
                    }
                }

                // Tokens before the first group or value token have no target and are dropped.
                if( currentNode != null)
                {
                    currentNode.addField( fieldParser.parseValue( vToken.getValue()));
                }
            }
        }

        // Get the account codes, allocation ids and labels as growable lists.
        String accounts = AppLog.nullToEmpty(MessageFields.ACCOUNT_CODES.getValue(msg.getFieldMap()));
        // Copied into ArrayLists; String.split drops trailing empty strings, so trailing
        // separators add no entries, and an empty field splits into a single empty code that is
        // skipped below.
        List<String> acctIdsList = new ArrayList<String>(Arrays.asList(accounts.split(BaseMessage.RECORD_SEPARATOR)));

        String allocIds = AppLog.nullToEmpty(MessageFields.ALLOCATION_IDS.getValue(msg.getFieldMap()));
        List<String> allocIdsList = new ArrayList<String>(Arrays.asList(allocIds.split(BaseMessage.RECORD_SEPARATOR)));

        String labelsStr = AppLog.nullToEmpty(MessageFields.ACCOUNT_LABELS.getValue(msg.getFieldMap()));
        List<String> labelsList = new ArrayList<String>(Arrays.asList(labelsStr.split(BaseMessage.RECORD_SEPARATOR)));

        // Collect the non-empty account codes with their allocation ids and labels.
        for (int i = 0; i < acctIdsList.size(); i++) {
            String allocId = allocIdsList.size() > i ? allocIdsList.get(i) : null;
            String label = labelsList.size() > i ? labelsList.get(i) : null;

            String acctCode = acctIdsList.get(i);
            if (AppLog.isNotEmpty(acctCode)) {
                this.accounts.add(new AccountEntry(acctCode, allocId, label));
            }
        }

    }
}
