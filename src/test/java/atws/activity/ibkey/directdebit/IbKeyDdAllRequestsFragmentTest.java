/*
 * Tests how the direct-debit screen lays out its rows and how requests and checks follow their
 * status. createRootData turns an array of accounts into a flat row list. It starts with a status
 * header unless that header was dismissed. Each account is followed by its requests and checks
 * merged newest first. Separators go between accounts, and an empty item marks an account with
 * nothing in it. The second test covers editable and cancelable by status, a partial update, and a
 * parcel round trip.
 */
package atws.activity.ibkey.directdebit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import AlvoVik.AccountInfo2;
import AlvoVik.CheckRequest;
import AlvoVik.RequestInfo;
import AlvoVik.RequestInfo.RequestState;
import AlvoVik.RequestInfo.RequestState.RequestStatus;
import atws.directdebit.DirectDebitAccount;
import atws.directdebit.DirectDebitEmptyItem;
import atws.directdebit.DirectDebitListItem;
import atws.directdebit.DirectDebitRequest;
import atws.directdebit.DirectDebitSeparatorItem;
import atws.directdebit.DirectDebitStatusItem;
import atws.ibkey.check.DirectDebitCheck;

@RunWith(RobolectricTestRunner.class)
public class IbKeyDdAllRequestsFragmentTest {

    /**
     * The third argument is the request date, which decides where the request lands among the
     * account's rows. The amount is ten times the id.
     */
    private static RequestInfo request(long id, RequestStatus status, long date) {
        RequestInfo info = new RequestInfo();
        info.requestId = id;
        info.state = new RequestState(status, null);
        info.amount = 10f * id;
        info.currency = "USD";
        info.requestDate = date;
        return info;
    }

    @Test
    public void requestsAndChecksAreMergedNewestFirstUnderTheirAccount() {
        CheckRequest check = new CheckRequest(7, new RequestState(RequestStatus.PROCESSING, null), 5f, "USD", 200, "r", "a", "101");
        DirectDebitAccount account = new DirectDebitAccount(new AccountInfo2(null, "U1", "USD", false, true, 5,
                new RequestInfo[] {request(1, RequestStatus.PENDING, 300), request(2, RequestStatus.AFFIRMED, 100)}, new CheckRequest[] {check}));
        DirectDebitAccount empty = new DirectDebitAccount(new AccountInfo2("Second", "U2", "USD", true, false, 5, null, null));

        DirectDebitListItem[] rows = new IbKeyDdAllRequestsFragment().createRootData(new DirectDebitAccount[] {account, empty}, false);

        // Eight rows: header, U1, the request dated 300, the check, the request dated 100,
        // separator, U2, and an empty item, since U2 has null requests and checks.
        assertEquals(8, rows.length);
        assertTrue(rows[0] instanceof DirectDebitStatusItem);
        assertSame(account, rows[1]);
        assertArrayEquals(new Object[] {account.getRequests()[0], account.getExtras()[0], account.getRequests()[1]},
                new Object[] {rows[2], rows[3], rows[4]});
        assertTrue(rows[5] instanceof DirectDebitSeparatorItem);
        assertSame(empty, rows[6]);
        assertTrue(rows[7] instanceof DirectDebitEmptyItem);
        // no enrolment header once it was dismissed
        assertSame(account, new IbKeyDdAllRequestsFragment().createRootData(new DirectDebitAccount[] {account}, true)[0]);
    }

    @Test
    public void requestRulesFollowTheirStatus() {
        DirectDebitAccount account = new DirectDebitAccount(new AccountInfo2(null, "U1", "USD", true, false, 5,
                new RequestInfo[] {request(1, RequestStatus.PENDING, 300), request(2, RequestStatus.AFFIRMED, 100),
                        request(3, RequestStatus.PROCESSED, 50)},
                new CheckRequest[] {new CheckRequest(7, new RequestState(RequestStatus.PROCESSING, null), 5f, "USD", 200, "021000021", "U1", "101")}));
        DirectDebitRequest[] requests = account.getRequests();
        // PENDING is editable and cancelable, AFFIRMED only cancelable, and PROCESSED neither.
        assertTrue(requests[0].isEditable() && requests[0].isCancelable());
        assertTrue(!requests[1].isEditable() && requests[1].isCancelable());
        assertFalse(requests[2].isEditable() || requests[2].isCancelable());

        // a partial update keeps what the server did not send again
        RequestInfo partial = new RequestInfo();
        partial.requestId = 1;
        // The partial update carries only the id. The request must stay valid and editable
        // afterwards, so fields left unset must not overwrite the stored ones.
        requests[0].updateFrom(partial);
        assertTrue(requests[0].isValid());
        assertTrue(requests[0].isEditable());

        // the screen keeps its accounts in its saved state as parcels (IbKeyDirectDebitController.onSaveState): read back,
        // the request keeps what its partial update merged, the check the numbers merged from its request
        Parcel parcel = Parcel.obtain();
        account.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed because writing leaves the position at the end, where
        // reading would find nothing.
        parcel.setDataPosition(0);
        DirectDebitAccount restored = DirectDebitAccount.CREATOR.createFromParcel(parcel);
        assertTrue(restored.getRequests()[0].isValid());
        DirectDebitCheck check = restored.getExtras()[0];
        assertTrue(check.hasDetails());
        // After the round trip, the check still answers with values its CheckRequest was built
        // with: the sixth argument here and the seventh as the reference.
        assertEquals("021000021", check.computeDateParts());
        assertEquals("U1", check.getReference());
    }
}
