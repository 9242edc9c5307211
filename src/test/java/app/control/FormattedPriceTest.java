package app.control;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A step taken off a price goes the other way from a step added, for either side. */
@RunWith(RobolectricTestRunner.class)
public class FormattedPriceTest {

    @Test
    public void subtractStepUndoesAddStep() {
        assertEquals(10.0, FormattedPrice.subtractStep('B', FormattedPrice.addStep('B', 10.0, 0.5), 0.5), 1e-9);
        assertEquals(10.0, FormattedPrice.subtractStep('S', FormattedPrice.addStep('S', 10.0, 0.5), 0.5), 1e-9);
    }
}
