package af.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import messages.MessageProxy;

/** A preview with the parts that the order jobs' stand-in doesn't send: the cash impact and warnings. */
@RunWith(RobolectricTestRunner.class)
public class PreviewAdapterTest {

    private static final String S = "\u0001";

    @Test
    public void impactAndWarningsOfAPreview() {
        final OrderPreviewRequest.Response[] got = new OrderPreviewRequest.Response[1];
        new PreviewAdapter(new PreviewListener() {
            @Override public void showResponse(OrderPreviewRequest.Response msg) { got[0] = msg; }
            @Override public void showMessage(String msg) { }
            @Override public void showError(String msg) { }
        }).onMessage(new MessageProxy("35=P" + S + "6538=1" + S + "6230={\"currencies\":[{\"currency\":\"USD\",\"current\":1000,\"after_trade\":850},"
                + "{\"currency\":\"EUR\",\"current\":10,\"after_trade_min\":5,\"after_trade_max\":15}]}" + S
                + "6616=W1/Check margin" + S + "6616=W2/" + S + "6616=Plain warning" + S));
        assertTrue(OrderPreviewRequest.Impact.isValid(got[0].getImpact()));
        assertTrue(got[0].getImpact().getSecond().hasMinMax());
        // the warning without text is dropped
        assertEquals(2, got[0].getWarnings().size());
        assertEquals("Check margin", got[0].getWarnings().get(0).getText());
        assertEquals("Plain warning", got[0].getWarnings().get(1).getText());
    }
}
