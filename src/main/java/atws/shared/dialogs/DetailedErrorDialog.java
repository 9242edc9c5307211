/*
 * Shows an SSO error's message in an icon dialog and, when the error carries details, a
 * collapsible details section. The details button and the triangle share one listener, which flips
 * the details text's visibility, turns the arrow and records the new state on the error through
 * setExpanded. bindDetails runs right after the parent constructor has inflated the content view,
 * so every view it looks up already exists.
 */
package atws.shared.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.core.AppLog;
import app.core.SsoError;

import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.ViewIds;
import atws.shared.ui.component.TriangleDrawable;
import atws.shared.util.UiUtils;

public class DetailedErrorDialog extends IconDialog {
    private TextView detailsText;
    private TextView detailsButton;
    private View triangle;
    private TriangleDrawable arrow;
    // keep tracking state of that error
    private SsoError details;

    public DetailedErrorDialog(Activity activity, int msgId, SsoError ssoError, Runnable positiveAction,
                               Runnable negativeAction) {
        // msgId is passed to the parent as its title resource, the error message becomes the
        // dialog text, and no icon is given.
        super(activity, msgId, ssoError.getMessage(), null, positiveAction, negativeAction);
        bindDetails(ssoError);
    }

    protected TextView getDetailsButton() {
        return detailsButton;
    }

    protected TextView getDetailsText() {
        return detailsText;
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.detailed_error_dlg;
    }

    public DetailedErrorDialog(Activity activity, int msgId, SsoError ssoError) {
        this(activity, msgId, ssoError, null, null);
    }

    @Override
    protected void setupButtons(int positive, int negative, int neutral, Runnable positiveAction, Runnable negativeAction, Runnable neutralAction) {
        super.setupButtons(positive, negative, neutral, positiveAction, negativeAction, neutralAction);
    }

    @Override
    protected void setupActivityButtons(Activity activity, int okMsg, Runnable okAction, Runnable discardAction) {
        super.setupActivityButtons(activity, okMsg, okAction, discardAction);
    }

    protected void bindDetails(SsoError ssoError) {
        details = ssoError;
        detailsButton = (TextView) getContentView().findViewById(ViewIds.detailsButton);
        detailsText = (TextView) getContentView().findViewById(ViewIds.detailsText);
        triangle = getContentView().findViewById(ViewIds.triangle);
        if (AppLog.isNotEmpty(ssoError.getDetails())) {
            detailsButton.setOnClickListener(toggleListener);
            detailsText.setText(ssoError.getDetails());
            detailsButton.setVisibility(View.VISIBLE);
            // The initial visibility comes from the error, and the arrow starts pointing to match
            // it.
            detailsText.setVisibility(ssoError.isDetailsVisible() ? View.VISIBLE : View.GONE);
            // The arrow uses the theme's text colour; SOUTH goes with shown details and EAST with
            // hidden ones, the same pairing the toggle listener uses.
            arrow = new TriangleDrawable(UiUtils.resolveThemeColor(getContext(), android.R.attr.textColor));
            arrow.setDirection(ssoError.isDetailsVisible() ? TriangleDrawable.Direction.SOUTH : TriangleDrawable.Direction.EAST);
            triangle.setBackground(arrow);
            triangle.setOnClickListener(toggleListener);
        } else {
            detailsButton.setVisibility(View.GONE);
            detailsText.setVisibility(View.GONE);
        }
    }

    /**
     * The current visibility of detailsText decides the direction of the flip. invalidate makes
     * the triangle redraw with the drawable's new direction.
     */
    private final View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (detailsText.getVisibility() == View.VISIBLE) {
                detailsText.setVisibility(View.GONE);
                arrow.setDirection(TriangleDrawable.Direction.EAST);
                triangle.invalidate();
                if (details != null) {
                    details.setExpanded(false);
                }
            } else {
                detailsText.setVisibility(View.VISIBLE);
                arrow.setDirection(TriangleDrawable.Direction.SOUTH);
                triangle.invalidate();
                if (details != null) {
                    details.setExpanded(true);
                }
            }
        }
    };

}
