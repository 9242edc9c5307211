package app.control;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.prompt.ContractSpec;

/** Each record keeps a key of its own, which goes to the server as its id. */
@RunWith(RobolectricTestRunner.class)
public class ContractRecordTest {

    @Test
    public void theFirstRecordDoesNotReuseThePlaceholdersKey() {
        assertNotEquals(ContractRecord.EMPTY.getKey(), new ContractRecord(new ContractSpec("265598")).getKey());
    }
}
