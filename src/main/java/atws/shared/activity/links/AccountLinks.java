/*
 * Account-management links controller that requests the "account" link set. If that request fails,
 * it shows one fallback link built from the SSO account-management action instead of the failure
 * text. It opens links through the external link opener rather than the in-app web view.
 */
package atws.shared.activity.links;

import app.core.AppLog;

import app.sso.SsoAction;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.ExternalLinkOpener;

import java.util.ArrayList;
import java.util.List;

import links.LinkItem;

public class AccountLinks extends LinksController {

	@Override
	public int getSectionId() {
		return R.string.ACCOUNT_MANAGEMENT;
	}

	@Override
	public void loadLinks() {
		setLinksType("account");
		super.loadLinks();
	}

	@Override
	protected void onLoadFailed(String error) {
		logFailure(error);
		// The fallback goes through showLinks, so the state ends as OK rather than FAILED.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<LinkItem> links = new ArrayList<>();
				links.add(new LinkItem(AppResources.getString(R.string.ACCOUNT_MANAGEMENT), SsoAction.ACCT_MGMT.toUrl(null)));
				showLinks(links);
			}
		});
	}

	@Override
	public void openLink(LinkItem linkItem) {
		if (linkItem != null && !AppLog.isNullOrEmpty((CharSequence) linkItem.getUrl())) {
			String url = linkItem.getUrl();
			ExternalLinkOpener.openLink(getActivity(), url);
			return;
		}
	}
}
