/*
 * Shows the account label, buying power and position in views found under a root view, and lets
 * the user tap a nonzero position to copy its absolute value into the order as a target value. The
 * constructor takes the account label from the currently selected account and blanks the other two
 * fields. Each call to bindPosition first strips the click wiring from the position row and header
 * and hides the copy icon. It then wires them again only for a usable value, so a listener from an
 * earlier value does not outlive a rebind.
 */
package atws.shared.activity.orderparam;

import android.view.View;
import android.widget.TextView;

import account.Account;
import atws.shared.R;
import atws.shared.util.UiUtils;
import app.control.Control;
import app.core.AppLog;
import app.core.StringUtils;

public class AccountValuesView {
    private final TextView accountValue;
    private final TextView buyingPowerValue;
    private final TextView positionValue;
    private final View positionValueHeader;
    private final View positionCopyIcon;
    private final View positionContainer;

    public AccountValuesView(View rootView) {
        accountValue = (TextView) rootView.findViewById(R.id.account_value_id);
        buyingPowerValue = (TextView) rootView.findViewById(R.id.buying_power_value_id);
        positionValue = (TextView) rootView.findViewById(R.id.position_value_id);
        positionValueHeader = rootView.findViewById(R.id.position_value_header);
        positionCopyIcon = rootView.findViewById(R.id.position_value_copy_icon);
        positionContainer = rootView.findViewById(R.id.position_value_container);

        // The selected account can be null at this point; the label then keeps its layout text
        // until setAccount is called.
        Account tempAccount = Control.getInstance().getSelectedAccount();

        if (tempAccount != null) {
            accountValue.setText(tempAccount.getDisplayLabel());
        }
        buyingPowerValue.setText("");
        positionValue.setText("");
    }
    
    public void bindPosition(final String value, final OrderEntryDataHolder orderData) {
        // Reset comes first so that an empty or "0" value leaves the row and header inert with no
        // copy icon.
        positionContainer.setOnClickListener(null);
        positionValueHeader.setOnClickListener(null);
        positionContainer.setClickable(false);
        positionValueHeader.setClickable(false);
        positionCopyIcon.setVisibility(View.GONE);
        positionValue.setText(value);  
                    
        // Only the exact string "0" is rejected here; a value like "0.00" passes, but the listener
        // then parses zero and does nothing.
        if (AppLog.isNotEmpty((CharSequence) value) && !"0".equals(value)) {
            View.OnClickListener listener = createCopyListener(value, orderData);
            positionContainer.setOnClickListener(listener);
            positionValueHeader.setOnClickListener(listener);
            positionCopyIcon.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener createCopyListener(final String value, final OrderEntryDataHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-numeric characters are stripped before parsing, and the absolute value is
                // taken, so a parse of -100 applies a target of 100; text that parses to nothing
                // gives zero and is skipped below.
                double pos = Math.abs(UiUtils.parseDoubleOrZero(StringUtils.stripNonNumeric(value)));
                if (pos > 0) {
                    holder.applyTargetValue(pos);
                }
            }
        };
    }

    public void setAccount(Account account) {
        // A null account clears the label instead of leaving the previous account shown.
        accountValue.setText(account != null ? account.getDisplayLabel() : "");
    }

    public void setBuyingPower(String buyingPower) {
        buyingPowerValue.setText(buyingPower);
    }
}
