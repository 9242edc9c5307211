package atws.activity.combo;

import android.view.View;

import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.UiUtils;

/**
 * Help bar for Strategy filter.
 * Collapsable.
 */
public class StrategyHelpCell {
    /**
     * Plain text shown while no strategy rows are present; set in the constructor so the view is
     * never blank.
     */
    private final CharSequence shortHelpText;
    /**
     * Text with the help link, shown once at least one strategy row is present.
     */
    private final CharSequence linkedHelpText;
    private final LinkTextView linkView;
    private boolean collapsed;

    public StrategyHelpCell(LinkTextView view,final View.OnClickListener listener) {
        shortHelpText = AppResources.getString(R.string.STRATEGY_BUILDER_HELP_1);
        linkedHelpText = UiUtils.fromHtmlText(AppResources.getString(R.string.STRATEGY_BUILDER_HELP_2));
        linkView = view;
        linkView.setText(shortHelpText);
        linkView.linkClickCallback(new Runnable() {
            @Override
            public void run() {
                listener.onClick(linkView);
            }
        },true);
        collapsed = true;
    }

    /**
     * Sets the value of collapsable state.
     * <b>Must be run on UI thread</b>
     * @param count is number of strategy rows in view
     */
    public void onCountChanged(int count) {
        // Zero or a negative count both mean collapsed, so a negative count shows the short text.
        boolean newState = count <= 0;
        // Text is replaced only when the state flips, so repeated counts do not reset the view.
        if(collapsed != newState) {
            collapsed = newState;
            if(collapsed) {
                linkView.setText(shortHelpText);
            } else {
                linkView.setText(linkedHelpText);
            }
        }
    }
}
