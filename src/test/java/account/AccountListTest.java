package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.auth.LoginProcessor;
import app.control.Control;
import atws.shared.app.AppCallbacks;
import com.connection.connect.ConnectionParams;
import messages.MessageProxy;
import session.Dispatcher;

@RunWith(RobolectricTestRunner.class)
public class AccountListTest {

    private static final String S = "\u0001";
    private static final String RS = "\u001e";

    @After
    public void logout() {
        Control.getInstance().getAllocationHolder().cleanup(AllocationDataHolder.CleanupType.CLEAN_ON_LOGOUT);
        Control.getInstance().disconnect("test", false);
        Control.getInstance().clearAuth();
    }

    @Test
    public void loginReplyAndOnDemandReplyFillTheAccountList() {
        // the callbacks of the login screens, counting the completed logins
        final int[] logins = new int[1];
        AppCallbacks callbacks = (AppCallbacks) Proxy.newProxyInstance(AppCallbacks.class.getClassLoader(), new Class[]{AppCallbacks.class},
                (proxy, method, args) -> {
                    logins[0] += method.getName().equals("onLoginSuccess") ? 1 : 0;
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        Control control = Control.getInstance();
        control.connect(ConnectionParams.LOCALHOST);
        Dispatcher dispatcher = control.getDispatcherOrNull();
        dispatcher.setLoginProcessor(new LoginProcessor(callbacks));

        // the final login reply carries the account list
        dispatcher.dispatchMessage(new MessageProxy("35=A" + S + "6537=F" + S
                + "6029=1" + S + "6037=A" + S + "6027=U1;U2" + S + "6032=4" + RS + "4" + S + "6028=U1" + RS + "U2" + S));
        assertEquals(1, logins[0]);
        AllocationDataHolder holder = control.getAllocationHolder();
        assertEquals(2, holder.getAllocations().size());
        Account u2 = AllocationDataHolder.findAllocationByName("U2");

        // the sub-accounts asked for on demand come unsolicited, typed by the request: no second login
        dispatcher.dispatchMessage(new MessageProxy("35=ac" + S + "6211=U2" + S + "6029=1" + S + "6037=A" + S + "6027=S1;S2" + S));
        assertEquals(2, holder.getSubAccounts(u2).size());
        assertTrue(u2.isAllocationMember());
        assertEquals(1, logins[0]);
    }
}
