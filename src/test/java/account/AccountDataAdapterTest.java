package account;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import messages.MessageProxy;

/** The account values reply of several accounts (the job's stand-in names one): an empty code is skipped, ids stay aligned. */
@RunWith(RobolectricTestRunner.class)
public class AccountDataAdapterTest {

    private static final String S = "\u0001";
    private static final String RS = "\u001e";

    @Test
    public void anEmptyAccountCodeIsSkippedWithItsId() {
        final AccountAllocation[] got = new AccountAllocation[1];
        new AccountDataAdapter(new AllocationListener() {
            @Override public void onDetails(AccountAllocation allocation) { got[0] = allocation; }
            @Override public void onError(String error) { throw new AssertionError(error); }
        }).onMessage(new MessageProxy("35=A" + S + "6010=Balances" + S + "6005=U1" + RS + RS + "U2" + S + "6030=a1" + RS + "a0" + RS + "a2" + S
                + "6007=U1" + S + "6012=1" + S + "6182=NetLiquidation" + S + "6183=1000" + S));
        assertEquals(2, got[0].getAccounts().size());
        assertEquals("a2", got[0].getAccounts().get(1).getAllocationId());
    }
}
