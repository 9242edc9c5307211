package atws.shared.ui;

import android.view.View;
import android.widget.TextView;

import atws.shared.localization.AppResources.ViewIds;
import atws.shared.util.UiUtils;

/**
 * Reusable expand/collapse controller for views that contain a labelled header
 * with expand/collapse buttons and a content block.
 */
public class CollapsibleSection {

    private final View rootView;
    private final View headerContainer;
    private final View expandButton;
    private final View collapseButton;
    private final View contentView;
    private final TextView headerLabel;
    private final View focusView;

    private boolean expanded;

    private final View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setExpanded(!expanded);
        }
    };

    /**
     * @param rootView        The root view containing the header and content.
     * @param contentViewId   Id of the content view shown while expanded.
     * @param focusViewId     Id of the view focused when the section is expanded.
     * @param headerTitle     String used as the section header label.
     * @param defaultExpanded Initial expanded state.
     */
    public CollapsibleSection(View rootView, int contentViewId, int focusViewId,
                               String headerTitle, boolean defaultExpanded) {
        this.rootView = rootView;
        this.onCreateViews();
        // onCreateViews runs first so a subclass can create or inflate views before lookup; it
        // runs while the subclass constructor has not yet set its own fields.
        this.headerLabel = (TextView) this.rootView.findViewById(ViewIds.header_label);
        this.headerLabel.setText(headerTitle);
        this.expandButton = rootView.findViewById(ViewIds.expand_button);
        this.collapseButton = rootView.findViewById(ViewIds.collapse_button);
        // Any looked-up view may be null; setVisibleOrGone receives it as it is, and the rest are
        // checked before use.
        this.contentView = rootView.findViewById(contentViewId);
        this.headerContainer = rootView.findViewById(ViewIds.header_container);
        if (headerContainer != null) {
            headerContainer.setOnClickListener(toggleListener);
        }

        this.focusView = rootView.findViewById(focusViewId);

        // The first state is applied without focus so building the section does not move focus.
        setExpandedState(defaultExpanded, false);
    }

    public boolean isExpanded() {
        return expanded;
    }

    protected View getRootView() {
        return rootView;
    }

    public void setExpanded(boolean expanded) {
        setExpandedState(expanded, true);
    }

    public void setExpandedState(boolean expanded, boolean requestFocus) {
        this.expanded = expanded;
        UiUtils.setVisibleOrGone(expandButton, !expanded);
        UiUtils.setVisibleOrGone(collapseButton, expanded);
        UiUtils.setVisibleOrGone(contentView, expanded);
        if (expanded && requestFocus) {
            focusContent();
        }
    }

    public void setVisible(boolean visible) {
        getRootView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Lock or unlock the section to prevent user interaction
     *
     * @param locked true to disable toggle, false to enable
     */
    public void setLocked(boolean locked) {
        if (locked) {
            if (headerContainer != null) {
                headerContainer.setOnClickListener(null);
            }
            if (expandButton != null) {
                expandButton.setVisibility(View.GONE);
            }
            if (collapseButton != null) {
                // While locked the collapse button stays invisible but keeps its space, even when
                // collapsed, and the expand button is gone.
                collapseButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if (headerContainer != null) {
                headerContainer.setOnClickListener(toggleListener);
            }
            // Unlocking shows the buttons for the current state again.
            UiUtils.setVisibleOrGone(expandButton, !expanded);
            UiUtils.setVisibleOrGone(collapseButton, expanded);
        }
    }

    public void focusContent() {
        if (focusView == null) {
            return;
        }
        // Focus is posted so it is requested after the views shown by this change are laid out.
        focusView.post(new Runnable() {
            @Override
            public void run() {
                focusView.requestFocus();
            }
        });
    }

    protected void onCreateViews() {
    }
}
