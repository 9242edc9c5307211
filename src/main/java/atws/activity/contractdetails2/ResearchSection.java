/*
 * Hosts a ResearchView in a contract details section and drives its loading. The view is built in
 * onInflated, and only for a ContractDetailsActivity2 host. Becoming visible reloads the view
 * without a callback, loadData passes a callback through, and clearListeners destroys the web
 * view.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.view.ViewGroup;

import app.prompt.ContractInfo;
import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;

public class ResearchSection extends ContractDetailsSection {
    public static CdSectionWrapperId key = CdSectionWrapperId.RESEARCH;
    private ResearchView researchView;

    ResearchSection( ViewGroup parent, ContractDetailsContext detailsContext, ContractInfo ibContContract ) {
        super( key.getId(), parent, detailsContext, ibContContract, R.layout.contract_details_2_research_section, key.getCaptionId() );
    }

    @Override protected void onInflated() {
        super.onInflated();
        Activity activity = getDetailsContext().activity();
        if( activity instanceof ContractDetailsActivity2 ) {
            researchView = new ResearchView( (ContractDetailsActivity2) activity, getContainer() );
        }
    }

    @Override
    public void setRootVisible( boolean visible ) {
        // Each time the section is shown, the view reloads from the subscription's current HTML.
        if( visible )
            researchView.loadData2( null );
        super.setRootVisible( visible );
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        if (researchView != null) {
            researchView.destroy();
        }
    }

    public void loadData( Runnable callbackFlag ) {
        researchView.loadData2( callbackFlag );
    }

    @Override protected void onSetup( Object args ) {}
}
