package pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.pdf.PdfContractController;
import messages.MessageProxy;

@RunWith(RobolectricTestRunner.class)
public class PdfCommandHandlerTest {

    private static final String S = "\u0001";

    @Test
    public void probabilityLabContractReplyGivesExpiriesAndDefault() {
        PdfContractController.createInstance();
        PdfContractController controller = PdfContractController.getInstance();
        PdfCommandHandler service = new PdfCommandHandler();
        service.register(controller);
        new PdfAdapter(service).onMessage(new MessageProxy("35=PC" + S + "6096=756733" + S + "6603=SPY" + S
                + "6163=20250321#r,20250418#dr,20250620" + S + "6520=stock=false" + S));
        ShadowLooper.idleMainLooper();

        assertEquals("SPY", controller.getSymbol());
        List<PdfExpiry> expiries = controller.getContracts();
        assertEquals(3, expiries.size());
        assertEquals("20250418", controller.getSelectedSymbol());
        assertTrue(expiries.get(0).isRegular() && !expiries.get(0).isDefaultExpiry());
        assertFalse(expiries.get(2).isRegular());
        assertTrue(PdfCommandHandler.isCommand("PC") && !PdfCommandHandler.isCommand("XX"));
    }
}
