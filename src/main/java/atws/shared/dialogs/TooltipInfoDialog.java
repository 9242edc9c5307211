/*
 * InfoDialog that carries a tooltipVisible flag and keeps it across instance-state save and
 * restore under its own bundle key. The flag is only stored here, for callers to read and set.
 */
package atws.shared.dialogs;

import android.app.Activity;
import android.os.Bundle;

public class TooltipInfoDialog extends InfoDialog {
    private boolean tooltipVisible;

    private static final String TOOLTIP_INFO_STATE = "TOOLTIP_INFO_STATE";

    public boolean isTooltipVisible()
    {
        return tooltipVisible;
    }

    public void setTooltipVisible( boolean tooltipVisible ) {
        this.tooltipVisible = tooltipVisible;
    }

    public TooltipInfoDialog( Activity activity, int dialogId, boolean hasCheckBox, boolean checked ) {
        super(activity, dialogId, hasCheckBox, checked);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // Added to the bundle that super returns, so the dialog's own saved state is kept
        // alongside the flag.
        bundle.putBoolean(TOOLTIP_INFO_STATE, tooltipVisible);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A null bundle leaves the current flag unchanged.
        if( savedInstanceState != null ) {
            // When the key is missing the flag defaults to false, so the tooltip is restored as
            // hidden.
            Boolean restoredData = savedInstanceState.getBoolean(TOOLTIP_INFO_STATE, false);
            if (restoredData != null) {
                tooltipVisible = restoredData;
            }
        }
    }
}
