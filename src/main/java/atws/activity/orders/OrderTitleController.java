package atws.activity.orders;

import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.control.MessageType;
import app.core.AppLog;

import atws.app.R;
import atws.shared.util.UiUtils;

/**
 * Switches the toolbar title between spinner, label and description according to the app bar
 * collapse state. The title bar is shown only when expanded and showDescription are both true.
 */
public class OrderTitleController {
    private final View titleBar;
    private final View spinnerView;
    private final TextView labelView;
    private final TextView descriptionView;
    private final int spinnerId = R.id.title_spinner;
    private final int labelId = R.id.title_label;
    private final int descriptionId = R.id.title_description;
    private boolean expanded;
    private boolean useSpinner = true;
    private CharSequence titleText = "";
    private boolean showDescription = false;

    OrderTitleController(FrameLayout activityContent, AppBarLayout appBarLayout, View titleBar) {
        this.titleBar = titleBar;
        // initially hidden
        this.titleBar.setVisibility(View.GONE);
        this.spinnerView = activityContent.findViewById(spinnerId);
        this.labelView = (TextView) activityContent.findViewById(labelId);
        this.descriptionView = (TextView) activityContent.findViewById(descriptionId);
        appBarLayout.addOnOffsetChangedListener(new OffsetListener());
    }

    public CharSequence getTitleText() {
        return titleText;
    }

    /**
     * @param t whether description should be shown if the title is expanded
     */
    public void setShowDescription(boolean t) {
        showDescription = t;
        updateVisibility();
    }

    private class OffsetListener implements AppBarLayout.OnOffsetChangedListener {

        /**
         * Starts at -1 so the first real offset, including 0, always triggers an update.
         */
        private int lastOffset = -1;

        @Override
        public void onOffsetChanged(final AppBarLayout appBarLayout, final int offset) {
            if (offset != lastOffset) {
                lastOffset = offset;
                // Only offset 0 counts as expanded. Any nonzero offset counts as collapsed.
                expanded = offset == 0;
                updateVisibility();
            }
        }
    }

    /**
     * All three views are hidden first, so at most one is ever visible. An unknown id leaves all
     * three hidden.
     */
    private void showOnlyView(int resId) {
        spinnerView.setVisibility(View.GONE);
        labelView.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);
        switch (resId) {
            case spinnerId:
                spinnerView.setVisibility(View.VISIBLE);
                break;
            case labelId:
                labelView.setVisibility(View.VISIBLE);
                break;
            case descriptionId:
                descriptionView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Expanded always shows the description, whatever useSpinner is.
     */
    private void updateVisibility() {
        if (expanded) {
            showOnlyView(descriptionId);
        } else if (useSpinner) {
            showOnlyView(spinnerId);
        } else {
            showOnlyView(labelId);
        }
        UiUtils.setVisibleOrGone(titleBar, expanded && showDescription);
    }

    /**
     * @param text a text to be displayed in the label view
     * (see the private field labelId).
     */
    public void setLabelText(CharSequence text) {
        if (labelView != null) {
            labelView.setText(text);
        }
    }

    /**
     * @param text a text description which should be displayed
     * in the expanded state of AppBarLayout
     * @param orderOp order side code whose label prefixes the description
     */
    public void setDescriptionText(CharSequence text, char orderOp) {
        titleText = text;
        if (descriptionView != null) {
            // A space is added only when the side label is non-empty, so an empty label adds no
            // leading blank. titleText keeps the text without the prefix.
            String opTypeString = MessageType.fromCode(orderOp).getLabel();
            if (!AppLog.isNullOrEmpty(opTypeString)) {
                opTypeString += " ";
            }
            descriptionView.setText(TextUtils.concat(opTypeString, text));
        }
    }

    /**
     * @param useSpinner whether spinner should be displayed instead of the text title
     */
    public void setUseSpinner(boolean useSpinner) {
        this.useSpinner = useSpinner;
        updateVisibility();
    }
}
