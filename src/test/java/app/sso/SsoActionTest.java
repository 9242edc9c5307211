/*
 * Checks that SsoAction.parse reads a link's action, service, web-access flag and extra
 * parameters, that toUrl's output parses back equal, and that a link lacking a service is refused.
 */
package app.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An sso:// link in the app opens the web page that its action and service name. */
@RunWith(RobolectricTestRunner.class)
public class SsoActionTest {

    @Test
    public void linkIsParsedAndWrittenBack() {
        SsoAction action = SsoAction.parse("sso://open?action=ACCT_MGMT_MAIN&service=AM.LOGIN&webaccess=false&lang=en");
        assertEquals("ACCT_MGMT_MAIN", action.getAction());
        assertEquals("AM.LOGIN", action.getService());
        assertFalse(action.isWebAccess());
        // Parameters other than action, service and webaccess land in the extras map.
        assertEquals(Map.of("lang", "en"), action.getExtraParams());

        SsoAction again = SsoAction.parse(action.toUrl("lang=en"));
        assertEquals(action, again);
        assertEquals("AM.LOGIN", again.getService());
        assertFalse(again.isWebAccess());
        // The scheme matches in either case, and a link without webaccess reads as web access.
        assertTrue(SsoAction.parse("SSO://x?action=A&service=S").isWebAccess());
        assertNull(SsoAction.parse("sso://x?action=A"));
    }
}
