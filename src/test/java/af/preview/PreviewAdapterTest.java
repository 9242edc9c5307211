package af.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import messages.MessageProxy;

@RunWith(RobolectricTestRunner.class)
public class PreviewAdapterTest {

    private static final String S = "\u0001";

    @Test
    public void orderPreviewShowsAmountsImpactWarningsAndErrors() {
        final OrderPreviewRequest.Response[] got = new OrderPreviewRequest.Response[1];
        PreviewAdapter adapter = new PreviewAdapter(new PreviewListener() {
            @Override public void showResponse(OrderPreviewRequest.Response msg) { got[0] = msg; }
            @Override public void showMessage(String msg) { }
            @Override public void showError(String msg) { }
        });
        String impact = "{\"currencies\":[{\"currency\":\"USD\",\"current\":1000,\"after_trade\":850},"
                + "{\"currency\":\"EUR\",\"current\":10,\"after_trade_min\":5,\"after_trade_max\":15}]}";
        adapter.onMessage(new MessageProxy("35=P" + S + "6538=1" + S + "6042=1500.00;USD" + S + "6301=300;USD" + S + "6230=" + impact + S
                + "6616=W1/Check margin" + S + "6616=W2/" + S + "6616=Plain warning" + S + "6087=note" + S));
        OrderPreviewRequest.Response ok = got[0];
        assertTrue(ok.isOk());
        assertEquals(Arrays.asList("1500.00", "USD"), ok.getAmounts());
        assertEquals(Arrays.asList("300", "USD"), ok.getMargins());
        assertTrue(OrderPreviewRequest.Impact.isValid(ok.getImpact()));
        assertEquals("EUR", ok.getImpact().getSecond().getCurrency());
        assertTrue(ok.getImpact().getSecond().hasMinMax());
        // the warning without text is dropped
        assertEquals(2, ok.getWarnings().size());
        assertEquals("Check margin", ok.getWarnings().get(0).getText());
        assertEquals("Plain warning", ok.getWarnings().get(1).getText());

        adapter.onMessage(new MessageProxy("35=P" + S + "6538=0" + S + "6042=1" + S + "6147=Insufficient funds" + S));
        assertFalse(got[0].isOk());
        assertTrue(got[0].getAmounts().isEmpty());
        assertEquals(Arrays.asList("Insufficient funds"), got[0].getErrors());
    }
}
