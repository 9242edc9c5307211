package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.control.Control;
import messages.MessageProxy;

@RunWith(RobolectricTestRunner.class)
public class AllocationDataHolderTest {

    private static final String S = "\u0001";
    private static final String RS = "\u001e";

    @After
    public void logout() {
        Control.getInstance().getAllocationHolder().cleanup(AllocationDataHolder.CleanupType.CLEAN_ON_LOGOUT);
    }

    @Test
    public void accountListReceivedWithPropertiesAndFlags() {
        // two groups: the accounts with their property bits, and the allocation groups with their default methods
        String reply = "35=U" + S + "35=A" + S
                + "6029=1" + S + "6037=A" + S + "6027=U1;U2/Second" + S + "6032=6" + RS + "17" + S + "6028=U1" + RS + "U2" + S
                + "6029=2" + S + "6037=G" + S + "6027=ALL;G1" + S + "6032=0" + RS + "0" + S + "6211=E" + RS + "N" + S;
        AllocationDataHolder holder = Control.getInstance().getAllocationHolder();
        holder.merge(new AllocationDataHolder(new MessageProxy(reply)));

        List<Account> accounts = holder.getAllocations();
        assertEquals(2, accounts.size());
        Account u1 = accounts.get(0);
        Account u2 = accounts.get(1);
        assertEquals("Second", u2.getDisplayName());
        assertTrue(u1.isAccount());
        assertTrue(u1.isEditable() && u1.isSelectable() && !u1.hasAllocation() && !u1.getDetails().isOptionA());
        assertTrue(u2.hasAllocation() && u2.getDetails().isOptionA() && !u2.isEditable());
        assertNull(u1.getDetails().getMethod());
        List<Account> groups = holder.getDetailsOfType(AllocationDetailsHolder.AllocationType.GROUP).get(0).getAllocations();
        assertEquals(AllocationMethod.NetLiq, groups.get(1).getDetails().getMethod());
        assertTrue(groups.get(0).isGroupOfAll());
        assertTrue(holder.isAllocated());

        // client flags by account code: 1 viewable, 2 limited
        holder.applyAllocationData(new MessageProxy("35=U" + S + "6030=U1" + RS + "U2" + S + "6039=1,3" + S));
        assertTrue(u1.isVisible() && !u1.isLimited());
        assertTrue(u2.isViewable() && u2.isLimited() && !u2.isVisible() && u2.isRestricted());

        // the lists the account choosers ask for
        assertEquals(Arrays.asList(u1, u2), AllocationDataHolder.getAllocationsByFlags(2L));
        assertEquals(groups.get(0), AllocationDataHolder.getAllocationsByFlags(4L).get(0));
        assertTrue(AllocationDataHolder.getAllocationsByFlags(130L).contains(Account.ALL_ACCOUNT));
        assertEquals(u2, AllocationDataHolder.findAllocationByName("Second"));

        // the sub-accounts of one account, asked for later
        holder.merge(new AllocationDataHolder(new MessageProxy("35=ac" + S + "6211=U1" + S
                + "6029=1" + S + "6037=A" + S + "6027=S1;S2" + S)));
        assertEquals(2, holder.getSubAccounts(u1).size());
        assertTrue(u1.isAllocationMember() && !u2.isAllocationMember());
    }

    @Test
    public void allocationsByIdWithoutTypeListShowAllAccounts() {
        Control.getInstance().allowedFeatures().enableFeature("ALLOCATIONS_BY_ID");
        try {
            AllocationDataHolder holder = Control.getInstance().getAllocationHolder();
            holder.merge(new AllocationDataHolder(new MessageProxy("35=U" + S + "35=A" + S
                    + "6029=1" + S + "6037=A" + S + "6027=U1;U2" + S)));
            assertEquals(holder.getAllocations(), holder.getVisibleAllocations());
        } finally {
            Control.getInstance().allowedFeatures().reset();
        }
    }

    @Test
    public void propertiesNotMatchingAccountsAreIgnored() {
        List<Account> accounts = Arrays.asList(new Account("U1", null), new Account("U2", null));
        AllocationProperties.applyToAccounts(accounts, "2", null);
        assertNull(accounts.get(0).getDetails());
        AllocationProperties.applyToAccounts(accounts, "2" + RS + "4", "E");
        assertNull(accounts.get(0).getDetails());
        AllocationProperties.applyToAccounts(accounts, "2" + RS + "4", "E" + RS + "P");
        assertTrue(accounts.get(0).isEditable());
        assertTrue(accounts.get(1).isSelectable());
        assertEquals(AllocationMethod.PctChange, accounts.get(1).getDetails().getMethod());
    }
}
