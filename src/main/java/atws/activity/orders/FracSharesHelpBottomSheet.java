/*
 * Bottom sheet that explains fractional shares and offers enable and cancel buttons. A layout id
 * passed in the arguments is inflated into a stub to show extra data. Both buttons first send the
 * suppress command if the checkbox is ticked, and then dismiss the sheet. Enable also asks
 * OrderEditActivity to turn fractional shares on. Calls into the activity happen only when it is
 * an OrderEditActivity.
 */
package atws.activity.orders;

import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import atws.app.R;
import atws.shared.connection.Providers;
import atws.shared.util.UiUtils;
import atws.ui.TwsBottomSheetDialogFragment;

public class FracSharesHelpBottomSheet extends TwsBottomSheetDialogFragment {
    /**
     * Argument key for an optional layout id. A value of 0 or a missing key means no data view is
     * inflated.
     */
    public static final String DATA_VIEW_ID = "data_view_id";

    private CheckBox m_suppressCheckBox;
    private Button m_enableBtn;
    private Button m_cancelBtn;
    private View m_content;
    private BottomSheetBehavior<FrameLayout> m_behavior;

    @Override
    public int getTheme() {
        // Picks the dark or light dialog style from the current theme.
        return UiUtils.isDarkTheme() ? R.style.MidPriceDialogDark : R.style.MidPriceDialog;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments must be non-null here, because the data view id is read from it.
        m_content = inflater.inflate(R.layout.frac_shares_help, null);

        int dataViewId = getArguments().getInt(DATA_VIEW_ID);

        if (dataViewId != 0) {
            ViewStub stub = m_content.findViewById(R.id.data_stub);
            stub.setLayoutResource(dataViewId);
            stub.inflate();
        }
        m_suppressCheckBox = m_content.findViewById(R.id.dialog_check_box);
        m_enableBtn = m_content.findViewById(R.id.enable_btn);
        m_enableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Suppression is recorded before fractional shares are enabled and the sheet
                // closes.
                suppressIfNeeded();
                enableFracShares();
                dismiss();
            }
        });
        m_cancelBtn = m_content.findViewById(R.id.cancel_btn);
        m_cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                suppressIfNeeded();
                dismiss();
            }
        });
        return m_content;
    }

    /**
     * Does nothing when the host is not an OrderEditActivity.
     */
    private void enableFracShares() {
        FragmentActivity activity = getActivity();
        if (activity instanceof OrderEditActivity) {
            ((OrderEditActivity) activity).enableFracShares();
        }
    }

    /**
     * Only a ticked checkbox sends the command and refreshes the activity's fractions ad.
     */
    private void suppressIfNeeded() {
        if (m_suppressCheckBox.isChecked()) {
            Providers.handleCommand("frac_shares_ad");
            FragmentActivity activity = getActivity();
            if (activity instanceof OrderEditActivity) {
                ((OrderEditActivity) activity).updateFractionsAd();
            }
        }
    }
}
