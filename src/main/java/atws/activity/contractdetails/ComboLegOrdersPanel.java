package atws.activity.contractdetails;

import app.orders2.BaseOrdersLogic;
import app.orders2.LinkedOrder;
import atws.app.R;
import atws.shared.activity.liveorders.LiveOrdersTab;
import atws.shared.localization.AppResources;

import java.util.List;

/**
 * Live orders tab limited to the given order ids for one parent id, grouped, with the filter
 * switched on at construction.
 */
public class ComboLegOrdersPanel extends LiveOrdersTab<LinkedOrder> {
    private boolean showHeader = true;

    public ComboLegOrdersPanel(Long pid, List<Integer> orderIdsFilter) {
        setModel(new LinkedOrder(this, this, pid, getCapabilities(), orderIdsFilter, BaseOrdersLogic.MODE_GROUPED, getSourceTag(), getSubtitle2()));
        getModel().setApplied(true);
    }

    /**
     * The source tag is passed unchanged to the orders logic, as the group of its subscription.
     */
    protected String getSourceTag() {
        return "c\u001eo";
    }

    /**
     * The panel holds its own table settings: whether the table shows its header text.
     */
    public ComboLegOrdersPanel getPanel() {
        return this;
    }

    public void setShowHeader(boolean show) {
        showHeader = show;
    }

    /**
     * Updates are stopped while the orders logic is not subscribed.
     */
    public boolean isStopped() {
        return !isSubscribed();
    }

    public void stop() {
        unsubscribe();
    }

    public void start() {
        subscribe();
    }

    /**
     * Stops the updates and lets go of the table that shows the orders, whose activity goes away.
     */
    public void detach() {
        if (!isStopped()) {
            stop();
        }
        setListener(null);
    }

    @Override
    public String getHeader() {
        // The header text is the no-orders message.
        return showHeader ? AppResources.getString(R.string.NO_ORDERS) : null;
    }
}
