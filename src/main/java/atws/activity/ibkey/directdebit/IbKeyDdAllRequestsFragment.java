/*
 * Lists every Direct Debit account with its requests and check items as one flat array for the
 * shared adapter. For each account, createRootData places the account row, then its requests and
 * checks merged into one ordered run, then a separator, or an empty marker if the account has
 * neither. A status row goes first while enrollment is not dismissed and some account is inactive.
 * The activity's configure button is found by the id in the arguments, is visible only between
 * onStart and onStop, and forwards clicks to the listener.
 */
package atws.activity.ibkey.directdebit;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.ibkey.check.DirectDebitCheck;
import atws.directdebit.DirectDebitAccount;
import atws.directdebit.DirectDebitEmptyItem;
import atws.directdebit.DirectDebitListItem;
import atws.directdebit.DirectDebitRequest;
import atws.directdebit.DirectDebitSeparatorItem;
import atws.directdebit.DirectDebitStatusItem;

/**
 * Fragment that represents a list of all Direct Debit requests.
 */
public class IbKeyDdAllRequestsFragment extends IbKeyDdRequestsFragment<IbKeyDdAllRequestsFragment.AllRequestsListener, DirectDebitAccount> {

    /**
     * The functional interface to delegate user interaction handling back to the owner activity.
     */
    interface AllRequestsListener extends IbKeyDdRequestsFragment.RequestListener {
        void onConfigClicked();
    }

    /**
     * Argument key for the id of the configure button, which lives in the activity's layout rather
     * than in this fragment's view.
     */
    private static final String CONFIG_ID = "configId";

    private View m_configBtn;
    private RecyclerView m_requestRV;

    @Override
    protected RecyclerView getRecyclerView() {
        return m_requestRV;
    }

    public static Bundle createBundle(int appViewStackId, int configId) {
        Bundle bundle = IbKeyBaseFragment.createBundle(appViewStackId);
        bundle.putInt(CONFIG_ID, configId);
        return bundle;
    }

    public static IbKeyDdAllRequestsFragment createFragment(int appViewStackId, int configId) {
        IbKeyDdAllRequestsFragment fragment = new IbKeyDdAllRequestsFragment();
        fragment.setArguments(createBundle(appViewStackId, configId));
        return fragment;
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.ibkey_directdebit_requests_fragment, container, false);
        m_requestRV = (RecyclerView) view.findViewById(R.id.requestRecyclerView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        int configId = getArguments().getInt(CONFIG_ID);
        // The id must name a view in the host activity, which exists by the time onActivityCreated
        // runs.
        m_configBtn = getActivity().findViewById(configId);

        m_configBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onConfigClicked();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        if (m_configBtn != null) {
            m_configBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (m_configBtn != null) {
            m_configBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (m_configBtn != null) {
            // Unhooking the listener keeps the activity's button from holding on to a detached
            // fragment.
            m_configBtn.setOnClickListener(null);
            m_configBtn = null;
        }
    }

    @Override
    protected boolean isItemClickable() {
        return true;
    }

    @Override
    protected DirectDebitListItem[] createRootData(DirectDebitAccount[] data, boolean isEnrollDismissed) {
        // Two slots per account: the account row and its closing separator or empty item. For
        // example, two accounts, one with 3 requests and 1 check and one with none, give 4 + 4 + 0
        // = 8.
        int size = data.length << 1; // 2 separators allocation at least
        boolean isAllActive = true;
        for (DirectDebitAccount acctRequests : data) {
            size += acctRequests.getRequests().length + acctRequests.getExtras().length;
            isAllActive &= acctRequests.isActive();
        }

        DirectDebitListItem requests[];
        // If the status row is also added, that example grows to 9 slots with the status row at
        // index 0. Empty data leaves isAllActive true, so there is no status row and the result is
        // an empty array.
        int headerCount = !isEnrollDismissed && !isAllActive ? 1 : 0;
        if (headerCount > 0) {
            requests = new DirectDebitListItem[size + headerCount];
            requests[0] = new DirectDebitStatusItem(data.length == 1);
        } else {
            requests = new DirectDebitListItem[size];
        }

        int req = headerCount;
        for (DirectDebitAccount acctRequests : data) {
            requests[req] = acctRequests;
            req++;

            DirectDebitRequest[] rl = acctRequests.getRequests();
            DirectDebitCheck[] cl = acctRequests.getExtras();
            int r = 0, c;
            // c walks the requests and r the checks; a compareToCheck result of zero or more
            // places the request first. The loop ends when either list runs out, and the rest of
            // the other list is copied below.
            for (c = 0; c < rl.length && r < cl.length; ) {
                int cmp = rl[c].compareToCheck(cl[r]);
                requests[req] = cmp >= 0 ? rl[c++] : cl[r++];
                req++;
            }

            if (c < rl.length) {
                int len = rl.length - c;
                System.arraycopy(rl, c, requests, req, len);
                req += len;
            }
            if (r < cl.length) {
                int len = cl.length - r;
                System.arraycopy(cl, r, requests, req, len);
                req += len;
            }
            requests[req] = rl.length <= 0 && cl.length <= 0
                    ? new DirectDebitEmptyItem()
                    : new DirectDebitSeparatorItem();
            req++;
        }

        return requests;
    }
}
