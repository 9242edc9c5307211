package AlvoVik;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The passcode of a challenge, as the second-factor flows compute it (the RFC 6287 sample values). */
public class OcraCalculatorTest {

    private static final String KEY20 = "3132333435363738393031323334353637383930";
    private static final String KEY32 = KEY20 + "313233343536373839303132";
    private static final String PIN_1234_SHA1 = "7110eda4d09e062aa5e4a390b0a572ac0d2c0220";

    @Test
    public void responsesMatchTheStandardSamples() {
        assertEquals("237653", OcraCalculator.computeOcra("OCRA-1:HOTP-SHA1-6:QN08", KEY20, null, "0", null, null, null));
        assertEquals("243178", OcraCalculator.computeOcra("OCRA-1:HOTP-SHA1-6:QN08", KEY20, null, "A98AC7", null, null, null));
        assertEquals("65347737", OcraCalculator.computeOcra("OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1", KEY32, "0", "BC614E", PIN_1234_SHA1, null, null));
        assertEquals("86775851", OcraCalculator.computeOcra("OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1", KEY32, "1", "BC614E", PIN_1234_SHA1, null, null));
    }
}
