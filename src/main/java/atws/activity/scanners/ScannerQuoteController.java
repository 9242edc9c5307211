/*
 * Drives a scanner's quote list screen. It builds a ScannerQuotesAdapter for the scanner
 * subscription, titles the toolbar with the scanner title, and closes the screen when the scanner
 * is not found. Row taps go through ItemClickListener, which either expands a collapsed expandable
 * row or, for any other valid row, opens contract details through openContractDetails.
 */
package atws.activity.scanners;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.core.AppLog;

import atws.activity.base.BaseActivity;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.activity.scanner.ScannerBaseActivity;
import atws.shared.activity.scanner.ScannerTable;
import atws.shared.activity.scanner.ScannerTableRow2;
import atws.shared.connection.Providers;
import atws.shared.util.RequestCodes;

import app.contract.ContractListItem;

public class ScannerQuoteController extends ScannerBaseActivity {

    @Override
    protected ScannerTable createAdapter(ScannerTableRow2 subscription) {
        // Delegates to createAdapter2, whose ScannerQuotesAdapter return type is what the click
        // listener later casts getAdapter() to.
        return createAdapter2(subscription);
    }

    protected ScannerQuotesAdapter createAdapter2(ScannerTableRow2 subscription) {
        return new ScannerQuotesAdapter(getActivity(), subscription, this);
    }

    @Override
    protected void setupViews() {
        BaseActivity baseActivity = (BaseActivity) activity.getActivity();
        baseActivity.getTwsToolbar().setTitleText(scanner.getTitle());
    }

    @Override
    protected void onScannerNotFound() {
        getActivity().finish();
    }

    @Override
    protected AdapterView.OnItemClickListener createItemClickListener() {
        return new ItemClickListener();
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                ScannerQuotesAdapter af = (ScannerQuotesAdapter) getAdapter();
                ContractListItem clir = (ContractListItem) af.getItem(position);
                // Rows whose contract info is invalid do nothing on tap.
                if (clir.contractInfo().isValid()) {
                    // An expandable row that is collapsed gets expanded; a row that is already
                    // expanded or cannot expand opens contract details instead.
                    if (clir.canExpand() && !clir.isExpanded()) {
                        if (clir.isExpanded()) {
                            af.collapseAll();
                            activity.getListView().postInvalidate();
                        } else {
                            // The previous expansion is cleared and the list view invalidated
                            // before the tapped row is expanded.
                            af.collapseAll();
                            activity.getListView().postInvalidate();
                            af.expandRow(position);
                        }
                    } else {
                        openContractDetails(clir);
                    }
                }
            } catch (Exception e) {
                // Any exception from the casts or the row lookup is logged and the tap is ignored.
                AppLog.logException(e);
            }
        }
    }

    private void openContractDetails(ContractListItem target) {
        Intent intent = new Intent(getActivity(), Providers.getNavigation().contractDetailsActivityClass());
        // The company name is copied from the row's record into the contract info before it is
        // parcelled, so the details screen receives it.
        target.contractInfo().setCompanyName(target.record().companyName());
        intent.putExtra("atws.contractdetails.data", new ContractSelectedParcelable(target.contractInfo()));
        // Started for a result with CONTRACT_DETAILS_REQUEST, so the answer comes back through the
        // host activity's result handling.
        getActivity().startActivityForResult(intent, RequestCodes.CONTRACT_DETAILS_REQUEST);
    }

}
