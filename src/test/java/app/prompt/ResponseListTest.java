package app.prompt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import messages.MessageProxy;

@RunWith(RobolectricTestRunner.class)
public class ResponseListTest {

    private static final String S = "\u0001";

    @Test
    public void symbolSearchReplyGivesContractGroups() {
        String reply = "35=S" + S
                + "6539=AAPL" + S + "6540=AAPL" + S + "6125=Apple Inc" + S + "6108=STK,OPT" + S + "6513=first\u001esecond" + S
                + "6477=STK" + S + "6152=NASDAQ;NYSE" + S + "6477=OPT" + S + "6477=FUT" + S
                + "6539=IBM" + S + "6518=7" + S + "6478=STK;OPT;XYZ" + S;
        List<ResponseBase> groups = ResponseList.parse(new MessageProxy(reply)).getResponses();
        assertEquals(2, groups.size());

        MultiContractResponse apple = (MultiContractResponse) groups.get(0);
        assertEquals("AAPL", apple.getSymbol());
        assertEquals("Apple Inc", apple.getLabel5());
        List<ContractItem> items = apple.getItems();
        assertEquals(3, items.size());
        assertTrue(items.get(0).isComplete());
        assertEquals("first", items.get(0).getNote());
        assertEquals(2, items.get(0).getLegs().size());
        assertEquals("second", items.get(1).getNote());
        assertFalse(items.get(2).isComplete());
        assertEquals(1, apple.getItemsFiltered(false).size());
        assertTrue(apple.hasFlagB() && !apple.hasFlagH());
        assertTrue(apple.anyComplete() && !apple.allComplete());

        ContractListResponse ibm = (ContractListResponse) groups.get(1);
        assertEquals("7", ibm.describe());
        assertEquals(SecType.STOCK, ibm.getTags().get(0));
    }
}
