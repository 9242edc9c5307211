/*
 * Contract details WebView section for performance details, built from the PERFORMANCE_DETAILS
 * wrapper id and caption and the performance_details layout.
 */
package atws.activity.performance;

import android.view.ViewGroup;

import app.prompt.ContractInfo;

import atws.activity.contractdetails2.ContractDetailsContext;
import atws.activity.contractdetails2.WebViewSection;
import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;

/**
 * Adds no behaviour of its own; all of it comes from WebViewSection.
 */
public class PerformanceDetailsPanel extends WebViewSection {

    public PerformanceDetailsPanel(ViewGroup viewGroup, ContractDetailsContext contractDetailsContext, ContractInfo contractInfo) {
        super(CdSectionWrapperId.PERFORMANCE_DETAILS.getId(), viewGroup, contractDetailsContext, contractInfo, R.layout.performance_details, CdSectionWrapperId.PERFORMANCE_DETAILS.getCaptionId());
    }
}
