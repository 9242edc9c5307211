/*
 * Base for contract-details sections that show a news list driven by a news fragment the subclass
 * supplies through getSubscription3. On inflation it asks the subclass for a ContractActions
 * holder, whose content provider yields the list adapter and the dialogs. It also registers a
 * callback with the fragment's controller so the title's show-more link can be re-evaluated. The
 * link's visibility is recomputed after expand, collapse and that callback. Root visibility
 * toggles the fragment's subscription and binds or unbinds the adapter, and clearListeners removes
 * the callback again.
 */
package atws.activity.contractdetails2;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import atws.app.R;
import atws.shared.news.BaseNewsFragment;
import atws.shared.news.ContractActions;
import atws.shared.news.NewsController;
import atws.shared.news.NewsListLogic;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.ui.table.BindableTableAdapter;
import atws.shared.util.UiUtils;
import app.prompt.ContractInfo;

public abstract class ContractDetailsNewsSectionBase extends ContractDetailsSection {

    public ContractDetailsNewsSectionBase(CdSectionWrapperId wrapper, ViewGroup parent, ContractDetailsContext contractDetailsContext, int resId, ContractInfo contractInfo) {
        super(wrapper.getId(), parent, contractDetailsContext, contractInfo, resId, wrapper.getCaptionId());
    }

    private TextView showMoreLink;

    /**
     * Inflates the extra header into the title's extra container and wires the show-more link,
     * which starts hidden. refreshShowMoreLink writes to showMoreLink, so this must run before any
     * refresh.
     */
    protected View inflateTitle(String title) {
        View rootView = super.inflateTitle(title);
        ViewGroup extra = (ViewGroup) rootView.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater li = LayoutInflater.from(rootView.getContext());
        View extraView = li.inflate(R.layout.reuters_section_extra_header, extra );

        showMoreLink = (TextView) extraView.findViewById(R.id.show_more_link);
        showMoreLink.setVisibility(View.GONE);
        showMoreLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onShowMoreClick();
            }
        });

        return rootView;
    }

    /**
     * Subclasses decide what a click on the show-more link opens.
     */
    protected abstract void onShowMoreClick();

    @Override
    protected void onExpandFinished(boolean expand) {
        super.onExpandFinished(expand);
        // Refreshing after the base class has finished keeps the link in step with the final
        // expanded state.
        refreshShowMoreLink();
    }

    protected void refreshShowMoreLink() {
        // Visible only when expanded and the news controller has a Load More row; a missing fragment
        // or controller keeps the link hidden.
        boolean shouldBeVisible = isExpanded() && getSubscriptionData() != null && getSubscriptionData().getLoadMoreRow() != null;
        UiUtils.setVisibleOrGone(showMoreLink, shouldBeVisible);
    }

    @Override
    protected void setExpanded(boolean expand) {
        super.setExpanded(expand);
        // The link depends on isExpanded, so it is re-evaluated after the new state is stored.
        refreshShowMoreLink();
    }

    // ----- Subscription ------
    private ContractActions subscriptionHolder;

    /**
     * May return null; getTableModel, getListView, getDialog and setDialog then all fall back to
     * null or do nothing.
     */
    protected abstract ContractActions createHolder();

    protected void onSetup(Object sectionData) {
    }

    protected void onInflated() {
        super.onInflated();
        // The holder exists only from here on, so the accessors below return null before
        // inflation.
        subscriptionHolder = createHolder();
        if (getSubscriptionData() != null) {
            // The controller keeps this Runnable as its pending action, so the link can react when
            // a Load More row appears later; clearListeners removes it.
            getSubscriptionData().setPendingAction(new Runnable() {
                @Override public void run() {
                    refreshShowMoreLink();
                }
            });
        }

        // Applies the current state at once instead of waiting for the callback.
        refreshShowMoreLink();
    }

    /**
     * Walks holder, then content provider, then adapter, and returns null if either of the first
     * two is missing.
     */
    protected BindableTableAdapter getTableModel() {
        if (subscriptionHolder != null) {
            NewsListLogic renderer = subscriptionHolder.getContentProvider();
            return renderer != null ? renderer.getAdapter() : null;
        }

        return null;
    }

    protected ListView getListView() {
        return subscriptionHolder == null ? null : subscriptionHolder.getListView();
    }

    /**
     * Null when the subclass has no fragment; callers check for that before use.
     */
    private NewsController getSubscriptionData() {
        BaseNewsFragment subscription = getSubscription3();
        return subscription != null ? subscription.getTableModel() : null;
    }

    /**
     * Delegates dialog creation to the news logic; null when no holder or provider exists.
     */
    Dialog getDialog(int dialogId) {
        if (subscriptionHolder != null) {
            NewsListLogic renderer = subscriptionHolder.getContentProvider();
            return renderer != null ? renderer.createDialog(dialogId) : null;
        }

        return null;
    }

    /**
     * Lets the news logic refresh the adapter of an already created dialog; it is silently skipped
     * without a holder or provider.
     */
    void setDialog(int id, Dialog dialog) {
        if (subscriptionHolder != null) {
            NewsListLogic renderer = subscriptionHolder.getContentProvider();
            if (renderer != null) {
                renderer.updateDialogAdapter(id, dialog);
            }
        }
    }

    /**
     * May return null; setRootVisible, the link refresh and clearListeners all tolerate that.
     */
    protected abstract BaseNewsFragment getSubscription3();

    @Override
    protected SectionSubscription createSubscription(ContractDetailsContext context) {
        return null;
    }

    /**
     * When shown, it attaches the adapter to the list view and binds it; when hidden, it detaches
     * and unbinds it. The base class's visibility change runs last.
     */
    public void setRootVisible(boolean visible) {
        BaseNewsFragment subscription = getSubscription3();
        if (subscription != null) {
            // Comparing first avoids calling setSubscribed when the state already matches.
            if (subscription.isSubscribed() != visible) {
                subscription.setSubscribed(visible);
            }

            BindableTableAdapter tableModel = getTableModel();
            if (tableModel != null) {
                if (visible) {
                    getListView().setAdapter(tableModel);
                    tableModel.bind();
                } else {
                    getListView().setAdapter(null);
                    tableModel.unbind();
                }
            }
        }

        super.setRootVisible(visible);
    }

    @Override
    public void clearListeners() {
        // Clearing the pending action stops the controller from calling back into a section that
        // is being torn down.
        NewsController subscriptionData = getSubscriptionData();
        if (subscriptionData != null) {
            subscriptionData.setPendingAction(null);
        }

        super.clearListeners();
    }
}
