/*
 * Provides shared behavior for portfolio list screens: the fixed-column recycler view, viewport
 * tracking, row clicks that either expand a row or open contract details, and page-config toggles.
 * Scroll reporting is gated by an ignore flag that starts set. The flag is cleared after
 * initViewPortRestoreLogic restores the viewport or when the window regains focus, and set again
 * on pause and on state save. While reporting is on, the first visible position goes to the
 * subclass through onViewportPositionChanged, and reports are held back during a fling.
 * initRecyclerView must run before initViewPortRestoreLogic, because the restore helper is built
 * on m_recyclerView.
 */
package atws.activity.portfolio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import alerts.FilterOption;
import app.control.Control;
import app.core.AppLog;
import app.fix.OrderNode;
import app.table.Row;
import atws.activity.base.MktAvailabilityListActivity;
import atws.activity.base.NavigationRoot;
import atws.activity.fxconversion.CloseCurrencyBottomSheetFragment;
import atws.app.R;
import atws.constants.AppConstants;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.config.CapabilityRequest;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.activity.partitions.CashRowIntro;
import atws.shared.activity.partitions.PartitionDetailsView;
import atws.shared.connection.Providers;
import atws.shared.dialogs.SuppressibleDialog2;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.component.AccountChoicerHolder;
import atws.shared.ui.component.AccountChoicerView;
import atws.shared.ui.table.Scroller;
import atws.shared.ui.table.ChartCellData;
import atws.shared.ui.table.FixedColumnTableLayoutManager;
import atws.shared.ui.table.ItemSpacingDecoration;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.util.RequestCodes;
import atws.shared.util.ScrollPositionHelper;
import atws.shared.util.UiUtils;
import bulletins.CapabilitiesChange;
import bulletins.SessionParams;

import java.util.List;

/**
 * Base activity for the portfolio position lists.
 */
public abstract class BasePortfolioActivity<T extends BaseSubscription<?>> extends MktAvailabilityListActivity<T> implements NavigationRoot,
        ExpandedRowSubscription.ExpandedRowReceiver, Scroller {

    /**
     * One listener instance for the activity's lifetime; pause, save and focus changes all toggle
     * its ignore flag.
     */
    private final ScrollListener m_onScrollListener = new ScrollListener();
    protected ScrollListener onScrollListener() {
        return m_onScrollListener;
    }

    private OneWayScrollPaceableRecyclerView m_recyclerView;

    @Override
    public OneWayScrollPaceableRecyclerView getRecyclerView() {
        return m_recyclerView;
    }

    @Override
    public boolean isNavigationRoot() {
        // Whether the screen was opened from the navigation menu decides this, the title layout
        // and what the nav button does.
        return fromNavMenu();
    }

    @Override
    protected void notifyDataSetChanged() {
        adapter().notifyDataSetChanged();
    }

    @Override
    protected int customTitleLayoutId() {
        if (fromNavMenu()) {
            return R.layout.window_title_privacy_3dot;
        }
        return R.layout.window_title_privacy_back_search_3dot;
    }

    @Override public void onNavMenuClick(View v) {
        // When the screen was not opened from the menu, the nav button acts as back.
        if (!fromNavMenu()) {
            onBackPressed();
        } else {
            super.onNavMenuClick(v);
        }
    }

    @Override
    protected void onPause() {
        // Set before the chooser pauses and before super, so no viewport positions are reported
        // while the screen is in the background.
        onScrollListener().setIgnoreScroll(true);
        if (m_accountChooser != null) {
            m_accountChooser.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResumeGuarded() {
        if (m_accountChooser != null) {
            m_accountChooser.resume();
        }
        super.onResumeGuarded();
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        // The viewport is saved first; scroll reporting is switched off only after super has saved
        // its state.
        m_viewPortRestoreLogic.saveViewport(outState);
        super.onSaveInstanceStateGuarded(outState);
        onScrollListener().setIgnoreScroll(true);

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof CloseCurrencyBottomSheetFragment) {
            // The subscription may not be assigned yet when the fragment attaches, so
            // locateSubscription is tried. If both are null, the fragment is not wired as a
            // delegate.
            BaseSubscription subscription = getSubscription();
            if (subscription == null) {
                subscription = locateSubscription();
            }
            if (subscription != null) {
                ((CloseCurrencyBottomSheetFragment) fragment).attachAsDelegateToParent(subscription);
            }
        }
    }

    protected AccountChoicerHolder m_accountChooser;

    protected AccountChoicerView setAccountChooser() {
        // The chooser is shown when a primary chooser is set or when the login name is empty.
        boolean visible = Control.getInstance().isPrimaryChooserSet() || AppLog.isEmptyText((CharSequence) Control.getInstance().getLoginName());

        ViewGroup accountContainer = (ViewGroup) findViewById(R.id.account_selector_container);
        if (visible && m_accountChooser == null) { // create the account chooser the first time it has to be shown
            m_accountChooser = AccountChoicerHolder.create(this);
            m_accountChooser.requestRefresh(false);
            m_accountChooser.addTo(accountContainer);
        }
        UiUtils.setVisibleOrGone(accountContainer, visible);// make sure it's visible only when necessary
        return findViewById(R.id.acc_spinner) instanceof AccountChoicerView ? (AccountChoicerView) findViewById(R.id.acc_spinner) : null; // see if we really have a visible account controller
    }


    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            onScrollListener().setIgnoreScroll(false);
        }
    }

    protected void initRecyclerView() {
        FixedColumnTableLayoutManager rowLayoutManager;

        // Reuses the base class's view, which must be a OneWayScrollPaceableRecyclerView or this
        // cast throws.
        m_recyclerView = (OneWayScrollPaceableRecyclerView) super.getRecyclerView();
        rowLayoutManager = new FixedColumnTableLayoutManager(this, AppResources.getDimensionPixels(R.dimen.max_scroll));
        m_recyclerView.setLayoutManager(rowLayoutManager);
        m_recyclerView.setHasFixedSize(true);
        // With no animator, row changes are applied without animation.
        m_recyclerView.setItemAnimator(null);

        m_recyclerView.addItemDecoration(new ItemSpacingDecoration(this));
    }

    private ScrollPositionHelper m_viewPortRestoreLogic;

    protected void initViewPortRestoreLogic(final Bundle savedInstanceState) {
        // Needs m_recyclerView from initRecyclerView; reporting is enabled only after the saved
        // viewport is applied.
        m_viewPortRestoreLogic = new ScrollPositionHelper(m_recyclerView);
        m_viewPortRestoreLogic.restoreViewport(savedInstanceState);
        onScrollListener().setIgnoreScroll(false);
    }

    private class ScrollListener implements AbsListView.OnScrollListener {
        private int scrollState;
        private boolean m_pendingViewportUpdate;
        /**
         * Starts true, so scrolls before initViewPortRestoreLogic or focus are not reported.
         */
        private boolean ignoreScroll = true;

        void setIgnoreScroll(boolean ignore) {
            ignoreScroll = ignore;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.scrollState = scrollState;
            // A position held back during a fling is reported only once scrolling returns to idle,
            // using the first visible row at that moment.
            if (m_pendingViewportUpdate && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                m_pendingViewportUpdate = false;
                notifyViewportPosition(view.getFirstVisiblePosition());
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (ignoreScroll) {
                return;
            }

            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) { // defer the viewport update until the fling has settled
                m_pendingViewportUpdate = true;
            } else {
                m_pendingViewportUpdate = false;
                notifyViewportPosition(firstVisibleItem);
            }
        }

        private void notifyViewportPosition(int firstVisibleItem) {
            onViewportPositionChanged(firstVisibleItem);
        }
    }

    public void openContractDetails(OrderNode node) throws PackageManager.NameNotFoundException {
        // For a child row, the effective date comes from its parent node.
        ContractSelectedParcelable transferInfo = new ContractSelectedParcelable(
                node.getSymbol(),
                node.getAction(),
                node.getSecType(),
                node.getSecType(),
                node.getDisplayName(),
                node.getAction(),
                node.getTradingClass(),
                node.getCurrency(),
                node.getRight(),
                node.getDescription(),
                node.getLocalSymbol(),
                node.getSymbol(),
                node.isChild() ? node.getParent().getEffectiveDate() : node.getEffectiveDate());

        // Can throw NameNotFoundException, which onPositionItemClick catches and logs.
        Context packageContext = this.createPackageContext(AppConstants.PACKAGE_NAME, 0);
        Intent detailsIntent = new Intent(packageContext, Providers.getNavigation ().getDetailsActivityClass());
        detailsIntent.putExtra("atws.contractdetails.data", transferInfo);
        detailsIntent.putExtra("atws.contractdetails.availableChartPeriods", node.getTickSizeRule());
        startActivityForResult(detailsIntent, RequestCodes.CONTRACT_DETAILS);
    }

    public void onPositionItemClick(final int position, final Row item, OrderNode positionNode) {
        // dummy "no positions" rows are not clickable
        if (!positionNode.isSymbolMissing()) {
            // A tap on an active row that is not expanded expands it, and the cash intro is marked
            // when that row has children. Tapping an expanded or inactive row opens contract
            // details instead.
            if (item.isActive2() && !item.isHighlighted()) {
                adapter().canExpandRow(position);
                if (item.hasChildren()) {
                    CashRowIntro.markCashRowExpanded();
                }
            } else {
                try {
                    openContractDetails(positionNode);
                } catch (PackageManager.NameNotFoundException e) {
                    AppLog.logError("Failed to open contract details for position=" + positionNode, e);
                }
            }
        } else {
            AppLog.logAlert("Click on dummy position:" + positionNode);
        }
    }

    /**
     * Called with the first visible row whenever scroll reporting is on and scrolling is not in a
     * fling.
     */
    protected abstract void onViewportPositionChanged(int firstVisibleItem);

    @Override protected boolean enableTradeLaunchpad() {
        return true;
    }

    protected void setupComboPositionsConfigItem(List<PageConfigItem<? extends Object>> positionsConfigItems, final Runnable onDataChanged) {
        if (PartitionDetailsView.isPartitionDetailsEnabled()) {
            Runnable onComplete = new Runnable() {
                @Override
                public void run() {
                    // The setting is flipped locally before the server is told; onComplete does
                    // nothing, so the local value is kept even if the request fails.
                    ApplicationSettings.instance.setComboPositionsEnabled(!ApplicationSettings.instance.isComboPositionsEnabled());
                    SessionParams params = new SessionParams();
                    // The value is read back after the flip, so the server receives the new state.
                    // onDataChanged runs right after sending and does not wait for a reply.
                    params.putBoolean("c", ApplicationSettings.instance.isComboPositionsEnabled());
                    CapabilitiesChange.send(params, new CapabilityRequest(params, "setupComboPosEnable") {
                        @Override
                        protected Activity getActivity() {
                            return BasePortfolioActivity.this;
                        }

                        @Override
                        protected void onComplete() {
                        }
                    });
                    onDataChanged.run();
                }
            };
            positionsConfigItems.add(new PageConfigItem<>(AppResources.getString(R.string.GROUP_COMBO_LEGS), PageConfigItem.ItemType.CHECK_BOX_DISMISS, onComplete, ApplicationSettings.instance.isComboPositionsEnabled(), "DisplayComboPositions"));
        }
    }

    protected void setupCashRowsConfigItem(List<PageConfigItem<? extends Object>> positionsConfigItems, final Runnable onDataChanged) {
        // Shown only for paid users; if the per-user store is missing, the item is skipped and an
        // alert is logged.
        if (Providers.getAppFacade().isPaidUser()) {
            final PersistentStore persistentStore = UserPersistentStorage.getInstance();
            if (persistentStore != null) {
                Runnable onComplete = new Runnable() {
                    @Override
                    public void run() {
                        // Stored only in the per-user store; no server request is made.
                        persistentStore.setDisplayCashRows(!persistentStore.isDisplayCashRows());
                        onDataChanged.run();
                    }
                };
                positionsConfigItems.add(new PageConfigItem<>(AppResources.getString(R.string.CASH_BALANCES), PageConfigItem.ItemType.CHECK_BOX_DISMISS, onComplete, persistentStore.isDisplayCashRows(), "DisplayCashRows"));
            } else {
                AppLog.logAlert("UserPersistentStorage is null even though paid user is logged in, cannot create 'Show Cash Balance' config item.");
            }
        }
    }

    protected void setupShowZeroPositionConfigItem(List<PageConfigItem<? extends Object>> positionsConfigItems, final Runnable onDataChanged) {
        Runnable onComplete = new Runnable() {
            @Override public void run() {
                // Toggled locally with no server request, then the page data is refreshed.
                ApplicationSettings.instance.setPortfolioShowZeroPositions(!ApplicationSettings.instance.isPortfolioShowZeroPositions());
                onDataChanged.run();
            }
        };
        positionsConfigItems.add(new PageConfigItem<>(AppResources.getString(R.string.ZERO_POSITIONS), PageConfigItem.ItemType.CHECK_BOX_DISMISS, onComplete, ApplicationSettings.instance.isPortfolioShowZeroPositions(), "ShowZeroPositions"));
    }

    protected void setupShowPositionValuesInBaseCurrency(List<PageConfigItem<? extends Object>> positionsConfigItems, final BaseSubscription<?> subscription) {
        if (Control.getInstance().stopAuth().hasBaseCurrency()) {
            final Runnable onComplete = new Runnable() {
                @Override
                public void run() {
                    // The inverse of the current setting is sent as "b" when turning on and "c"
                    // when turning off. The local setting is not written here, and the follow-up
                    // work waits for onComplete.
                    final boolean show = !ApplicationSettings.instance.isShowPositionValueInBaseCurrency();
                    SessionParams params = new SessionParams();
                    params.putString("ipv", (show ? "b" : "c"));
                    CapabilitiesChange.send(params, new CapabilityRequest(params, "setupShowPositionValuesInBaseCurrency") {
                        @Override
                        protected Activity getActivity() {
                            return BasePortfolioActivity.this;
                        }

                        @Override
                        protected void onComplete() {
                            // Only a PortfolioController subscription has its model resubscribed;
                            // the account summary is requested in every case.
                            if (subscription instanceof PortfolioController) {
                                ((PortfolioController) subscription).subscribeModel();
                            }
                            Control.getInstance().setBaseCurrencyEnabled(false);
                            Control.getInstance().requestAccountSummary();
                        }
                    });
                }
            };
            Runnable onInfo = new Runnable() {
                @Override
                public void run() {
                    // The info action opens a plain message dialog explaining the option.
                    Dialog d = UiUtils.createMessageDialog(BasePortfolioActivity.this, R.string.SHOW_POSITION_VALUE_IN_BASE_CURRENCY_INFO, (Runnable) null);
                    d.show();
                }
            };
            positionsConfigItems.add(new PageConfigItem<>(AppResources.getString(R.string.USE_BASE_CURRENCY), PageConfigItem.ItemType.CHECK_BOX_DISMISS, onComplete, ApplicationSettings.instance.isShowPositionValueInBaseCurrency(), "ShowPositionValuesInBaseCurrency", onInfo));
        }
    }

    @Override protected boolean supportsMaxWidth() {
        return false;
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent intent) {
        // Logged only while authentication is in progress; the handling below runs either way.
        if (Control.isAuthenticating()) {
            AppLog.warn("BasePortfolioActivity.onActivityResultGuarded() requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + intent + " on " + this);
        }
        if (requestCode == RequestCodes.SCROLL_RESTORE) {
            // Scrolls left by the current horizontal offset, back to x 0; an offset of 240 gives
            // scrollBy(-240, 0).
            m_recyclerView.scrollBy(-m_recyclerView.computeHorizontalScrollOffset(), 0);
        }
        // For request code 112, the model subscribes again only when the subscription is a
        // PortfolioController.
        if (requestCode == 112 && getSubscription() instanceof PortfolioController) {
            ((PortfolioController) getSubscription()).getModel().subscribe();
        }
    }

    @Override protected Dialog onCreateDialog(int id, Bundle data) {
        // Dialog 158 is a suppressible privacy-mode warning with a single OK button; other IDs go
        // to super.
        if (id == 158) {
            SuppressibleDialog2 sd = new SuppressibleDialog2(this, id);
            sd.setMessage(AppResources.getString(R.string.PRIVACY_MODE_WARNING_ORDER_OR_ALERT));
            sd.setPositiveButton(AppResources.getString(R.string.OK), null);
            return sd;
        }
        return super.onCreateDialog(id, data);
    }

    @Override public boolean needMarketDataAvailabilityUpdates() {
        return true;
    }

    @Override
    public void onExpandedRowDataUpdate(final ChartCellData data) {
        adapter().applyExpandedRowData(data);
    }

    @Override
    public void showDataAvailabilityDialog(final String message, final FilterOption filterOption) {
        // Posted to the UI thread, so the dialog is shown there whichever thread calls this
        // method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BasePortfolioActivity.this.onShowMarketDataAvailabilityDialog(message, filterOption);
            }
        });
    }

    @Override
    public void scrollTo(int pos) {
        // Scrolls by row index through the recycler's own scrollToRow.
        m_recyclerView.scrollToRow(pos);
    }
}
