/*
 * Shows report headlines for the contract inside contract details, built on the shared news
 * section base. createHolder wires the reports list view to a NewsListLogic whose adapter is
 * ContractDetailsNewsAdapter. Both the section and that controller read headlines from the details
 * context's report subscription. The show-more action opens NewsListActivity limited to reports
 * for the contract's conid. Its title is the section caption followed by the exchange and sec-type
 * text.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.control.ContractRecord;
import app.prompt.ContractInfo;
import atws.activity.news.NewsListActivity;
import atws.app.R;
import atws.shared.news.BaseNewsFragment;
import atws.shared.news.ContractActions;
import atws.shared.news.NewsHeadlineAdapter;
import atws.shared.news.NewsListLogic;
import atws.shared.news.NewsController;
import atws.shared.news.NewsStorageProvider;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.util.UiUtils;

public class ReportsSection extends ContractDetailsNewsSectionBase {
    public static CdSectionWrapperId key = CdSectionWrapperId.REPORTS;

    ReportsSection( ViewGroup parent, ContractDetailsContext detailsContext, ContractInfo ibContContract ) {
        super( key, parent, detailsContext, R.layout.contract_details_2_reports_section, ibContContract );
    }

    @Override
    protected ContractActions createHolder() {
        Activity activity = getDetailsContext().activity();
        // Only a ContractDetailsActivity2 host gets a controller; any other activity yields null.
        if( activity instanceof ContractDetailsActivity2 )
            return new ReportsTableController( (ContractDetailsActivity2) activity );
        return null;
    }

    @Override
    protected void onShowMoreClick() {
        Activity activity = getDetailsContext().activity();
        ContractRecord record = getDetailsContext().record();
        // The title joins the caption and the appendSecTypeIfMatch result with a single space.
        String title = key.getCaption() + " " + UiUtils.appendSecTypeIfMatch( record.getExchange(), record.getSecType() );
        Intent intent = NewsListActivity.startIntent( activity, BaseNewsFragment.NewsType.REPORTS, record.getConid(), title );
        intent.putExtra( "atws.activity.transparent", true );
        activity.startActivity( intent );
    }

    @Override
    protected BaseNewsFragment getSubscription3() {
        return getDetailsContext().getSubscription().getReportSubscription();
    }

    private class ReportsTableController extends BaseContractActions {
        ReportsTableController( ContractDetailsActivity2 activity ) {
            super( activity );
            // The list and container are looked up in the activity, so the section layout must
            // already be in its view tree.
            setListView( (ListView) activity.findViewById( R.id.reports_list ) );
            setContentProvider( new NewsListLogic( this ) {
                @Override protected NewsHeadlineAdapter createAdapter(Activity context, NewsController controller, ContractActions host) {
                    // The cast relies on the activity type already checked in createHolder.
                    return new ContractDetailsNewsAdapter( (ContractDetailsActivity2) context, controller, host );
                }
            } );
        }

        @Override public NewsStorageProvider getNewsStorage() {
            // The same report subscription as getSubscription3, so the list and the section read
            // one store.
            return ReportsSection.this.getDetailsContext().getSubscription().getReportSubscription();
        }

        @Override public View getNewsContainer() {
            return getActivity().findViewById( R.id.reports_container );
        }

        @Override public int getTickersDialogId() {
            return 147;
        }

        @Override public int getPdfDialogId() {
            return 148;
        }

        /**
         * This section has no news label, so null is returned.
         */
        @Override public TextView getNewsLabel() {
            return null;
        }
    }
}
