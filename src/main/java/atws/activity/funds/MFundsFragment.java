/*
 * Contract-details web-app section for the FUND id that loads mfunds.html, subscribes with the
 * MFUNDS tab type, and builds a new handshake payload from the fragment title on each call.
 */
package atws.activity.funds;

import atws.activity.webdrv.section.CdSectionWebApp;
import atws.shared.persistent.CdSectionWrapperId;
import web.request.HandshakePayload;
import web.request.TabRequest;

public class MFundsFragment extends CdSectionWebApp {
  @Override
  protected String getWebAppName() {
    return "mfunds.html";
  }

  public MFundsFragment() {
    super(CdSectionWrapperId.FUND.getId());
  }

  @Override
  protected TabRequest.TabType getSubscriptionParams() {
    return TabRequest.TabType.MFUNDS;
  }

  @Override
  protected HandshakePayload getStorageProvider() {
    return new MFundsHandshakePayload(getTitle());
  }
}
