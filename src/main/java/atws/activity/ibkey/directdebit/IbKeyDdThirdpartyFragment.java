/*
 * Bottom sheet offering a Direct Debit action: it inflates the dialog layout and reports a tap on
 * its action button to the registered listener, if one is set.
 */
package atws.activity.ibkey.directdebit;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;

/**
 * Bottom sheet dialog with available Direct Debit actions.
 */
public class IbKeyDdThirdpartyFragment extends BottomSheetDialogFragment {

    /**
     * The functional interface for user interaction handling.
     */
    public interface ThirdpartyListener {
        /**
         * Receives the dialog instance so the handler can act on the sheet that raised the click.
         */
        void onActionClicked(IbKeyDdThirdpartyFragment dialog);
    }

    private ThirdpartyListener m_listener;

    public void setOnIbKeyDdThirdpartyFragmentListener(ThirdpartyListener listener) {
        m_listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ibkey_directdebit_thirdparty_dialog, container, false);
        view.findViewById(R.id.actionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing here dismisses the sheet, so a tap with no listener set has no effect.
                if (m_listener != null) {
                    m_listener.onActionClicked(IbKeyDdThirdpartyFragment.this);
                }
            }
        });
        return view;
    }
}
