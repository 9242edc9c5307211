/*
 * Contract-details section that shows a REST web app in a web view and adds a "show more" link to
 * its title. Expanding or collapsing the section marks its subscription active or inactive,
 * subscribes when nothing is loaded yet, and re-evaluates the link. Clicking the link opens the
 * full web app activity for the contract. The subscription is looked up afresh from the details
 * context each time, keyed by the section item.
 */
package atws.activity.webdrv.restapiwebapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.AppLog;
import app.prompt.ContractInfo;

import atws.activity.contractdetails2.ContractDetailsContext;
import atws.activity.contractdetails2.WebViewSection;
import atws.activity.webdrv.WebDrivenWebAppProcessor;
import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.util.UiUtils;

public class RestWebAppSection extends WebViewSection {

    final CdSectionWrapperId sectionItem;
    private TextView showMoreLink;

    @Override
    protected WebDrivenWebAppProcessor.WebappType getWebappType() {
        return WebDrivenWebAppProcessor.WebappType.RestApiWebapp;
    }

    public RestWebAppSection(CdSectionWrapperId sectionItem, ViewGroup parent, ContractDetailsContext context, ContractInfo ci, int sectionNum) {
        super(sectionItem.getId(), parent, context, ci, sectionNum, sectionItem.getCaption());
        this.sectionItem = sectionItem;
    }

    @Override
    protected void onSetup(Object settingsRow) {}

    @Override
    protected View inflateTitle(String caption) {
        View titleLayout = super.inflateTitle(caption);
        ViewGroup extraContainer = (ViewGroup)(titleLayout.findViewById(R.id.sectionTitleExtraContainer));
        View header = LayoutInflater.from(titleLayout.getContext()).inflate(R.layout.reuters_section_extra_header, extraContainer);
        // The link starts hidden; updateShowMoreVisibility decides when it appears.
        showMoreLink = (TextView) header.findViewById(R.id.show_more_link);
        showMoreLink.setVisibility(View.GONE);
        showMoreLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RestWebAppSectionSubscription subscription = findSubscription();
                if (subscription != null) {
                    // The contract symbol is passed on and becomes the title of the opened
                    // activity.
                    subscription.openMoreUrl(getDetailsContext().getSubscription().getSymbol());
                }
            }
        });
        return titleLayout;
    }

    @Override
    protected void onExpandFinished(boolean expanded) {
        super.onExpandFinished(expanded);

        // Activation must come before subscribing, because the subscription's shouldSubscribe
        // requires it to be active.
        RestWebAppSectionSubscription secSubscription = setSubscriptionActive(expanded);
        // if there are no cached data, subscribe
        if (expanded && secSubscription != null && !secSubscription.hasCachedData()) {
            secSubscription.subscribe(true);
        }
        updateShowMoreVisibility(expanded);
    }

    private RestWebAppSectionSubscription setSubscriptionActive(boolean expand) {
        RestWebAppSectionSubscription res = findSubscription();
        if (res != null) {
            res.setActive(expand);
        }
        return res;
    }
    private RestWebAppSectionSubscription findSubscription() {
        return getDetailsContext().getSubscription().getRestWebApp(sectionItem);
    }

    private void updateShowMoreVisibility(boolean expand) {
        RestWebAppSectionSubscription subscription = findSubscription();
        if (subscription != null) {
            // The link shows only when the flag and the current state both say expanded, a more
            // URL is configured and SSO has not failed; when no subscription is found, the link
            // keeps its current visibility.
            UiUtils.setVisibleOrGone(showMoreLink, expand && isExpanded() && AppLog.isNotEmpty(sectionItem.getUrls().getMoreUrl()) && subscription.isSsoOk());
        }
    }

    @Override
    public void onWebAppEvent() {
        // Passing true leaves isExpanded as the real gate, so a collapsed section keeps the link
        // hidden.
        updateShowMoreVisibility(true);
    }
}
