/*
 * Contract-details web view section for fund descriptions, built with the FUND section id and
 * caption and the fund_description layout from the given view group, context and contract.
 */
package atws.activity.funds;

import android.view.ViewGroup;

import atws.activity.contractdetails2.ContractDetailsContext;
import atws.activity.contractdetails2.WebViewSection;
import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;

import app.prompt.ContractInfo;

public class FundDescriptionPage extends WebViewSection {
  public FundDescriptionPage( ViewGroup v, ContractDetailsContext cdContext, ContractInfo ci) {
    super( CdSectionWrapperId.FUND.getId(), v, cdContext, ci, R.layout.fund_description,
        CdSectionWrapperId.FUND.getCaptionId());
  }
}
