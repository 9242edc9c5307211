/*
 * Lists the cash balances held by CloseCurrenciesController in a selectable RecyclerView, copies
 * each selection change into the controller, and enables Continue only while something is
 * selected. Two ManualOrderTimeControl rows take an order time and a cancel time, restored from
 * saved state or defaulted from the selected account. Continue opens the close-currency bottom
 * sheet with the selected names, the order origin and both times. The controller reports back
 * through m_callback (handed out by dataCallback): a load refreshes the list and selection, and
 * loading changes update m_dataArrived and the empty-state text. m_subscription must be set by
 * getSubscription or setSubscription, as the activity does on attach, before the view is created.
 */
package atws.activity.converter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.core.AppLog;

import account.Account;

import app.control.Control;

import app.currency.cache.CashBalance;

import atws.activity.base.BaseFragment;
import atws.activity.fxconversion.CloseCurrencyBottomSheetFragment;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.closeallpositions.ManualOrderTimeControl;
import atws.shared.activity.orderparam.EditRow;
import atws.shared.activity.orderparam.OrderModeInfo;
import atws.shared.localization.AppResources;
import atws.shared.ui.SelectableAdapter;
import atws.shared.util.UiUtils;

import java.util.List;

public class CloseCurrenciesFragment extends BaseFragment implements OrderModeInfo {

    private RecyclerView m_recyclerView;
    private CloseCurrenciesAdapter m_adapter;
    private CloseCurrenciesController m_subscription;
    private Button m_continueButton;

    private TextView m_emptyView;
    private View m_manualOrderTimeView;
    private View m_manualOrderCancelTimeView;
    private View m_bottomPanelShadow;
    private ManualOrderTimeControl m_orderTimeControl;
    private ManualOrderTimeControl m_orderCancelTimeControl;

    /**
     * Three states: null means no loading report yet, false means loading, true means data has
     * arrived; it picks the empty-list text and survives recreation through the saved bundle.
     */
    private Boolean m_dataArrived = null;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.close_currencies, container, false);

        // Restored only when the key was saved, so a missing key keeps the null state and a blank
        // empty text.
        if (savedInstanceState != null && savedInstanceState.containsKey("atws.close.currencies.data.arrived")) {
            m_dataArrived = savedInstanceState.getBoolean("atws.close.currencies.data.arrived");
        }

        initAccountChooser(view, false);

        m_recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        m_continueButton = (Button) view.findViewById(R.id.converter_btn);

        m_bottomPanelShadow = view.findViewById(R.id.bottom_panel_shadow);

        TextView commissionText = (TextView) view.findViewById(R.id.commission_costs);
        ConverterFragment.setCommissionCostsText(commissionText, m_bottomPanelShadow, UiUtils.getThemeColorForView(view, R.attr.colorAccent), AppResources.getString(R.string.CREATE_ORDERS_TO_ESTIMATE));

        setupManualOrderTimeRow(view, savedInstanceState);
        setupManualOrderCancelTimeRow(view, savedInstanceState);

        m_emptyView = (TextView) view.findViewById(R.id.empty_text);
        m_adapter = new CloseCurrenciesAdapter(activity());
        m_recyclerView.setAdapter(m_adapter);

        m_continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCloseCurrencyBottomSheet();
            }
        });

        // Fills the list from whatever the controller already holds, so a reused controller shows
        // its data at once, before any load callback.
        m_adapter.setCurrencies(m_subscription.getAvailableCurrencies());
        activity().refreshSelectAllBtnVisibility(!m_subscription.hasNothingToClose());

        refreshViewsVisibility();

        m_adapter.setSelectionListener(new SelectableAdapter.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(SelectableAdapter adapter, int[] addedItem, int[] removedItem) {
                CloseCurrenciesActivity activity = activity();
                // Selection events can arrive after detach; they are dropped then so nothing
                // touches a missing activity.
                if (!isAdded() || activity == null) {
                    return;
                }

                // The returned list is treated as the current selection: it drives the Continue
                // button, the controller's close list and the select-all label.
                List<CashBalance> currencies = m_adapter.clearSelectionMaps();
                m_continueButton.setEnabled(currencies != null && !currencies.isEmpty());
                m_subscription.setCloseCurrencies(currencies);
                activity.refreshSelectAllBtn(m_adapter.allSelected());
            }
        });
        // Restores the controller's earlier selection into the adapter, then recomputes the
        // Continue state from it.
        m_adapter.setSelectedItems(m_subscription.getCloseCurrencies());
        List<CashBalance> currencies = m_adapter.clearSelectionMaps();
        m_continueButton.setEnabled(currencies != null && !currencies.isEmpty());

        return view;
    }

    /**
     * A saved non-empty time string wins; otherwise the row starts from the selected account
     * through onAccountChanged.
     */
    private void setupManualOrderTimeRow(View view, Bundle savedInstanceState) {
        m_manualOrderTimeView = view.findViewById(R.id.cap_order_time);
        ((TextView) m_manualOrderTimeView.findViewById(R.id.cap_row_label)).setText(R.string.MANUAL_ORDER_TIME);

        String orderTime = null;
        if (savedInstanceState != null) {
            orderTime = savedInstanceState.getString("atws.close.currencies.order.time.extra");
        }

        m_orderTimeControl = new ManualOrderTimeControl(this, activity(), m_manualOrderTimeView, EditRow.ValueListener.NO_OP);

        if (AppLog.isNotEmpty(orderTime)) {
            m_orderTimeControl.setDateTime(orderTime);
        } else {
            Account account = Control.getInstance().getSelectedAccount();
            m_orderTimeControl.onAccountChanged(account);
        }
    }

    private void setupManualOrderCancelTimeRow(View view, Bundle savedInstanceState) {
        m_manualOrderCancelTimeView = view.findViewById(R.id.cap_order_cancel_time);
        ((TextView) m_manualOrderCancelTimeView.findViewById(R.id.cap_row_label)).setText(R.string.MANUAL_CANCEL_TIME);

        // The info icon is forced visible on the cancel-time row and opens the cancel-time hint
        // dialog.
        View infoView = m_manualOrderCancelTimeView.findViewById(R.id.cap_item_info);
        infoView.setVisibility(View.VISIBLE);
        infoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.createMessageDialog(activity(), R.string.CAP_ORDER_CANCEL_TIME_HINT, null).show();
            }
        });

        String cancelTime = null;
        if (savedInstanceState != null) {
            cancelTime = savedInstanceState.getString("atws.close.currencies.order.cancel.time.extra");
        }

        m_orderCancelTimeControl = new ManualOrderTimeControl(this, activity(), m_manualOrderCancelTimeView, EditRow.ValueListener.NO_OP);

        if (AppLog.isNotEmpty(cancelTime)) {
            m_orderCancelTimeControl.setDateTime(cancelTime);
        } else {
            Account account = Control.getInstance().getSelectedAccount();
            m_orderCancelTimeControl.onAccountChanged(account);
        }
    }

    @Override
    public boolean isManualOrderTimeSupported() {
        // Drives the visibility of both time rows in refreshViewsVisibility.
        return Account.isVisibleAccount(Control.getInstance().getSelectedAccount());
    }

    @Override
    public boolean isNewOrder() {
        return true;
    }

    private CloseCurrenciesActivity activity() {
        return (CloseCurrenciesActivity) getActivity();
    }

    @Override
    protected String privacyModeWarningText() {
        return AppResources.getString(R.string.PRIVACY_MODE_WARNING_ORDER_OR_ALERT);
    }

    @Override
    protected int privacyModeWarningDialogId() {
        return 151;
    }

    /**
     * Cached field first, then the controller registered under closeCurrenciesKey, then a new one
     * under the same key, so recreation reuses the registered controller when it can.
     */
    @Override
    public CloseCurrenciesController getSubscription() {
        if (m_subscription == null) {
            m_subscription = (CloseCurrenciesController) locateSubscription(SubscriptionManager.closeCurrenciesKey);
        }
        if (m_subscription == null) {
            m_subscription = new CloseCurrenciesController(SubscriptionManager.closeCurrenciesKey);
        }
        return m_subscription;
    }

    /**
     * Returns the adapter's deselectAll result, which the activity uses as the all-selected flag
     * for its button label.
     */
    public boolean selectAll() {
        return m_adapter.deselectAll();
    }

    private void openCloseCurrencyBottomSheet() {
        // Each name is followed by a comma, including the last, so selecting EUR and GBP sends
        // "EUR,GBP,"; an empty selection sends an empty string.
        StringBuilder sb = new StringBuilder();
        for (CashBalance currency : m_subscription.getCloseCurrencies()) {
            sb.append(currency.getName());
            sb.append(",");
        }
        CloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity(), getChildFragmentManager(), sb.toString(),
                getArguments().getString("atws.act.contractdetails.orderOrigin"), m_orderTimeControl.getTimeMillis(), m_orderCancelTimeControl.getTimeMillis());
    }

    public CloseCurrenciesController.CloseCurrenciesCallback dataCallback() {
        return m_callback;
    }

    public void refreshViewsVisibility() {
        // Callbacks may arrive before the view exists or after its fields are gone; nothing is
        // changed until all four views are set.
        if (m_emptyView == null || m_recyclerView == null || m_manualOrderTimeView == null || m_manualOrderCancelTimeView == null) {
            return;
        }

        // An empty list, or one holding only the base currency or zero balances, shows the empty
        // text and hides the list and both time rows.
        if (!hasNonBaseCurrencies(m_subscription.getAvailableCurrencies())) {
            m_emptyView.setVisibility(View.VISIBLE);
            m_recyclerView.setVisibility(View.GONE);
            // The text follows m_dataArrived: null gives an empty string, true gives
            // NO_NON_BASE_CURRENCIES, false gives LOADING.
            m_emptyView.setText(m_dataArrived == null ? "" : AppResources.getString(m_dataArrived ? R.string.NO_NON_BASE_CURRENCIES : R.string.LOADING));
            m_manualOrderTimeView.setVisibility(View.GONE);
            m_manualOrderCancelTimeView.setVisibility(View.GONE);
        } else {
            m_emptyView.setVisibility(View.GONE);
            m_recyclerView.setVisibility(View.VISIBLE);
            UiUtils.setVisibleOrGone(m_manualOrderTimeView, isManualOrderTimeSupported());
            UiUtils.setVisibleOrGone(m_manualOrderCancelTimeView, isManualOrderTimeSupported());
            // The shadow is only ever made visible here; this branch never hides it.
            if (isManualOrderTimeSupported()) {
                m_bottomPanelShadow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True as soon as one entry has a balance and is not flagged as base; for example, balances in
     * USD (base) and EUR give true, while USD alone gives false.
     */
    private boolean hasNonBaseCurrencies(List<CashBalance> currencies) {
        for (CashBalance currency : currencies) {
            if (currency.hasBalance() && !currency.isBaseFlag()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        // Both time strings are saved only when both controls exist, so a partial state is never
        // written.
        if (m_orderTimeControl != null && m_orderCancelTimeControl != null) {
            outState.putString("atws.close.currencies.order.time.extra", m_orderTimeControl.getMessage());
            outState.putString("atws.close.currencies.order.cancel.time.extra", m_orderCancelTimeControl.getMessage());
        }

        // Null is not written, which keeps the unset state on restore.
        if (m_dataArrived != null) {
            outState.putBoolean("atws.close.currencies.data.arrived", m_dataArrived);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the adapter listener and cancels both time controls, each only if it was
        // created.
        if (m_adapter != null) {
            m_adapter.unregisterListener();
        }
        if (m_orderTimeControl != null) {
            m_orderTimeControl.onCancel();
        }
        if (m_orderCancelTimeControl != null) {
            m_orderCancelTimeControl.onCancel();
        }
    }

    /**
     * Controller callback; list and visibility updates are posted with runOnUiThread and skipped
     * when no activity is attached.
     */
    private CloseCurrenciesController.CloseCurrenciesCallback m_callback = new CloseCurrenciesController.CloseCurrenciesCallback() {
        @Override
        public void onCurrenciesLoaded() {
            final CloseCurrenciesActivity activity = activity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Repeats the setup from view creation so a fresh load also reapplies the
                        // controller's saved selection and the button states.
                        m_adapter.setCurrencies(m_subscription.getAvailableCurrencies());
                        activity.refreshSelectAllBtnVisibility(!m_subscription.hasNothingToClose());
                        m_adapter.setSelectedItems(m_subscription.getCloseCurrencies());
                        List<CashBalance> currencies = m_adapter.clearSelectionMaps();
                        m_continueButton.setEnabled(currencies != null && !currencies.isEmpty());
                        activity.refreshSelectAllBtn(m_adapter.allSelected());
                    }
                });
            }
        }

        @Override
        public void onAccountUpdated(Account account) {
            // Ignored until both time controls exist; unlike the other callbacks, this one runs on
            // the caller's thread.
            if (m_orderTimeControl == null || m_orderCancelTimeControl == null) {
                return;
            }

            m_orderTimeControl.onAccountUpdated(account);
            m_orderCancelTimeControl.onAccountUpdated(account);
        }

        @Override
        public void setLoading(final boolean loading) {
            CloseCurrenciesActivity activity = activity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // loading false makes m_dataArrived true, so an empty result shows
                        // NO_NON_BASE_CURRENCIES instead of LOADING.
                        m_dataArrived = !loading;
                        refreshViewsVisibility();
                    }
                });
            }
        }
    };

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);

        // Only the close-currency bottom sheet is attached as a delegate to this fragment's
        // controller.
        if (childFragment instanceof CloseCurrencyBottomSheetFragment) {
            BaseSubscription subscription = getSubscription();
            if (subscription == null) {
                subscription = locateSubscription();
            }

            if (subscription != null) {
                ((CloseCurrencyBottomSheetFragment) childFragment).attachAsDelegateToParent(subscription);
            }
        }
    }

    /**
     * Used by the activity on re-attach to hand over the controller it already holds, replacing
     * any this fragment created.
     */
    public void setSubscription(final CloseCurrenciesController fragmentSubscription) {
        m_subscription = fragmentSubscription;
    }
}
