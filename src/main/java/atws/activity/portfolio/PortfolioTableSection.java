/*
 * A table section that adds viewport handling for the portfolio activity. syncViewport posts the
 * busy state to the activity as a task, and the task skips the update if the section is no longer
 * bound when it runs. applyViewportChange toggles the model's viewport and re-sorts only when
 * enabling.
 */
package atws.activity.portfolio;

import app.ui.base.DataItem;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.TableHost;

public class PortfolioTableSection<T extends DataItem> extends PortfolioAdapter<T> {

    private BaseRegularPortfolioActivity getPortfolioActivity() {
        return (BaseRegularPortfolioActivity) getActivity();
    }

    PortfolioSubscriptionBase getPortfolioBase() {
        return (PortfolioSubscriptionBase)getModel();
    }

    public PortfolioTableSection(TableHost activity, PausableTableModel model, int tableHeaderRes, int reservedRes, int headerLayout, ColumnLayout<T> columnLayout) {
        super(activity, model, tableHeaderRes, reservedRes, headerLayout, columnLayout);
    }

    void syncViewport(final boolean synchronize) {
        postTask(new Runnable() {
            @Override
            public void run() {
                // The bound check happens when the task runs, not when it is posted.
                if (isBound()) {
                    getPortfolioActivity().viewportSynch(synchronize);
                }
            }
        });
    }

    void applyViewportChange(boolean enabled) {
        getPortfolioBase().setViewportEnabled(enabled);
        // Disabling only forwards the flag, while enabling also triggers resortAndNotify.
        if (enabled) {
            resortAndNotify();
        }
    }
}
