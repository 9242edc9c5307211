package atws.activity.combo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import account.Account;

import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import app.core.ExpiryData;
import app.prompt.Side;

import fields.FieldIds;

import combo.SelectedLeg;
import combo.ComboModel;
import combo.LegContract;

import atws.activity.base.BaseActivity;
import atws.activity.columnchooser.WebAppColumnsChooserActivity;
import atws.activity.combo.chainsettings.ChainSettingsActivity;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.activity.optionchain.OptionChainSearch;
import atws.shared.activity.optionchain.ChainToolbarBinder;
import atws.shared.activity.optionchain.ComboLegsViewHolder;
import atws.shared.activity.optionchain.DataDeliveryResult;
import atws.shared.activity.optionchain.HeartbeatResponse;
import atws.shared.activity.optionchain.OptionChainRowListener;
import atws.shared.connection.Providers;
import atws.shared.dialogs.SuppressibleDialog2;
import atws.shared.localization.AppResources;
import atws.shared.persistent.OptionChainFilter;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.recordupdate.RecordListener;
import atws.shared.ui.QuoteHeaderView;
import atws.shared.ui.SwipeFlipper;
import atws.shared.ui.SyncEventRelativeLayout;
import atws.shared.ui.component.ChevronDrawable;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.component.NewButton;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OptionChainActivity extends BaseActivity<OptionChainController> implements PageConfigHost {

    private static final String COMBO_BUILDER_MODE = "combo_builder_mode";
    private static final String EDIT_MODE = "edit_mode";
    private final View.OnClickListener m_viewQuoteDetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (m_subscription != null) {
                m_subscription.viewQuoteDetails();
            }
        }
    };
    private final View.OnClickListener m_addToWatchlistListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (m_subscription != null) {
                m_subscription.addToWatchlist();
            }
        }
    };
    private final View.OnClickListener m_addToWatchlistLegListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (m_subscription != null) {
                m_subscription.addToWatchlist();
            }
        }
    };
    private final View.OnClickListener m_orderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (m_subscription != null) {
                // Full authentication is started only when the selected account is missing or not
                // pending. If it starts, the click does nothing more.
                if (notPendingAccount()) {
                    if (startFullAuthIfNeeded()) {
                        return;
                    }
                }
                m_subscription.order();
            }
        }
    };
    private final View.OnClickListener m_orderLegListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (m_subscription != null) {
                if (notPendingAccount()) {
                    if (startFullAuthIfNeeded()) {
                        return;
                    }
                }
                m_subscription.requestQuoteDetails();
            }
        }
    };
    private final View.OnClickListener m_editLegListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setEditMode(!m_strategyEditMode, true);
        }
    };
    private List<Integer> m_prevDataField = new ArrayList<>();
    private OptionChainController m_subscription;
    private QuoteHeaderView m_pricePanel;
    private ComboViewController m_logic;
    private OptionChainActivityBridge m_provider;
    private ComboLegsViewHolder m_comboLegsListViewHolder;
    private ComboActionButton m_orderXorComboVH;
    private ChevronView m_expandChevron1;
    private ChevronView m_expandChevron2;
    private StrategyHelpCell m_helpTextViewHolder;
    private View m_quoteDetailsButton;
    private View m_addToWatchlistButton;
    private View m_addLegsToWatchlistButton;
    private Button m_editLegsButton;
    private View m_orderLegsButton;
    private SwitchCompat m_strategyBuilderSwitch;
    private View m_bottomSheet;
    private BottomSheetBehavior<View> m_behavior;
    private View m_strategyBuilderHeader;
    private boolean m_strategyEditMode;
    private View m_mainLayout;
    private TextView m_strategyBuilderLegs;
    private View m_comboOptionsButtonPanel;
    private View m_comboLegsButtonPanel;
    private TextView m_selectedLegsIndicator;
    /**
     * Set when the column chooser returned a changed set of columns
     */
    private boolean m_columnsChanged;
    private LinkTextView m_helperTV;
    private ComboModel.LegSelectionListener m_comboListener;

    @Override
    public OptionChainController getSubscription() {
        return m_subscription;
    }

    HeartbeatResponse pageTracker() {
        return m_subscription == null ? null : m_subscription.getPageTracker();
    }

    public SwipeFlipper swiper() {
        return m_logic.getSwiper();
    }

    public OptionChainAdapter getCurrentAdapter() {
        return m_logic.getCurrentPage();
    }

    public boolean targetActivityIsDefined() {
        return m_logic.isInteractive();
    }

    public RecordListener headerListenable() {
        return m_logic.getViewState();
    }

    public RecordListener pricePanelListenable() {
        return m_pricePanel;
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.optionChainKey;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        try {
            setContentView(R.layout.option_chain);

            getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            m_logic = new ComboViewController(new OptionChainActivityBridge(this), R.id.combo_expiries);
            m_provider = new OptionChainActivityBridge(this);
            Intent intent = getIntent();
            String conidex = intent.getStringExtra("atws.activity.conidExchange");
            String symbol = intent.getStringExtra("atws.activity.symbol");
            String secType = intent.getStringExtra("atws.activity.secType");
            m_logic.setInteractive(intent.getBooleanExtra("atws.selectcontract.target.activity", true));
            ContractRecord contractRecord = Control.getInstance().requestContract(conidex);
            m_mainLayout = findViewById(R.id.main_layout);
            m_bottomSheet = findViewById(R.id.bottom_sheet);
            m_strategyBuilderHeader = m_bottomSheet.findViewById(R.id.strategy_builder_header);

            m_helperTV = (LinkTextView) m_bottomSheet.findViewById(R.id.strategy_builder_helper);
            m_helpTextViewHolder = new StrategyHelpCell(m_helperTV, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onComboBuilder(true);
                }
            });

            m_selectedLegsIndicator = (TextView) m_strategyBuilderHeader.findViewById(R.id.strategy_builder_legs);
            // An existing subscription for this key is reused, so the selection and pages survive
            // a recreation. A new controller is built only when none is found.
            m_subscription = locateSubscription();
            if (m_subscription == null) {
                m_subscription = new OptionChainController(this, symbol, secType, conidex, contractRecord);
            }
            m_logic.setCallback(new ChainToolbarBinder(m_provider, getTwsToolbar(), contractRecord, symbol));
            m_comboListener = new ComboModel.LegSelectionListener() {
                @Override
                public void onLegChanged(SelectedLeg leg) {
                    m_subscription.getPageTracker().markDirty();
                }

                @Override
                public void onLegCountChanged(int newLeg) {
                    // The help text appears only at zero legs and the legs button panel only at
                    // one or more; exactly one of the two is visible at any time.
                    UiUtils.setVisibleOrGone(m_helperTV, newLeg == 0);
                    UiUtils.setVisibleOrGone(m_comboLegsButtonPanel, newLeg != 0);
                    m_selectedLegsIndicator.setText(String.format(AppResources.getString(R.string.LEG_COUNT), newLeg));
                }

                @Override
                public void onSelectionCleared(int countBeforeClear) {
                }
            };
            m_subscription.getComboModel().addListener(m_comboListener);

            m_behavior = BottomSheetBehavior.from(m_bottomSheet);

            // The sheet's header height is known only after layout, so the peek height is set in a
            // posted runnable; setting it earlier would read a height of zero.
            m_strategyBuilderHeader.post(new Runnable() {
                @Override
                public void run() {
                    m_behavior.setPeekHeight(m_strategyBuilderHeader.getHeight());
                }
            });

            m_strategyBuilderHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The direction is captured once, before onComboBuilder can change the sheet,
                    // so the posted runnable acts on what the tap meant and not on the state at
                    // run time.
                    final boolean openRequested = m_behavior.getState() != BottomSheetBehavior.STATE_EXPANDED;
                    if (openRequested) {
                        onComboBuilder(true);
                    }

                    // The expand or collapse runs after onComboBuilder(true), which itself posts
                    // an expand. Re-checking the state here avoids toggling a sheet that has
                    // already moved to the requested state.
                    m_mainLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            if (openRequested == (m_behavior.getState() != BottomSheetBehavior.STATE_EXPANDED)) {
                                m_behavior.setState(openRequested ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
                            }
                        }
                    });
                }
            });

            m_expandChevron1 = (ChevronView) findViewById(R.id.expand_chevron_1);
            m_expandChevron2 = (ChevronView) findViewById(R.id.expand_chevron_2);

            m_behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                        m_expandChevron1.setDirection(ChevronDrawable.ChevronDirection.DOWN);
                        m_expandChevron2.setDirection(ChevronDrawable.ChevronDirection.UP);
                    } else {
                        m_expandChevron1.setDirection(ChevronDrawable.ChevronDirection.UP);
                        m_expandChevron2.setDirection(ChevronDrawable.ChevronDirection.DOWN);
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });

            m_comboOptionsButtonPanel = findViewById(R.id.combo_options_button_panel);
            m_comboLegsButtonPanel = findViewById(R.id.combo_legs_button_panel);

            m_addToWatchlistButton = findViewById(R.id.add_watchlist_button);
            m_addToWatchlistButton.setOnClickListener(m_addToWatchlistListener);
            m_quoteDetailsButton = findViewById(R.id.quote_details_button);
            m_quoteDetailsButton.setOnClickListener(m_viewQuoteDetListener);
            m_orderXorComboVH = new ComboActionButton((NewButton) findViewById(R.id.order_strategy_button));
            m_orderXorComboVH.setSingleClickListener(m_orderListener);
            m_orderXorComboVH.setMultiClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onComboBuilder(true);
                }
            });
            m_addLegsToWatchlistButton = findViewById(R.id.add_watchlist_leg_button);
            m_addLegsToWatchlistButton.setOnClickListener(m_addToWatchlistLegListener);
            m_orderLegsButton = findViewById(R.id.order_leg_button);
            m_orderLegsButton.setOnClickListener(m_orderLegListener);
            m_editLegsButton = (Button) findViewById(R.id.edit_legs_button);
            m_editLegsButton.setOnClickListener(m_editLegListener);
            m_strategyBuilderLegs = (TextView) findViewById(R.id.strategy_builder_legs);
            m_strategyBuilderSwitch = (SwitchCompat) findViewById(R.id.strategy_builder_switch);

            AppBarLayout appbar = (AppBarLayout) findViewById(R.id.appBarLayout);
            View qouatePriceView = appbar.findViewById(R.id.pricePanel);
            m_pricePanel = new QuoteHeaderView(appbar, qouatePriceView, m_subscription);

            // After a restore, the builder state is rebuilt from the bundle rather than through
            // onComboBuilder. The leg view holder must exist before setEditMode so that the edit
            // flag reaches it. Animation is off because the sheet keeps its own restored state.
            if (savedInstanceState != null) {
                boolean isComboBuilder = savedInstanceState.getBoolean(COMBO_BUILDER_MODE, false);
                m_strategyBuilderSwitch.setChecked(isComboBuilder);
                // sync editMode with switcher check
                if (isComboBuilder) {
                    m_comboLegsListViewHolder = new ComboLegsViewHolder(findViewById(R.id.bottom_sheet), m_addLegsToWatchlistButton, m_orderLegsButton, m_subscription);
                    m_strategyBuilderLegs.setVisibility(View.VISIBLE);
                    setEditMode(savedInstanceState.getBoolean(EDIT_MODE, false), false);
                } else {
                    setEditMode(false, false);
                    m_strategyBuilderLegs.setVisibility(View.GONE);
                }

                // The options panel is shown only for a non-empty selection outside builder mode.
                // The quote details button works only for exactly one leg.
                UiUtils.setVisibleOrGone(m_comboOptionsButtonPanel, !m_subscription.getComboModel().isEmpty() && !isComboBuilder);
                List<SelectedLeg> legs = m_subscription.getComboModel().getLegs();
                int size = legs.size();
                m_helpTextViewHolder.onCountChanged(size);
                m_quoteDetailsButton.setEnabled(size == 1);
                m_orderXorComboVH.updateForSelection(legs);

            } else {
                // The scroll state of the price panel is restored only on a fresh start. onPause
                // stores it in the shared Providers instance.
                m_pricePanel.restoreScrollState(Providers.getPersistence().getColumnLayout());
            }

            // The switch consumes every touch, so its checked state never flips by itself. The
            // mode change, and any confirmation, goes through onComboBuilder on ACTION_UP, and
            // onComboBuilder sets the checked state.
            m_strategyBuilderSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // checked state is not changed here, onComboBuilder() decides it
                        onComboBuilder();
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            AppLog.logError("error in OptionChainActivity.onCreateGuarded() " + e, e);
        }
    }

    private boolean notPendingAccount() {
        Account account = Control.getInstance().getSelectedAccount();
        return account == null || !account.isPending();
    }

    private void setEditMode(boolean editMode, boolean animate) {
        m_strategyEditMode = editMode;
        if (m_comboLegsListViewHolder != null) {
            m_comboLegsListViewHolder.setEditMode(m_strategyEditMode);
        }
        m_editLegsButton.setText(m_strategyEditMode ? R.string.OK : R.string.EDIT);
        // The sheet is expanded only when entering edit mode with animation. Leaving edit mode
        // never moves the sheet.
        if (m_strategyEditMode && m_behavior != null && animate) {
            if (m_behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                m_behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    @Override
    protected void onResumeGuarded() {
        try {
            if (swiper() == null) {
                m_logic.setSwiper(new SwipeFlipper(this, R.id.swipe_list, new OptionChainRowListener(m_provider)));
            }
            // The sheet can be expanded on resume without a state callback, so the chevrons are
            // realigned with it here.
            if (m_behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                m_expandChevron1.setDirection(ChevronDrawable.ChevronDirection.DOWN);
                m_expandChevron2.setDirection(ChevronDrawable.ChevronDirection.UP);
            }
            // The column reload is posted to the decor view so it runs after the resume completes.
            // The flag is cleared inside the runnable, so a reload is done once per chooser
            // result.
            if (m_columnsChanged) {
                // reload columns of all pages and re-subscribe
                getWindow().peekDecorView().post(new Runnable() {
                    public void run() {
                        m_columnsChanged = false;
                        for (OptionChainAdapter page : m_logic.getAllPages()) {
                            page.reloadColumns();
                        }
                        subscribe();
                    }
                });
            }

            m_logic.updateSwiperFromTab();
            super.onResumeGuarded();
        } catch (Exception e) {
            AppLog.logError("error in OptionChainActivity.onResumeGuarded() " + e, e);
        }
    }

    /**
     * The resubscribe is deferred to the UI queue, and it does nothing when no page is current.
     */
    public void subscribe() {
        getWindow().peekDecorView().post(new Runnable() {
            public void run() {
                OptionChainAdapter ca = getCurrentAdapter();
                if (ca != null) {
                    ca.resubscribe();
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent eventt) {
        return m_logic.dispatchTouch(eventt);
    }

    @Override
    protected void onDestroyGuarded() {
        if (m_subscription != null && m_comboListener != null) {
            m_subscription.getComboModel().removeListener(m_comboListener);
        }
        m_logic.markDestroyed();
        super.onDestroyGuarded();
    }

    /**
     * Pages are rebuilt from scratch: one inflated three-list view per tracked page, each with its
     * own adapter, and the combo mode is applied after the page is added to the swiper. Tabs are
     * filled only after all pages exist.
     */
    public void onExpiriesLoaded(ExpiryData currencyRecord, ExpiryData dayOfWeekRecord, ExpiryData periodRecord, ExpiryData monthRecord) {
        swiper().clearPages();
        for (final DataDeliveryResult page : pageTracker().getPages()) {

            final View view = getLayoutInflater().inflate(R.layout.option_chain_list, null);
            ListView listViewPut = (ListView) view.findViewById(R.id.left_list);
            ListView listViewMiddle = (ListView) view.findViewById(R.id.middle_list);
            ListView listViewCall = (ListView) view.findViewById(R.id.right_list);

            final OptionChainAdapter oca = new OptionChainAdapter(m_provider, page, listViewPut, listViewMiddle, listViewCall, swiper(), (SyncEventRelativeLayout) view);
            oca.initialize();
            swiper().addPage(view);
            oca.setComboMode(m_subscription.isComboMode());
        }
        m_logic.populateTabs(currencyRecord, dayOfWeekRecord, periodRecord, monthRecord);
    }

    public void onExchangeChoicesLoaded(ExpiryData periodRecord) {
        Spinner dropdownView = (Spinner) findViewById(R.id.directed_exchange_spinner);
        m_logic.setupExchangeSpinner(dropdownView, this, periodRecord);
    }

    /**
     * An exchange change is refused while the swiper animates, and it is logged. Settings are
     * reset only when the controller accepts the change. The method returns whether the change was
     * applied.
     */
    public boolean onExchangeChanged(String which) {
        if (!swiper().isAnimating()) {
            if (m_subscription.changeExchange(which)) {
                onSettingsChanged();
                return true;
            }
        } else {
            AppLog.logAlert("Attempt to change exchange to '" + which + "' while swiper in animation");
        }
        return false;
    }

    /**
     * Clearing the tabs and pages also closes the options panel and forces builder mode off
     * without confirmation.
     */
    public void onSettingsChanged() {
        m_logic.clearTabs();
        swiper().clearPages();
        dismissComboOptionsSelection();
        turnOffComboBuilder();
    }

    public void selectPage(String fragment) {
        m_logic.selectExpiry(fragment);
    }

    protected void requestLegDetails(DataDeliveryResult currentPage, List<String> ids) {
        m_logic.requestLegDetails(currentPage, ids);
    }

    public boolean onLegClick(LegContract leg, Side side, String sid, boolean shift) {
        boolean handled = m_logic.submitOrder(leg, side, sid, shift);
        List<SelectedLeg> legs = m_subscription.getComboModel().getLegs();
        int size = legs.size();
        m_helpTextViewHolder.onCountChanged(size);
        m_quoteDetailsButton.setEnabled(size == 1);
        m_orderXorComboVH.updateForSelection(legs);
        return handled;
    }

    protected void onComboBuilder() {
        if (m_subscription != null) {
            final boolean comboBuilder = !m_subscription.isComboMode();
            onComboBuilder(comboBuilder);
        }
    }

    private void onComboBuilder(final boolean comboBuilder) {

        // This makes the call idempotent. Requesting the mode that is already active does nothing,
        // so a second leg view holder is never created and the confirmation dialog is never shown
        // twice.
        if (comboBuilder == m_subscription.isComboMode()) {
            return;
        }

        if (comboBuilder) {
            m_strategyBuilderSwitch.setChecked(true);
            m_logic.requestRefresh(true);
            m_comboLegsListViewHolder = new ComboLegsViewHolder(findViewById(R.id.bottom_sheet), m_addLegsToWatchlistButton, m_orderLegsButton, m_subscription);
            m_strategyBuilderLegs.setVisibility(View.VISIBLE);
            // Expanding is posted rather than done directly, so that it follows the visibility
            // change of the legs text in the same frame.
            m_mainLayout.post(new Runnable() {
                public void run() {
                    m_behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
        } else {
            // Leaving builder mode with legs selected asks for confirmation first. With an empty
            // selection the mode is turned off at once.
            if (!m_subscription.getComboModel().isEmpty()) {
                SuppressibleDialog2 tapToTradeDialog = new SuppressibleDialog2(this, 117);
                tapToTradeDialog.setTitle(R.string.CONFIRMATION);
                tapToTradeDialog.setMessageId(R.string.STRATEGY_BUILDER_OFF);
                Runnable runnable = new Runnable() {
                    public void run() {
                        turnOffComboBuilder();
                    }
                };
                tapToTradeDialog.setPositiveButton(AppResources.getString(R.string.OK), runnable);
                tapToTradeDialog.setNegativeButton(AppResources.getString(R.string.CANCEL), null);
                // Dismissing the dialog runs the same action as OK, so only the Cancel button
                // keeps builder mode on.
                tapToTradeDialog.setDismissAction(runnable);
                tapToTradeDialog.show();
            } else {
                turnOffComboBuilder();
            }
        }
    }

    private void turnOffComboBuilder() {
        m_strategyBuilderSwitch.setChecked(false);
        m_logic.requestRefresh(false);

        // A collapsed sheet only needs the current page collapsed. Otherwise edit mode is left,
        // and the peek height is re-measured before collapsing, because the header may have
        // changed size.
        if (m_behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            OptionChainAdapter currentAdapter = getCurrentAdapter();
            if (currentAdapter != null) {
                currentAdapter.collapse();
            }
        } else {
            setEditMode(false, true);
            m_behavior.setPeekHeight(m_strategyBuilderHeader.getHeight());
            m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        if (m_comboLegsListViewHolder != null) {
            m_comboLegsListViewHolder.reset();
        }
        m_strategyBuilderLegs.setVisibility(View.GONE);
        m_mainLayout.requestLayout();
    }

    public void onModeChanged(boolean comboMode) {
        m_logic.notifyCallback(comboMode);

        if (!comboMode) {
            m_helpTextViewHolder.onCountChanged(m_subscription.getComboModel().getLegs().size());
        }
    }

    /**
     * Integer.MIN_VALUE means no request code, so the counter extra is left out.
     */
    public static Intent getStartActivityIntent(Context context, String conidex, String symbol, String secType, boolean fromMonitor, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra("atws.activity.conidExchange", conidex);
        intent.putExtra("atws.activity.symbol", symbol);
        intent.putExtra("atws.activity.secType", secType);
        intent.putExtra("atws.selectcontract.target.activity", fromMonitor);
        // The same extra name "atws.selectcontract.target.activity" is read back in
        // onCreateGuarded and defaults to true there.
        if (requestCode != Integer.MIN_VALUE) {
            intent.putExtra("atws.intent.counter", requestCode);
        }
        intent.setClass(context, OptionChainActivity.class);
        return intent;
    }

    public void showComboLegsSelection() {
        onComboBuilder(true);
    }

    public void showComboOptionsSelection() {
        m_comboOptionsButtonPanel.setVisibility(View.VISIBLE);
    }

    public void dismissComboOptionsSelection() {
        m_comboOptionsButtonPanel.setVisibility(View.GONE);
    }

    public void dismissComboLegsSelection() {
        onComboBuilder(false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = m_logic.createDialog(id);
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        m_logic.prepareDialog(id, dialog, args);
    }

    public void onFail() {
        m_logic.requestRefreshFailed();
    }

    /**
     * This can be called from outside the UI thread. It does nothing unless builder mode has
     * created the leg view holder.
     */
    public void refreshStockLegButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_comboLegsListViewHolder == null) {
                    return;
                }

                m_comboLegsListViewHolder.refresh(false);
            }
        });
    }

    @Override
    protected void onPause() {
        QuoteHeaderView.ScrollState scrollState = m_pricePanel.getScrollState();
        Providers.getPersistence().setColumnLayout(scrollState);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        // The switch state, not the controller flag, is saved, so a restore puts the switch back
        // as the user saw it.
        outState.putBoolean(COMBO_BUILDER_MODE, m_strategyBuilderSwitch.isChecked());
        outState.putBoolean(EDIT_MODE, m_strategyEditMode);
        super.onSaveInstanceStateGuarded(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first collapses an expanded builder sheet. Only otherwise is it passed on to
            // the base handling.
            if (m_subscription != null && m_subscription.isComboMode() && m_behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                // minimize combo bar if shown expanded
                m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                result = true;
            }
        }
        if (!result) {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Called on swipe animation end
     */
    public void swipeAnimationEnded() {
        m_logic.onSwipeAnimationEnded();
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // The column change flag is set only when the chosen data fields differ from those
        // recorded when the chooser was opened in configItemsList.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.COLUMN_CHOOSER) {
            List<Integer> newDataFields = new ArrayList<>(BaseLayoutManager.getActiveLayout().collectBaIds());
            if (FieldIds.hasChanged(m_prevDataField, newDataFields)) {
                m_columnsChanged = true;
            }
        } else if (requestCode == 666) {
            if (resultCode == Activity.RESULT_OK) {
                m_subscription.resetState();
                m_subscription.loadSettings();
            }
        }
    }

    @Override
    protected void startSearch() {
        startActivity(OptionChainSearch.createIntent(this));
    }

    @Override
    public List<PageConfigItem<? extends Object>> configItemsList() {
        List<PageConfigItem<? extends Object>> menuItems = new ArrayList<>();
        initChainSettingsMenuItems(menuItems);

        Runnable startColumnOrderActivity = new Runnable() {
            @Override
            public void run() {
                ColumnLayout activeLayout = BaseLayoutManager.getActiveLayout();
                m_prevDataField = activeLayout.collectBaIds();
                WebAppColumnsChooserActivity.startActivityForResult(OptionChainActivity.this, activeLayout);
            }
        };
        menuItems.add(new PageConfigItem<>(AppResources.getString(R.string.MANAGE_COLUMNS), PageConfigItem.ItemType.ACTION, startColumnOrderActivity, null, "Columns"));

        return menuItems;
    }

    /**
     * The settings items exist only when this account check passes and user storage is available.
     * Exchange-scoped values supply the time period, display and trading class. STRIKES and
     * STANDARD_DEVIATION come from all values.
     */
    private void initChainSettingsMenuItems(List<PageConfigItem<? extends Object>> menuItems) {
        if (Control.getInstance().stopAuth().getCompanyName()) {
            PersistentStore userStorages = UserPersistentStorage.getInstance();
            if (userStorages != null) {
                Map<String, String> allValues = userStorages.getChainData();
                Map<String, String> valuesFor = userStorages.getChainForUnderlying(getSubscription().getSymbol());
                // Because of the short-circuit, a DISPLAY item is added only when no TIME_PERIOD
                // item was added.
                boolean chainSettingsExists = addChainSettingsItem("TIME_PERIOD", valuesFor, menuItems)
                        || addChainSettingsItem("DISPLAY", valuesFor, menuItems);

                String strikes = allValues.get("STRIKES");
                if (AppLog.isNotEmpty(strikes)) {
                    OptionChainFilter strikesFilter = OptionChainFilter.findFilter("STRIKES", strikes);
                    chainSettingsExists |= addChainSettingsItem("STRIKES", menuItems, strikesFilter != null ? strikesFilter.getHint() : AppResources.getFormattedString(
                            R.string.STRIKES_CUSTOM, strikes));
                }

                String sdValue = allValues.get("STANDARD_DEVIATION");
                if (AppLog.isNotEmpty(sdValue)) {
                    chainSettingsExists |= addChainSettingsItem("STRIKES", menuItems, AppResources.getFormattedString(R.string.STANDARD_DEVIATION_CUSTOM, sdValue));
                }

                chainSettingsExists |= addChainSettingsItem("TRADING_CLASS", valuesFor, menuItems);

                // When no setting produced an item, a plain settings entry still opens the STRIKES
                // section.
                if (!chainSettingsExists) {
                    // just provide link to open settings without any items
                    addChainSettingsItem("STRIKES", menuItems, AppResources.getString(R.string.SETTINGS));
                }
            }
        }
    }

    /**
     * An item is added only for a non-empty value that maps to a known filter. Its hint is used as
     * the title.
     */
    private boolean addChainSettingsItem(String key, Map<String, String> allValues, List<PageConfigItem<? extends Object>> menuItems) {
        String chainFilterValue = allValues.get(key);
        if (AppLog.isNotEmpty(chainFilterValue)) {
            OptionChainFilter filter = OptionChainFilter.findFilter(key, chainFilterValue);
            if (filter != null) {
                return addChainSettingsItem(key, menuItems, filter.getHint());
            }
        }
        return false;
    }

    private boolean addChainSettingsItem(final String section, List<PageConfigItem<? extends Object>> menuItems, String title) {
        Runnable startChainSettingsActivity = new Runnable() {
            @Override
            public void run() {
                openChainSettings(section);
            }
        };
        menuItems.add(new PageConfigItem<>(title, PageConfigItem.ItemType.ACTION, startChainSettingsActivity, null, "ChainSettings"));
        return true;
    }

    public void openChainSettings(String selectSection) {
        startActivityForResult(getIntentToOpenSettings(selectSection), 666);
    }

    private Intent getIntentToOpenSettings(String selectSection) {
        return new Intent(this, ChainSettingsActivity.class)
                .putExtra("conidex", getSubscription().getSymbol())
                .putExtra("default_section", selectSection);
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_combo_builder;
    }

    @Override
    protected boolean showNavMenu() {
        return true;
    }

    @Override
    protected boolean supportsMaxWidth() {
        return false;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }
}
