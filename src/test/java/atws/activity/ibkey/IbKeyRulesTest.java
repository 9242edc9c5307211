package atws.activity.ibkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import AlvoVik.ActionCallback;
import AlvoVik.ApiSession;
import AlvoVik.AuthCallback;
import AlvoVik.CellPhoneCallback;
import AlvoVik.DebitCardCallback;
import AlvoVik.DebitCardInfo;
import AlvoVik.FlagMessageCallback;
import AlvoVik.KeyGenerationCallback;
import AlvoVik.PhoneType;
import AlvoVik.ResultCode;
import atws.app.AppRun;
import atws.app.ShadowDialogs;
import atws.ibkey2.IbKeyPlatform;
import standin.KeyService;

/** The key library's refusals against the key-service stand-in: wrong password, SMS code, PIN, a check deposit without the PIN, a request no longer pending, too large a payment. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class IbKeyRulesTest {

    private AppRun run;
    private KeyService keys;
    private ApiSession api;

    @Before
    public void setUp() throws Exception {
        run = new AppRun();
        keys = IbKeyActivationTest.startKeyService(run);
        run.start();
        api = new ApiSession(new IbKeyPlatform(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() throws Exception {
        keys.close();
        run.close();
    }

    /** A callback of the type that keeps the name and first argument of each call. */
    private static <T> T calls(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> calls.add(method.getName() + " " + (args != null ? args[0] : ""))));
    }

    private String last(List<String> calls) {
        return calls.get(calls.size() - 1);
    }

    @Test
    public void wrongAnswersAreRefused() throws Exception {
        List<String> seen = new ArrayList<>();
        api.startActivation(false, AppRun.USER, "not-the-password", true, calls(AuthCallback.class, seen));
        assertEquals("onError " + ResultCode.M1_REJECTED, last(seen));

        api.startActivation(false, AppRun.USER, AppRun.PASSWORD, true, calls(AuthCallback.class, seen));
        String phone = keys.phones.get(AppRun.USER).get(0).number;
        api.sendCellPhone(false, phone, PhoneType.MOBILE, "1", calls(CellPhoneCallback.class, seen));
        api.activate(false, "2468", "000000".equals(keys.sms.get(phone)) ? "111111" : "000000", calls(DebitCardCallback.class, seen));
        assertEquals("onError " + ResultCode.SE_SMS_NOT_VALIDATED, last(seen));
        api.activate(false, "2468", keys.sms.get(phone), calls(DebitCardCallback.class, seen));
        assertEquals("onResult true", last(seen));

        // a wrong PIN opens no key: an error, or (where a made up answer is allowed) one that the service refuses
        api.generateKeys(false, false, "482913", "1111", null, calls(KeyGenerationCallback.class, seen));
        assertEquals("onError " + ResultCode.FAILED_TO_READ_DATA, last(seen));
        api.generateKeys(false, true, "482913", "1111", null, calls(KeyGenerationCallback.class, seen));
        assertFalse(keys.verify(AppRun.USER, "482913", last(seen).split(" ")[1]));

        // a direct debit request is answered once; the second answer finds it no longer pending
        long request = keys.requests.get(0).id;
        api.authorizeDirectDebitRequest(false, "2468", request, true, calls(DebitCardCallback.class, seen));
        assertEquals("onResult false", last(seen));
        api.authorizeDirectDebitRequest(false, "2468", request, false, calls(DebitCardCallback.class, seen));
        assertEquals("onError " + ResultCode.DIRECT_DEBIT_REQUEST_EXPIRED, last(seen));

        // a check goes to the account for deposit only under the key's PIN
        api.startCheckScanCapture(false, "1111", "U1234567", 120.0, new byte[1], new byte[1], calls(ActionCallback.class, seen));
        assertEquals("onError " + ResultCode.FAILED_TO_READ_DATA, last(seen));
        api.startCheckScanCapture(false, "2468", "U1234567", 120.0, new byte[1], new byte[1], calls(ActionCallback.class, seen));
        assertEquals("U1234567", keys.checks.get(0).account);

        String card = keys.debitCards.get(AppRun.USER).keySet().iterator().next();
        api.preAuthorizeDebitCardTransaction2(false, "USD", "99999", card, DebitCardInfo.IN_PERSON, "Car dealer", "2468",
                calls(FlagMessageCallback.class, seen));
        assertEquals("onError " + ResultCode.DC_01_INSUFFCIENT_FUNDS, last(seen));
    }
}
