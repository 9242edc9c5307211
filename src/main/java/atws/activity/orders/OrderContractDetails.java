/*
 * Price panel for the order screen that takes its title from the contract's display name, captured
 * once at construction.
 */
package atws.activity.orders;

import android.app.Activity;
import android.view.View;

import app.prompt.ContractInfo;

import app.core.AppLog;

import atws.activity.contractdetails.PricePanelView;

public class OrderContractDetails extends PricePanelView {
    private String contractTitle;

    public OrderContractDetails(Activity activity, View rootView, ContractInfo cInfo, boolean startExpanded) {
        super(activity, rootView, cInfo, startExpanded);
        contractTitle = cInfo.getDisplayName();
    }

    @Override
    protected String getContractTitle() {
        // A null or empty display name falls back to PricePanelView's own title.
        if (AppLog.isNotEmpty((CharSequence) contractTitle)) {
            return contractTitle;
        }
        return super.getContractTitle();
    }
}
