/*
 * Bottom sheet offering two ways to close one side of a combo: tapping the calls row or the puts
 * row passes that side to the hosting activity's closeComboSide and then dismisses the sheet. The
 * host is picked up when the view is created and is used only if it implements
 * CloseComboSideListener.
 */
package atws.activity.contractdetails;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import atws.activity.closeallpositions.CloseComboSideListener;
import atws.app.R;

public class CloseSideBottomSheet extends BottomSheetDialogFragment {

    private CloseComboSideListener m_callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the host does not implement the listener, m_callback stays null and both rows ignore
        // taps, so the sheet stays open.
        if (getActivity() instanceof CloseComboSideListener) {
            m_callback = (CloseComboSideListener) getActivity();
        }
        View rootView = inflater.inflate(R.layout.close_side_bottom_sheet, null);

        LinearLayout closeCallsLayout = (LinearLayout) rootView.findViewById(R.id.close_combo_calls_layout);
        closeCallsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_callback != null) {
                    // false selects the calls side; the puts row below passes true.
                    placeOrder(false);
                    dismiss();
                }
            }
        });

        LinearLayout closePutsLayout = (LinearLayout) rootView.findViewById(R.id.close_combo_puts_layout);
        closePutsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_callback != null) {
                    placeOrder(true);
                    dismiss();
                }
            }
        });
        return rootView;
    }

    private void placeOrder(boolean isPuts) {
        m_callback.closeComboSide(isPuts);
    }
}
