package app.currency.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.strategy.model.ContractGroup;
import app.strategy.model.ContractInfo;
import app.strategy.model.ExpiryGroup;
import messages.MessageProxy;
import messages.fields.MessageFields;

@RunWith(RobolectricTestRunner.class)
public class CurrencyListHandlerTest {

    private static final String S = "\u0001";

    @Test
    public void futureSpreadsReplyParsedIntoExpiryGroups() {
        CurrencyListRequest request = CurrencyListRequest.create("495512551@GLOBEX");
        assertEquals("BAG", request.getFieldValue(MessageFields.SEC_TYPE.getTag()));
        assertEquals("FUT", request.getFieldValue(MessageFields.LEG_SEC_TYPE.getTag()));

        final Object[] got = new Object[1];
        CurrencyListHandler handler = new CurrencyListHandler(new CurrencyListListener() {
            @Override public void onCurrencies(List<ExpiryGroup> groups) { got[0] = groups; }
            @Override public void onError(String errorMessage) { got[0] = errorMessage; }
        });
        String json = "{\"C\":{\"expiries\":[{\"expiry\":20250321,\"back\":[{\"expiry\":20250620,\"desc\":\"Mar-Jun\",\"contracts\":["
                + "{\"conid\":\"123\",\"rdesc\":\"Jun\",\"ldesc\":\"Mar\",\"regular\":true,\"strategy\":\"CAL\"},"
                + "{\"conid\":\"124\",\"rdesc\":\"Sep\",\"ldesc\":\"Mar\"}]}]},{\"expiry\":20250620}]}}";
        handler.onMessage(new MessageProxy("35=Q" + S + "6257=" + json + S));
        @SuppressWarnings("unchecked")
        List<ExpiryGroup> expiries = (List<ExpiryGroup>) got[0];
        assertEquals(2, expiries.size());
        assertEquals(20250321L, expiries.get(0).getExpiry());
        assertTrue(expiries.get(1).getGroups().isEmpty());
        ContractGroup group = expiries.get(0).getGroups().get(0);
        assertEquals("Mar-Jun", group.getDescription());
        assertEquals(Long.valueOf(20250620L), group.getExpiry());
        ContractInfo first = group.getContracts().get(0);
        assertEquals("123", first.getSymbol());
        assertEquals("Jun", first.getRightDescription());
        assertEquals("CAL", first.getTradingClass());
        assertTrue(first.isRegular());
        assertFalse(group.getContracts().get(1).isSpecial()); // not regular: listed under the back month's expander

        // a reply without content is an error for the listener
        handler.onMessage(new MessageProxy("35=Q" + S + "6257={}" + S));
        assertNotNull(got[0]);
        assertFalse(got[0] instanceof List);
    }
}
