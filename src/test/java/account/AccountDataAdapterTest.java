package account;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import messages.Message2;
import messages.MessageProxy;
import messages.fields.MessageFields;

@RunWith(RobolectricTestRunner.class)
public class AccountDataAdapterTest {

    private static final String S = "\u0001";
    private static final String RS = "\u001e";

    @Test
    public void accountValuesReplyGroupedByAccount() {
        final AccountAllocation[] got = new AccountAllocation[1];
        new AccountDataAdapter(new AllocationListener() {
            @Override public void onDetails(AccountAllocation allocation) { got[0] = allocation; }
            @Override public void onError(String error) { throw new AssertionError(error); }
        }).onMessage(new MessageProxy("35=A" + S + "6010=Balances" + S + "6005=U1" + RS + RS + "U2" + S + "6030=a1" + RS + "a0" + RS + "a2" + S
                + "6007=U1" + S + "6012=1" + S + "6182=NetLiquidation" + S + "6183=1000" + S + "6012=2" + S + "6182=Cash" + S + "6183=250" + S
                + "6007=Total" + S + "6012=1" + S + "6182=NetLiquidation" + S + "6183=3000" + S));
        AccountAllocation data = got[0];
        assertEquals("Balances", data.getName());
        assertEquals(2, data.getGroups().size());
        AccountNode first = (AccountNode) data.getGroups().get(0);
        assertEquals("U1", first.getAccountCode());
        assertEquals(2, first.getChildren().size());
        Message2 cash = (Message2) first.getChildren().get(1);
        assertEquals("Cash", MessageFields.FIELD_NAME.get(cash));
        assertEquals("250", MessageFields.FIELD_VALUE.get(cash));
        assertEquals("Total", ((AccountNode) data.getGroups().get(1)).getAccountCode());
        // the empty code is skipped, the ids stay aligned with their codes
        assertEquals(2, data.getAccounts().size());
        assertEquals("a2", data.getAccounts().get(1).getAllocationId());
    }
}
