/*
 * Checks how the account chooser builds its tree of groups and accounts for order placement.
 * Shared state on the Control singleton is set first: a feature list on the auth object, and an
 * allocation details entry with two groups, only one of which has members. buildItems and
 * AccountNode are then asked for their children, each encoded as id@depth:type. The finally block
 * removes the entry and resets the auth state, so later tests find the singleton as before.
 */
package atws.shared.accountchooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import account.Account;
import account.AllocationDetailsHolder;
import account.AllocationDetailsHolder.AllocationType;
import app.control.Control;

@RunWith(RobolectricTestRunner.class)
public class AccountNodeTest {

    private static Account account(String code, AllocationType type) {
        Account a = new Account(code, code + " name", code);
        a.setType(type);
        return a;
    }

    /**
     * Encodes each node as id@depth:type, for example "U2@2:CHILD", so a whole level is compared
     * in one assert.
     */
    private static List<String> ids(List<AccountTreeNode> nodes) {
        List<String> res = new ArrayList<>();
        for (AccountTreeNode n : nodes) {
            res.add(n.getAccountId() + "@" + n.getDepth() + ":" + n.getType());
        }
        return res;
    }

    @Test
    public void groupsExpandToTheirAccountsMatchingTheOrderAccounts() {
        Control control = Control.getInstance();
        // the features and the allocations as the login reply gives them
        control.stopAuth().update(List.of("ON_DEMAND_ACCOUNT_LIST_ALLOWED"));
        Account group = account("G1", AllocationType.GROUP);
        // U9 is typed GROUP but gets no members, and it shows as a plain child at depth 1.
        Account plain = account("U9", AllocationType.GROUP);
        AllocationDetailsHolder details = AllocationDetailsHolder.createFrom(List.of(group, plain), AllocationType.GROUP);
        // The group's member list includes the group itself; the asserts below show it is never
        // among the children.
        details.getSubAllocationMap().put(group, List.of(account("U1", AllocationType.ACCOUNT), account("U2", AllocationType.ACCOUNT), group));
        control.getAllocationHolder().getAllocationDetails().add(details);
        try {
            // The order accounts are G1, U9 and U2, so of G1's members U1 is dropped and only U2
            // appears under it.
            List<ModelGroupNode> roots = AccountChooserDialog.buildItems(List.of("G1", "U9", "U2"), ChooserMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT);
            assertEquals(1, roots.size());
            List<AccountTreeNode> nodes = roots.get(0).getChildren();
            assertEquals(List.of("G1@1:EXPANDABLE", "U9@1:CHILD"), ids(nodes));
            // the group lists only the accounts the order may go to, never itself
            assertEquals(List.of("U2@2:CHILD"), ids(nodes.get(0).getChildren()));

            // With null in place of a filter text both members show; with "u1 NA" below only U1
            // remains.
            AccountNode all = new AccountNode(group, null, 1, ChooserMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, null);
            assertEquals(List.of("U1@2:CHILD", "U2@2:CHILD"), ids(all.getChildren()));
            AccountNode filtered = new AccountNode(group, "u1 NA", 1, ChooserMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, null);
            assertEquals(List.of("U1@2:CHILD"), ids(filtered.getChildren()));
            // the plain primary chooser does not expand groups
            AccountNode primary = new AccountNode(group, null, 1, ChooserMode.PRIMARY_CHOOSER, null);
            assertEquals(AccountTreeNode.NodeType.CHILD, primary.getType());
            assertTrue(primary.getChildren().isEmpty());
        } finally {
            // Undoes the changes to the singleton even when an assert fails.
            control.getAllocationHolder().getAllocationDetails().remove(details);
            control.stopAuth().reset();
        }
    }
}
