/*
 * Shows a non-cancelable bottom sheet listing the second-factor auth tokens passed in its
 * arguments, and reports the tapped token and the dismissal to a listener. createBundle builds the
 * arguments that onCreateView reads back under the same key. The listener receives the fragment
 * itself so it can dismiss the sheet.
 */
package atws.shared.activity.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.R;
import atws.shared.ui.SelectableAdapter;
import com.ib.auth.AuthToken;

import java.util.ArrayList;

public class SelectAuthFragment extends BottomSheetDialogFragment {

    public interface SelectAuthListener {
        void onDismissed();

        void onAuthSelected(SelectAuthFragment selectAuthFragment, AuthToken token);
    }

    private SecondFactorAdapter m_secondFactorAdapter;
    /**
     * A plain field, not kept in the fragment's saved state, so a recreated fragment needs it set
     * again; while it is null, taps and dismissal go unreported.
     */
    private SelectAuthListener m_listener;

    public void setOnIbKeySelectAuthFragmentListener(SelectAuthListener listener) {
        m_listener = listener;
    }

    /**
     * Arguments must come from here, since onCreateView reads the list back under this key.
     */
    public static Bundle createBundle(ArrayList<AuthToken> secondFactorLoginFactors) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("atws.auth.second_factor.list", secondFactorLoginFactors);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches do not close the sheet; only a dismiss call does.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.select_auth_dialog, container, false);
        RecyclerView securityKeyRecyclerView = view
                .findViewById(R.id.secondFactorRecyclerView);
        @SuppressWarnings("unchecked")
        ArrayList<AuthToken> secondFactorLoginFactors =
                (ArrayList<AuthToken>) getArguments().getSerializable("atws.auth.second_factor.list");
        m_secondFactorAdapter = new SecondFactorAdapter(secondFactorLoginFactors, getContext());
        securityKeyRecyclerView.setAdapter(m_secondFactorAdapter);
        m_secondFactorAdapter.setClickListener(new SelectableAdapter.OnItemClickListener<AuthToken>() {
            @Override
            public void onItemClick(SelectableAdapter adapter, AuthToken token, View view) {
                if (m_listener != null) {
                    m_listener.onAuthSelected(SelectAuthFragment.this, token);
                }
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener hears of every dismissal, whatever its cause, after the base handling.
        super.onDismiss(dialog);
        if (m_listener != null) {
            m_listener.onDismissed();
        }
    }
}
