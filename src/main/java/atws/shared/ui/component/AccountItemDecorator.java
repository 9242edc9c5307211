package atws.shared.ui.component;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import account.Account;
import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

/**
 * Decorates the row of an account in the account lists: a pending account gets the pending label in the
 * extra text of its row and is tinted, the others get the row as it is.
 */
public class AccountItemDecorator {
    private final int m_pendingColor;

    public AccountItemDecorator(Context context) {
        m_pendingColor = UiUtils.makeColorWithAlpha(UiUtils.resolveThemeColor(context, R.attr.positive), 0x40);
    }

    public void decorate(View row, Account account) {
        if (row == null) {
            return;
        }
        boolean pending = account != null && account.isPending();
        TextView extraText = (TextView) row.findViewById(AppResources.ViewIds.extra_text_id);
        if (extraText != null) {
            extraText.setText(pending ? AppResources.getString(AppResources.StringIds.PENDING) : "");
            UiUtils.setVisibleOrGone(extraText, pending);
        }
        row.setBackgroundColor(pending ? m_pendingColor : 0);
        TextView name = (TextView) row.findViewById(AppResources.ViewIds.custom_combo_text);
        if (name instanceof PrivacyModeTextView && account != null) {
            PrivacyModeTextView.adjustPrivacyModeForAccount((PrivacyModeTextView) name, account);
        }
    }
}
