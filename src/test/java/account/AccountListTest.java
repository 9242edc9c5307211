package account;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.control.Control;
import atws.app.AppRun;
import atws.app.ShadowDialogs;

/** The login reply's accounts, which the server keeps for the user, make the app's account list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class AccountListTest {

    private AppRun run;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
    }

    @After
    public void tearDown() throws Exception {
        run.close();
    }

    @Test
    public void loginFillsTheAccountListWithTheUsersAccounts() {
        run.login("a-jones", "pass123");
        List<String> codes = new ArrayList<>();
        for (Account account : Control.getInstance().getAllocationHolder().getAllocations()) {
            codes.add(account.getCode());
        }
        assertEquals(run.server.getState().user("a-jones").accounts, codes);
    }
}
