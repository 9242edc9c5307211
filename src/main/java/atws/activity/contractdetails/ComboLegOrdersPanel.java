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
    public ComboLegOrdersPanel(Long pid, List<Integer> orderIdsFilter) {
        setModel(new LinkedOrder(this, this, pid, getCapabilities(), orderIdsFilter, BaseOrdersLogic.MODE_GROUPED, getSubtitle2()));
        getModel().setApplied(true);
    }

    @Override
    public String getHeader() {
        // The header text is the no-orders message.
        return AppResources.getString(R.string.NO_ORDERS);
    }
}
