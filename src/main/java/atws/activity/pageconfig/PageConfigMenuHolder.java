/*
 * Inflates one row of the page configuration menu from a PageConfigItem and wires its clicks. The
 * item's type chooses the layout and decides the row's behaviour: it runs an action, toggles a
 * check box, or, for separators, gets no binding. Clicks write changes back into the item and run
 * its action. When the type says so, they also close the dialog through the PageConfigHost. An
 * optional info view runs the item's after-action, and an automation text view, when the layout
 * has one, receives the item's key.
 */
package atws.activity.pageconfig;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import app.core.AppLog;

import atws.app.R;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.util.UiUtils;

public class PageConfigMenuHolder {

    private final View itemView;
    private final TextView titleView;
    private final CheckBox checkBox;
    private final View infoView;
    private final PageConfigHost dialog;
    /**
     * The listeners read the item through this field at click time, not through the constructor
     * argument.
     */
    private PageConfigItem<? extends Object> presenter;

    private final TextView automationView;

    public View getView() {
        return itemView;
    }

    public PageConfigMenuHolder(final PageConfigItem<? extends Object> presenter,
                                LayoutInflater layoutInflater, ViewGroup parent, PageConfigHost dialog) {

        this.presenter = presenter;
        this.dialog = dialog;

        final boolean isEnabled = presenter.isEnabled();
        final PageConfigItem.ItemType type = presenter.getType();

        // Inflated without attaching, so the caller decides where the returned view goes via
        // getView.
        itemView = layoutInflater.inflate(type.getLayoutResId(), parent, false);
        titleView = (TextView) itemView.findViewById(R.id.item_title);
        checkBox = (CheckBox) itemView.findViewById(R.id.item_check_box);
        infoView = itemView.findViewById(R.id.item_info);

        // Separator rows skip all binding and listeners. Only the automation id lookup below still
        // runs for them.
        if (type != PageConfigItem.ItemType.SEPARATOR) {
            UiUtils.setVisibleOrGone(checkBox, type.isCheckBox());

            UiUtils.setContentDescriptionPair(titleView, presenter.getTitle(),
                    presenter.getKey());
            titleView.setText(this.presenter.getTitle());

            if (type.isActionable()) {
                // A disabled actionable row gets no listener, so tapping it does nothing.
                if (isEnabled) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PageConfigMenuHolder.this.presenter.getAction().run();
                            if (type.dismissesDialog()) {
                                PageConfigMenuHolder.this.dialog.dismissPageConfigurationDialog();
                            }
                        }
                    });
                }
            } else if (type.isCheckBox()) {
                // The initial check state is applied before any listener exists, so setting it
                // cannot trigger the item's action.
                bindCheckState();
                if (isEnabled) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The row click toggles the box first. The box's new state is then the
                            // value compared and written back.
                            checkBox.setChecked(!checkBox.isChecked());
                            Boolean newValue = checkBox.isChecked();
                            // Unchecked cast: items of a check-box type are assumed to hold
                            // Boolean values.
                            PageConfigItem<Boolean> boolItem = (PageConfigItem<Boolean>) PageConfigMenuHolder.this.presenter;
                            Boolean oldValue = boolItem.getValue();
                            // Only a real change stores the value and runs the action, and a null
                            // old value counts as a change. Example: old true, the click unchecks
                            // the box, new is false, so setValue(false) is called and the action
                            // runs.
                            if (oldValue == null || oldValue.booleanValue() != newValue) {
                                boolItem.setValue(newValue);
                                boolItem.getAction().run();
                            }
                            // Dismissal happens even when the value did not change.
                            if (type.dismissesDialog()) {
                                PageConfigMenuHolder.this.dialog.dismissPageConfigurationDialog();
                            }
                        }
                    });
                }
            }

            // Without an after-action the info view keeps whatever visibility the layout gives it.
            if (this.presenter.hasAfterAction()) {
                infoView.setVisibility(View.VISIBLE);
                infoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PageConfigMenuHolder.this.presenter.getAfterAction().run();
                    }
                });
            }

            // Both the row and the title are disabled together, so the title's disabled look
            // matches the row.
            itemView.setEnabled(isEnabled);
            titleView.setEnabled(isEnabled);
        }

        // This lookup runs for every type, separators included. A layout without the id is only
        // logged, not treated as an error.
        automationView = (TextView) itemView.findViewById(R.id.automationId);
        if (automationView != null) {
            automationView.setText(this.presenter.getKey());
        } else {
            AppLog.debug("Trying to create PageConfigMenuDataHolder in " + presenter.getTitle() + " with no id!");
        }
    }

    /**
     * Safe to call for any type: non-check-box items return at once. A null value leaves the box
     * at its layout default and logs an alert.
     */
    private void bindCheckState() {
        if (!presenter.getType().isCheckBox()) {
            return;
        }
        if (presenter.getValue() != null) {
            checkBox.setChecked((Boolean) presenter.getValue());
        } else {
            AppLog.logAlert("Page config CheckBox failed to be initialized by initial state");
        }
    }

    @Override
    public String toString() {
        return "[" + presenter.getType().name() + ": title=" + presenter.getTitle() + "]";
    }
}
