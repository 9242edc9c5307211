/*
 * Drives a currency conversion screen where the user picks a from and a to currency, enters an
 * amount on either side and can preview or transmit the resulting order. All selections, amounts,
 * the active pair, the alert and the impact preview live in a ConverterSubscription2; the fragment
 * mirrors that state into views and writes user edits back into it. The subscription notifies the
 * fragment through the exposed listeners, and each listener posts its refresh to the UI thread. A
 * currency passed in the arguments or the saved state is held in m_currencyInit until a pair list
 * arrives that contains it. The subscription must be set before the view is created, because
 * onCreateViewGuarded reads its pair lists straight away.
 */
package atws.activity.converter;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import account.Account;

import app.control.Control;
import app.control.LinksCache;
import app.core.AppLog;
import app.core.NumberFormats;
import app.currency.cache.AvailableCurrenciesManager;
import app.currency.cache.CashBalance;
import app.currency.cache.CurrencyPair;
import app.currency.cache.RateCache;

import af.preview.OrderPreviewRequest;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.closeallpositions.ManualOrderTimeControl;
import atws.shared.activity.orderparam.EditRow;
import atws.shared.activity.orderparam.OrderModeInfo;
import atws.shared.connection.Providers;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.component.FormattedTextView;
import atws.shared.ui.component.OrdersChevronDrawable;
import atws.shared.ui.component.TwsSlider;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.util.UiUtils;

import links.LinkItem;
import links.LinksCallback;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Answers the OrderModeInfo questions by always reporting a new order and by tying manual order
 * time support to whether the selected account is visible.
 */
public class ConverterFragment extends BaseFragment implements OrderModeInfo {

    /**
     * Bundle key for the manual order time text, written in onSaveInstanceGuarded and read back in
     * setupManualOrderTime.
     */
    private static final String BUNDLE_MANUAL_ORDER_TIME = "BUNDLE_MANUAL_ORDER_TIME";

    /**
     * The subscription calls back through the listeners returned by these accessors; each one
     * defers its work to runOnUiThread.
     */
    public ConverterSubscription2.CurrencyPairListener currencyPairListenerForFrom() {
        return m_currencyPairListenerForFrom;
    }

    public ConverterSubscription2.CurrencyPairListener currencyPairListenerForTo() {
        return m_currencyPairListenerForTo;
    }

    public ConverterSubscription2.CurrencyPairDataListener currencyPairDataListener() {
        return m_currencyPairDataListener;
    }

    /**
     * Has to be called before onCreateViewGuarded, which fills both adapters from this
     * subscription; getSubscription also fills the field lazily.
     */
    public void setSubscription(ConverterSubscription2 subscription) {
        m_subscription = subscription;
    }

    /**
     * Refreshes one side after its pair list changes. The item listener is detached first so that
     * setSelection does not reach m_currencySelectorListener and push the selection back into the
     * subscription. The currency shown comes from m_currencyInit while it is pending, and
     * otherwise from the subscription's current selection for that side. Example: with "EUR"
     * pending and present in both lists, the to side leaves it pending and the from side consumes
     * it and selects it.
     */
    private void currencyPairListenerCallbackMethod(Spinner spinner,
                                                    CurrencyAdapter currencyAdapter,
                                                    Collection<CashBalance> pairs1,
                                                    Collection<CashBalance> pairs2,
                                                    View supportButton,
                                                    View amountEditText, boolean from) {
        spinner.setOnItemSelectedListener(null);
        currencyAdapter.setCurrencies(pairs1);
        CashBalance currency =  null;
        if (m_currencyInit != null) {
            currency =  CashBalance.findByName(m_currencyInit, pairs1);
            if (currency != null) {
                // The from side takes the pending currency whenever its own list holds it. The to
                // side takes it only when the opposite list (pairs2) lacks it. Clearing
                // m_currencyInit here makes later calls fall back to the subscription's selection.
                if (from || CashBalance.findByName(m_currencyInit, pairs2) == null) {
                    m_currencyInit = null;
                    if (from)
                        m_subscription.setFromCurrency(currency);
                    else
                        m_subscription.setToCurrency(currency);
                } else {
                    // The to side shows no selection and leaves m_currencyInit set, so a later
                    // from-side refresh can still consume it.
                    currency =  null;
                }
            }
        } else {
            if (from) {
                currency = m_subscription.getSelectedFrom();
            } else {
                currency = m_subscription.getSelectedTo();
            }
        }

        // With no currency the spinner sits at position 0, the same position for which the item
        // listener shows the select button.
        int spinnerPosition = 0;
        if (currency != null)
            spinnerPosition = currencyAdapter.indexOfCurrency(currency);
        spinner.setSelection(spinnerPosition);
        // Storing the shown position in the tag lets m_currencySelectorListener ignore the
        // callback that the spinner fires for this same position once the listener is reattached.
        spinner.setTag(spinnerPosition);

        // The select button is shown only while no currency is chosen. The amount editor stays
        // invisible but keeps its layout space until a currency exists.
        UiUtils.setVisibleOrGone(supportButton, (currency == null));
        UiUtils.setVisibleOrInvisible(amountEditText, (currency != null));
        spinner.setOnItemSelectedListener(m_currencySelectorListener);
        // Every dependent view is re-derived from the subscription, because the list and possibly
        // the selection have changed.
        updateExchangeRate();
        updateBalances();
        updateAmount();
        updateAlert();
        updateSlider();
        updateChart();
        updateManualOrderTime();
    }

    /**
     * Runs the work only while the fragment is attached to an activity, so callbacks that arrive
     * after detachment are dropped. When the caller is already on the UI thread,
     * Activity.runOnUiThread runs the work immediately.
     */
    private void runOnUiThread(Runnable r) {
        Activity activity = getActivity();
        if (activity != null && isAdded()) {
            activity.runOnUiThread(r);
        }
    }

    /**
     * The to side lists the short pairs and checks the pending currency against the long pairs.
     * The from listener below does the same with the two lists swapped.
     */
    private final ConverterSubscription2.CurrencyPairListener m_currencyPairListenerForTo = new ConverterSubscription2.CurrencyPairListener() {
        @Override
        public void onChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currencyPairListenerCallbackMethod(m_toCurrencySpinner, m_toCurrencyAdapter,
                            m_subscription.getShortPairs(), m_subscription.getLongPairs(),
                            m_toSelect, m_toAmountSpinner, false);
                }
            });
        }
    };

    private final ConverterSubscription2.CurrencyPairListener m_currencyPairListenerForFrom = new ConverterSubscription2.CurrencyPairListener() {
        @Override
        public void onChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currencyPairListenerCallbackMethod(m_fromCurrencySpinner, m_fromCurrencyAdapter,
                            m_subscription.getLongPairs(), m_subscription.getShortPairs(),
                            m_fromSelect, m_fromAmountSpinner, true);
                }
            });
        }
    };

    /**
     * Forwards the pair chosen by the subscription to the child chart fragment. A pair that
     * arrives before onAttachFragment has set m_chartFragment is ignored here.
     */
    private ConverterSubscription2.ChartListener m_chartListener = new ConverterSubscription2.ChartListener() {
        @Override
        public void onPairSelected(CurrencyPair pair) {
            if (m_chartFragment != null) {
                m_chartFragment.startChart(pair);
            }
        }
    };

    /**
     * Handles a user pick in either currency spinner. The picked item is written into the
     * subscription, and every view that depends on the pair is then refreshed.
     */
    private final AdapterView.OnItemSelectedListener m_currencySelectorListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // ignore reselection of the already selected position
            Object tag = parent.getTag();
            // The tag holds the last handled or programmatically set position, so this check drops
            // both a real reselection and the echo of setSelection in
            // currencyPairListenerCallbackMethod.
            if (tag instanceof Integer && (Integer) tag == position) {
                return;
            }
            parent.setTag(position);

            // Clears focus and hides the soft keyboard before the views below change.
            resetFocus();
            CashBalance selectedItem;
            if (parent.equals(m_fromCurrencySpinner)) {
                Object ob = m_fromCurrencyAdapter.getItem(position);
                // A null item clears that side's currency in the subscription.
                selectedItem = ob != null ? (CashBalance) ob : null;
                m_subscription.setFromCurrency(selectedItem);
                // Position 0 means nothing is chosen, so the select button comes back.
                UiUtils.setVisibleOrGone(m_fromSelect, (position == 0));
            } else if (parent.equals(m_toCurrencySpinner)) {
                Object ob = m_toCurrencyAdapter.getItem(position);
                selectedItem = ob != null ? (CashBalance) ob : null;
                m_subscription.setToCurrency(selectedItem);
                UiUtils.setVisibleOrGone(m_toSelect, (position == 0));
            }
            // Visibility is read back from the subscription after the set call. A side with no
            // currency hides its amount editor and its balance label.
            UiUtils.setVisibleOrInvisible(m_fromAmountSpinner, m_subscription.getSelectedFrom() != null);
            if (m_subscription.getSelectedFrom() == null) {
                m_fromBalance.setVisibility(View.GONE);
            }
            UiUtils.setVisibleOrInvisible(m_toAmountSpinner, m_subscription.getSelectedTo() != null);
            if (m_subscription.getSelectedTo() == null) {
                m_toBalance.setVisibility(View.GONE);
            }
            // The impact table is refreshed first. updateImpactTable drops a preview that no
            // longer matches the newly chosen pair.
            updateImpactTable();
            updateAmount();
            updateSlider();
            updateExchangeRate();
            updateAlert();
            updateChart();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };


    /**
     * Runs when pair data finishes loading. It refreshes the impact, the amounts, the slider and
     * the rate, and leaves the spinners and the alert untouched.
     */
    private final ConverterSubscription2.CurrencyPairDataListener m_currencyPairDataListener = new ConverterSubscription2.CurrencyPairDataListener() {
        @Override
        public void onLoaded() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateImpactTable();
                    updateAmount();
                    updateSlider();
                    updateExchangeRate();
                }
            });
        }
    };

    /**
     * Keeps the two amount editors in step. The edited side is stored in the subscription. When
     * both currencies and the active pair exist, the other editor shows the converted amount, set
     * with its listener detached so the programmatic change does not come back and overwrite the
     * value just entered. Example: entering 1000 on the from side shows activePair.convert(1000,
     * from) on the to side. The converted value is only displayed; it is not written to the
     * subscription here.
     */
    private final TwsSpinnerEditor.OnSelectionListener m_currencyAmountListener = new TwsSpinnerEditor.OnSelectionListener() {
        @Override
        public void onItemSelected(TwsSpinnerEditor adapterView, int position) {
            CashBalance fromAmount = m_subscription.getSelectedFrom();
            CashBalance toAmout = m_subscription.getSelectedTo();
            CurrencyPair activePair = m_subscription.getActivePair();
            Double selectedAmount = (Double) adapterView.getSelection();

            if (adapterView.equals(m_fromAmountSpinner)) {
                m_subscription.setFromAmount(selectedAmount);
                if (fromAmount != null && toAmout != null && activePair != null) {
                    m_toAmountSpinner.setOnItemSelectedListener(null);
                    // Double.toString gives the same string form that updateAmount passes to
                    // setSelection.
                    m_toAmountSpinner.setSelection(Double.toString(activePair.convert(selectedAmount, fromAmount)));
                    m_toAmountSpinner.setOnItemSelectedListener(this);
                }
            } else if (adapterView.equals(m_toAmountSpinner)) {
                m_subscription.setToAmount(selectedAmount);
                if (fromAmount != null && toAmout != null && activePair != null) {
                    m_fromAmountSpinner.setOnItemSelectedListener(null);
                    m_fromAmountSpinner.setSelection(Double.toString(activePair.convert(selectedAmount, toAmout)));
                    m_fromAmountSpinner.setOnItemSelectedListener(this);
                }
            }

            updateImpactTable();
            updateBalances();
            updateAlert();
            resetFocus();
        }
    };

    /**
     * Label shown in place of a number when the chosen amount equals the whole balance.
     */
    private static final String ENTIRE_BALANCE = AppResources.getString(R.string.ENTIRE_BALANCE);

    /**
     * Format with one %s placeholder for the balance, passed to setWrappedNumber.
     */
    private static final String BALANCE = AppResources.getString(R.string.BALANCE) + ": %s";

    /**
     * Both placeholders are resized by the layout listener in onCreateViewGuarded to the space
     * under the top of the transmit slider.
     */
    private View m_placeHolder;
    private View m_placeHolder2;
    private View m_manualOrderTimeView;
    /**
     * View that takes focus in resetFocus so that no input keeps it. It is assigned in
     * onCreateViewGuarded.
     */
    private View m_hiddenFocusRequester;

    private CurrencyAmountEditor m_fromAmountSpinner;
    /**
     * The from-side adapter is kept so that updateBalance can reset its threshold to the current
     * balance; the to-side adapter lives only inside updateAmount.
     */
    private AmountStepAdapter m_fromAdapter;
    private FormattedTextView m_fromBalance;
    private Spinner m_fromCurrencySpinner;
    private TextView m_exchangeRate;
    private View m_fromSelect;

    private CurrencyAmountEditor m_toAmountSpinner;
    private FormattedTextView m_toBalance;
    private Spinner m_toCurrencySpinner;
    private View m_toSelect;

    private View m_alert;
    private View m_alertMsg2;
    private TextView m_showMoreBtn;


    private CurrencyAdapter m_fromCurrencyAdapter;
    private CurrencyAdapter m_toCurrencyAdapter;

    /**
     * Requested currency that has not yet been applied to a spinner. It is cleared in
     * currencyPairListenerCallbackMethod once a side consumes it.
     */
    private String m_currencyInit;
    private ConverterChartFragment m_chartFragment;
    private TwsSlider m_transmitSlider;

    private FloatingActionButton m_requestImpactButton;
    private OrdersChevronDrawable m_previewDrawable;
    private ImpactTable m_impactTable;

    // used to detect keyboard visibility
    private Integer m_initialHeight;
    /**
     * Set when the root view shrinks while a view has focus. The next full-height layout uses it
     * to refresh the chart size once and then clears it.
     */
    private boolean m_keyboardUp;

    /**
     * Step used by the amount adapters when a currency reports no increment or one that is not
     * positive.
     */
    private static final int DEFAULT_SIZE_INCREMENT = 1000;

    private View m_commissionRatesButton;
    private ConverterSubscription2 m_subscription;
    private List<LinkItem> m_linkData;
    private ManualOrderTimeControl m_manualOrderTimeControl;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    /**
     * When the stopAuth check passes, the label shows the costs text followed by a space and
     * commissionText, and the span colors everything from the space to the end. Example: texts "A"
     * and "B" give "A B" with " B" in the given color. Otherwise the label is hidden. The shadow
     * view is optional and follows the label's visibility.
     */
    public static void setCommissionCostsText(TextView costsText, View shadow, int color, String commissionText) {
        if (Control.getInstance().stopAuth().isRaltaRaTestCipher()) {
            String text = AppResources.getString(R.string.COMMISSION_COSTS);
            SpannableString spannable = new SpannableString(text + " " + commissionText);
            spannable.setSpan(new ForegroundColorSpan(color), text.length(), spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            costsText.setText(spannable);
            costsText.setVisibility(View.VISIBLE);
            if (shadow != null) {
                shadow.setVisibility(View.VISIBLE);
            }
        } else {
            costsText.setVisibility(View.GONE);
            if (shadow != null) {
                shadow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks LinksCache for the commission rates link. When a list arrives for the key, the button
     * is wired and shown on the UI thread. A missing key or a detached fragment leaves the button
     * as the layout declared it. Errors are only logged.
     */
    private void requestCommissionRatesLinkIfNeeded() {
        LinksCache.getInstance().requestLinks("fx_commission_rates_url", new LinksCallback() {
            @Override
            public void onLinks(Map<String, List<LinkItem>> links) {
                // Assigned on the callback's thread; the click handler reads index 0 of this list
                // later.
                m_linkData = links.get("fx_commission_rates_url");
                if (m_linkData == null)
                    return;
                FragmentActivity activity = getActivity();
                if (activity == null)
                    return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_commissionRatesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UiUtils.showMessage(m_linkData.get(0).getUrl());
                            }
                        });
                        m_commissionRatesButton.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onError(String error) {
                AppLog.logAlert("Failed to get fx_commission_rates_url");
            }
        });
    }

    /**
     * Builds the view, finds and wires every control, fills the currency adapters and does the
     * first refresh of the slider, impact table, commission views and manual order time. It reads
     * the subscription's pair lists, so setSubscription or getSubscription must have run before
     * this.
     */
    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.converter, container, false);

        // A fresh creation reads the currency from the fragment arguments. A recreation reads it
        // from the saved state that onSaveInstanceGuarded wrote under the same key.
        String cur = null;
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            cur = args.getString("atws.converter.fx_currency");
        } else {
            cur = savedInstanceState.getString("atws.converter.fx_currency");
        }
        // arrow drawable shown on the Request Order Impact button
        m_previewDrawable = new OrdersChevronDrawable();
        m_commissionRatesButton = rootView.findViewById(R.id.commission_rates_btn);
        m_exchangeRate = (TextView) rootView.findViewById(R.id.currency_rate);

        m_fromAmountSpinner = (CurrencyAmountEditor) rootView.findViewById(R.id.from_amount_spinner);
        m_fromCurrencySpinner = (Spinner) rootView.findViewById(R.id.from_currency_spinner);
        m_fromBalance = (FormattedTextView) rootView.findViewById(R.id.from_balance);
        m_fromSelect = rootView.findViewById(R.id.from_select);

        m_toAmountSpinner = (CurrencyAmountEditor) rootView.findViewById(R.id.to_amount_spinner);
        m_toCurrencySpinner = (Spinner) rootView.findViewById(R.id.to_currency_spinner);
        m_toBalance = (FormattedTextView) rootView.findViewById(R.id.to_balance);
        m_toSelect = rootView.findViewById(R.id.to_select);

        m_impactTable = new ImpactTable(rootView.findViewById(R.id.impact_table), inflater);

        initAccountChooser(rootView, false);

        m_fromCurrencyAdapter = new CurrencyAdapter(getContext());
        m_toCurrencyAdapter = new CurrencyAdapter(getContext());
        m_fromCurrencySpinner.setAdapter(m_fromCurrencyAdapter);
        m_toCurrencySpinner.setAdapter(m_toCurrencyAdapter);

        // The spinners are filled from the current lists at once. The selection and any pending
        // currency are applied later, in currencyPairListenerCallbackMethod.
        m_fromCurrencyAdapter.setCurrencies(m_subscription.getLongPairs());
        m_toCurrencyAdapter.setCurrencies(m_subscription.getShortPairs());

        // A null value leaves an already pending m_currencyInit in place.
        if (cur != null) {
            m_currencyInit = cur;
        }

        // Each select view opens the dropdown of its spinner.
        m_fromSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_fromCurrencySpinner.performClick();
            }
        });

        m_toSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_toCurrencySpinner.performClick();
            }
        });

        m_alert = rootView.findViewById(R.id.converter_alert);
        m_alertMsg2 = rootView.findViewById(R.id.message_part_2);
        m_showMoreBtn = (TextView) rootView.findViewById(R.id.show_more_btn);
        Button dontShowBtn = (Button) rootView.findViewById(R.id.dont_show_again);
        Button dismissBtn = (Button) rootView.findViewById(R.id.dismiss);
        // Toggles the second alert paragraph and stores the expanded state on the alert, which
        // updateAlert reads to restore the text and visibility.
        m_showMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConverterSubscription2.ConverterAlert alert = m_subscription.getAlert();
                if (alert != null) {
                    if (m_alertMsg2.getVisibility() == View.VISIBLE) {
                        m_alertMsg2.setVisibility(View.GONE);
                        m_showMoreBtn.setText(R.string.SHOW_MORE);
                        alert.setVisible(false);
                    } else {
                        m_alertMsg2.setVisibility(View.VISIBLE);
                        m_showMoreBtn.setText(R.string.SHOW_LESS);
                        alert.setVisible(true);
                    }
                }
            }
        });
        // Stores the "converter_alert" key in the user's message map and saves it, then hides the
        // banner. With no store available the banner is only hidden.
        dontShowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PersistentStore store = UserPersistentStorage.getStore();
                if (store != null) {
                    store.getMessagesMap().put("converter_alert", "");
                    store.saveMessages();
                }
                m_alert.setVisibility(View.GONE);
            }
        });

        // Marks only the current alert dismissed. updateAlert keeps the banner hidden while
        // isDismissed is true.
        dismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_subscription.getAlert().setDismissed(true);
                m_alert.setVisibility(View.GONE);
            }
        });

        m_requestImpactButton = (FloatingActionButton) rootView.findViewById(R.id.request_impact);
        // Works as a toggle. While the impact table is visible, a click clears the impact.
        // Otherwise the manual order time is copied into the subscription as the good-till date,
        // or null when there is no time control, and a preview is requested.
        m_requestImpactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_impactTable.isVisible()) {
                    resetFocus();
                    m_subscription.clearImpact();
                } else {
                    m_subscription.setGoodTillDate(m_manualOrderTimeControl == null ? null : m_manualOrderTimeControl.getTimeMillis());
                    requestImpact();
                }
            }
        });
        m_transmitSlider = (TwsSlider) rootView.findViewById(R.id.SliderTransmit);
        // A completed slide submits with confirm false and a tap submits with confirm true;
        // transmitOrder turns the true case into dialog 11 instead of a direct transmit. Nothing
        // happens while logged out, and a pending account gets dialog 91 instead.
        m_transmitSlider.setOnSubmitListener(new TwsSlider.SubmitListener() {
            @Override
            public void onSlideCompleted(View v) {
                submit(false);
            }

            @Override
            public void onTap(View v) {
                submit(true);
            }

            private void submit(boolean confirm) {
                if (!Control.getInstance().isLoggedIn()) {
                    return;
                }
                Account account = Control.getInstance().getSelectedAccount();
                if (account != null && account.isPending()) {
                    showDialog(91);
                } else {
                    transmitOrder(confirm);
                }
            }
        });

        boolean accessibility = ApplicationSettings.instance.isBasicDisplayMode();
        m_transmitSlider.setAccessibilityMode(accessibility);

        View buttons = rootView.findViewById(R.id.order_edit_buttons);

        m_placeHolder = rootView.findViewById(R.id.placeHolder);
        m_placeHolder2 = rootView.findViewById(R.id.placeHolder2);

        // Keeps both placeholders as tall as the buttons view minus the slider's top offset.
        // Example: a height of 400 with the slider at top 250 gives 150. Layout is requested only
        // when the height differs, because each request triggers this listener again.
        buttons.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int availableHeight = bottom - top - m_transmitSlider.getTop();
                ViewGroup.LayoutParams layoutParams = m_placeHolder.getLayoutParams();
                if (layoutParams.height != availableHeight) {
                    layoutParams.height = availableHeight;
                    m_placeHolder.requestLayout();
                }
                if (m_placeHolder2 != null) {
                    layoutParams = m_placeHolder2.getLayoutParams();
                    if (layoutParams.height != availableHeight) {
                        layoutParams.height = availableHeight;
                        m_placeHolder2.requestLayout();
                    }
                }
            }
        });
        // Initial state: the slider is enabled only for an orderable pair, and the impact table
        // matches the subscription.
        updateSlider();
        updateImpactTable();

        // Both amount editors start invisible. currencyPairListenerCallbackMethod and the selector
        // listener show them once a currency is chosen.
        UiUtils.setVisibleOrInvisible(m_fromAmountSpinner, false);
        UiUtils.setVisibleOrInvisible(m_toAmountSpinner, false);

        // Detects the soft keyboard from the root height. m_initialHeight tracks the largest
        // height seen, and the keyboard counts as hidden while that height is at most 1.15 times
        // the current one. Example: a largest height of 1000 and a current height of 900 give
        // 1035, so the keyboard is hidden; a current height of 800 gives 920, so it is up. While
        // the keyboard is up, the slider and the impact button are gone. When it hides, they are
        // shown again in a posted runnable.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (m_initialHeight == null || m_initialHeight < rootView.getHeight()) {
                            m_initialHeight = rootView.getHeight();
                        }
                        // the keyboard is considered hidden while the height is not much smaller than the initial one
                        boolean visible = (m_initialHeight.intValue() <= rootView.getHeight() * 1.15);
                        if (visible) {
                            final boolean newVisible = visible;
                            // Captured before m_keyboardUp is cleared below, because the posted
                            // runnable runs after this method returns.
                            final boolean keyboardWasUp = m_keyboardUp;
                            m_transmitSlider.post(new Runnable() {
                                @Override
                                public void run() {
                                    UiUtils.setVisibleOrGone(m_transmitSlider, newVisible);
                                    UiUtils.setVisibleOrGone(m_requestImpactButton, newVisible);
                                    if (m_chartFragment != null && keyboardWasUp) {
                                        // The nested post runs the chart resize in a later
                                        // message, after the visibility change above.
                                        m_transmitSlider.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (m_chartFragment != null) {
                                                    m_chartFragment.updateChartSize();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            m_keyboardUp = false;
                        } else {
                            UiUtils.setVisibleOrGone(m_transmitSlider, visible);
                            UiUtils.setVisibleOrGone(m_requestImpactButton, visible);

                            Activity activity = getActivity();
                            // The keyboard is flagged as up only when some view in the activity
                            // has focus, so a shrink with no focused view does not lead to a chart
                            // refresh later.
                            if (activity != null && activity.getCurrentFocus() != null && !m_keyboardUp) {
                                m_keyboardUp = true;
                            }
                        }
                    }
                }
        );
        // Assigned here so that the resetFocus call at the end of this method has a target.
        m_hiddenFocusRequester = rootView.findViewById(R.id.top);
        setCommissionCostsText((TextView) rootView.findViewById(R.id.commission_costs),
                rootView.findViewById(R.id.commission_costs_shadow),
                UiUtils.getThemeColorForView(rootView, R.attr.colorAccent),
                AppResources.getString(R.string.PREVIEW_TO_ESTIMATE));
        requestCommissionRatesLinkIfNeeded();

        // Needs the saved bundle to restore the time. resetFocus runs last so that nothing starts
        // focused and the keyboard stays hidden.
        setupManualOrderTime(rootView, savedInstanceState);
        resetFocus();
        return rootView;
    }

    /**
     * Restores the saved time text when it is not empty; otherwise the control is initialised from
     * the selected account. Value changes go to a no-op listener, and the time is read through
     * getTimeMillis only when a preview or a transmit happens.
     */
    private void setupManualOrderTime(View rootView, Bundle savedInstanceState) {
        m_manualOrderTimeView = rootView.findViewById(R.id.cap_order_time);
        TextView rowLabelTv = (TextView) m_manualOrderTimeView.findViewById(R.id.cap_row_label);
        rowLabelTv.setText(R.string.MANUAL_ORDER_TIME);
        m_manualOrderTimeControl = new ManualOrderTimeControl(this, getActivity(), m_manualOrderTimeView, EditRow.ValueListener.NO_OP);
        String savedTime = (savedInstanceState == null) ? null : savedInstanceState.getString(BUNDLE_MANUAL_ORDER_TIME);
        if (AppLog.isNotEmpty(savedTime)) {
            m_manualOrderTimeControl.setDateTime(savedTime);
        } else {
            m_manualOrderTimeControl.onAccountChanged(Control.getInstance().getSelectedAccount());
        }
    }

    /**
     * Enables the good-till field in the subscription and shows the time row only when
     * isManualOrderTimeSupported holds for the selected account.
     */
    private void updateManualOrderTime() {
        boolean isSupported = isManualOrderTimeSupported();
        m_subscription.setGoodTillEnabled(isSupported);
        UiUtils.setVisibleOrGone(m_manualOrderTimeView, isSupported);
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
     * Each field may still be null if no view was ever created, so each one is checked before its
     * listeners are removed or it is cancelled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (m_fromCurrencyAdapter != null) {
            m_fromCurrencyAdapter.unregisterListener();
        }
        if (m_toCurrencyAdapter != null) {
            m_toCurrencyAdapter.unregisterListener();
        }
        if (m_manualOrderTimeControl != null) {
            m_manualOrderTimeControl.onCancel();
        }
    }

    /**
     * Runs on the UI thread. On a read-only connection it shows dialog 94 and moves the slider
     * back. Otherwise, when Providers.startFullAuth() returns false, confirm shows dialog 11, and
     * without confirm the good-till time is copied and the order is transmitted. When
     * startFullAuth returns true, nothing further happens here.
     */
    public void transmitOrder(final boolean confirm) {
        resetFocus();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Providers.connection().isReadOnly()) {
                    showDialog(94);
                    resetSlider();
                } else if (!Providers.startFullAuth()) {
                    if (confirm) {
                        showDialog(11);
                    } else {
                        m_subscription.setGoodTillDate(m_manualOrderTimeControl == null ? null : m_manualOrderTimeControl.getTimeMillis());
                        m_subscription.transmitOrder();
                    }
                }
            }
        });
    }

    /**
     * Asks the subscription for an order preview on the UI thread. The result comes back through
     * showImpactData.
     */
    public void requestImpact() {
        resetFocus();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_subscription.requestOrderImpact();
            }
        });
    }

    /**
     * Returns the cached subscription when there is one. Otherwise it reuses the subscription
     * registered under converterKey, or creates one under that key. resetPositions runs only on
     * this first lookup, not on later cached returns.
     */
    @Override
    public ConverterSubscription2 getSubscription() {
        if (m_subscription != null)
            return m_subscription;

        m_subscription = (ConverterSubscription2) locateSubscription(SubscriptionManager.converterKey);
        if (m_subscription == null) {
            m_subscription = new ConverterSubscription2(SubscriptionManager.converterKey);
        }
        m_subscription.resetPositions();
        return m_subscription;
    }

    /**
     * Rebuilds both amount adapters, each stepping by its currency's increment or by 1000 when
     * that increment is null or not positive, and sets the shown amounts. Each side shows its
     * stored amount, or, if that is absent, the other side's stored amount converted through the
     * active pair, or nothing. Listeners are detached during setSelection so the change is not
     * handled as user input. Only the from adapter receives the balance argument.
     */
    private void updateAmount() {
        if (getContext() == null) {
            return;
        }
        CashBalance fromCurrency = m_subscription.getSelectedFrom();
        CashBalance toCurrency = m_subscription.getSelectedTo();
        Double fromAmount = m_subscription.getFromAmount();
        Double toAmount = m_subscription.getToAmount();
        CurrencyPair activePair = m_subscription.getActivePair();

        if (toCurrency != null) {
            Integer sizeIncrement = toCurrency.getCurrencyName().getIncrement();
            AmountStepAdapter fromAdapter = new AmountStepAdapter(getContext(), (sizeIncrement != null && sizeIncrement.intValue() > 0) ? sizeIncrement.intValue() : DEFAULT_SIZE_INCREMENT, null, null);
            m_toAmountSpinner.setAdapter(fromAdapter);

            m_toAmountSpinner.setOnItemSelectedListener(null);
            Double amount = toAmount != null ? toAmount : (fromCurrency != null && activePair != null && fromAmount != null) ?
                    activePair.convert(fromAmount, fromCurrency) : null;
            m_toAmountSpinner.setSelection(amount != null ? amount.toString() : null);
            m_toAmountSpinner.setOnItemSelectedListener(m_currencyAmountListener);
        }
        if (fromCurrency != null) {
            Integer sizeIncrement = fromCurrency.getCurrencyName().getIncrement();
            double balance = fromCurrency.getBalance();
            m_fromAdapter = new AmountStepAdapter(getContext(), (sizeIncrement != null && sizeIncrement.intValue() > 0) ? sizeIncrement.intValue() : DEFAULT_SIZE_INCREMENT, null, balance);
            m_fromAmountSpinner.setAdapter(m_fromAdapter);

            m_fromAmountSpinner.setOnItemSelectedListener(null);
            Double amount = fromAmount != null ? fromAmount : toCurrency != null && activePair != null && toAmount != null ?
                    activePair.convert(toAmount, toCurrency) : null;
            m_fromAmountSpinner.setSelection(amount != null ? amount.toString() : null);
            m_fromAmountSpinner.setOnItemSelectedListener(m_currencyAmountListener);
        }
        // Balances are refreshed last because updateBalance compares the new selections with the
        // balance.
        updateBalances();
    }

    /**
     * Skips the work once the fragment is destroyed, then updates the label and editor on each
     * side from the subscription's selection.
     */
    private void updateBalances() {
        if (isDestroyed()) {
            return;
        }
        updateBalance(m_fromAmountSpinner, m_fromBalance, m_subscription.getSelectedFrom(), true);
        updateBalance(m_toAmountSpinner, m_toBalance, m_subscription.getSelectedTo(), false);
    }

    /**
     * Passes the currency to the editor, then shows ENTIRE_BALANCE when the chosen amount matches
     * the whole balance and the formatted balance otherwise. On the from side it also sets the
     * adapter's threshold to the balance. The label is hidden when there is no currency or the
     * currency has no balance.
     */
    private void updateBalance(CurrencyAmountEditor selector, FormattedTextView fromSelfBalanceView, CashBalance currency, boolean fromSide) {
        selector.setBalanceFromCurrency(currency);
        boolean selectedPositionNeedsCurrencyBalance = currency != null && currency.hasBalance() ? true : false;
        if (selectedPositionNeedsCurrencyBalance) {
            boolean entireBalance = isEntireBalance(currency, (Double) selector.getSelection(), fromSide);
            if (entireBalance) {
                fromSelfBalanceView.setText(ENTIRE_BALANCE);
            } else {
                fromSelfBalanceView.setWrappedNumber(currency.getBalance(), BALANCE);
            }
            if (fromSide) {
                if (m_fromAdapter != null)
                    m_fromAdapter.setThreshold(currency.getBalance());
            }
            fromSelfBalanceView.setVisibility(View.VISIBLE);
        } else {
            fromSelfBalanceView.setVisibility(View.GONE);
        }
    }

    /**
     * A null amount never matches. On the to side the amount is negated before the comparison.
     * Example: a to balance of -500 and a chosen amount of 500 compare -500 with -500, which gives
     * true.
     */
    private boolean isEntireBalance(CashBalance currency, Double amount, boolean fromSide) {
        if (amount == null) {
            return false;
        }
        if (!fromSide) {
            amount *= -1.0d;
        }
        return currency.getBalance() == amount;
    }

    /**
     * With both currencies and an active pair, the text reads "1 FROM = rate TO", using the rate
     * that RateCache gives for the pair from the from currency, formatted by preciseFormat.
     * Without them it shows the base currency when one is known, and an empty text otherwise.
     */
    private void updateExchangeRate() {
        if (isDestroyed()) {
            return;
        }
        CashBalance fromCurrency = m_subscription.getSelectedFrom();
        CashBalance toCurrency = m_subscription.getSelectedTo();
        CurrencyPair activePair = m_subscription.getActivePair();
        if (fromCurrency != null && toCurrency != null && activePair != null) {
            double price = RateCache.INSTANCE.convertRate(activePair, fromCurrency);

            StringBuilder exchange = new StringBuilder();

            exchange.append("1 ").append(fromCurrency.getName());
            exchange.append(" = ").append(NumberFormats.preciseFormat.format(price)).append(" ").append(toCurrency.getName());
            m_exchangeRate.setText(exchange.toString());
        } else if (AvailableCurrenciesManager.INSTANCE.hasBaseCurrency()) {
            String baseCurrency = AppResources.getString(R.string.BASE_CURRENCY) + " " + AvailableCurrenciesManager.INSTANCE.getBaseCurrency();
            m_exchangeRate.setText(baseCurrency);
        } else {
            m_exchangeRate.setText("");
        }
    }

    /**
     * The chart subscription follows isOrderable: it subscribes for the selected pair, and
     * otherwise unsubscribes.
     */
    private void updateChart() {
        if (isDestroyed()) {
            return;
        }
        if (m_subscription.isOrderable()) {
            m_subscription.subscribeChart(m_subscription.getSelectedFrom(), m_subscription.getSelectedTo());
        } else {
            m_subscription.unsubscribeChart();
        }
    }

    /**
     * The transmit slider is enabled only while the subscription reports an orderable pair.
     */
    private void updateSlider() {
        if (isDestroyed()) {
            return;
        }
        m_transmitSlider.setEnabled(m_subscription.isOrderable());
    }

    /**
     * Has the subscription recompute its alert. The banner shows unless the alert is dismissed,
     * and the second paragraph and the button text follow the alert's expanded flag. When there is
     * no alert, the banner is hidden.
     */
    private void updateAlert() {
        if (isDestroyed()) {
            return;
        }
        ConverterSubscription2.ConverterAlert alert = m_subscription.updateAlert();
        if (alert != null) {
            UiUtils.setVisibleOrGone(m_alert, (!alert.isDismissed()));
            UiUtils.setVisibleOrGone(m_alertMsg2, alert.isVisible());
            m_showMoreBtn.setText(alert.isVisible() ? R.string.SHOW_LESS : R.string.SHOW_MORE);
        } else {
            m_alert.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the slider thumb back to its start position on the UI thread.
     */
    public void resetSlider() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_transmitSlider.moveThumbToStart();
            }
        });
    }

    /**
     * Clears the impact and the alert in the subscription and calls propagateSubscribed(true) on
     * it.
     */
    public void reset() {
        m_subscription.clearImpact();
        m_subscription.propagateSubscribed(true);
        m_subscription.clearAlert();
    }


    /*
     * Account Chooser related.
     */

    public void accountChanged(Account newAccount) {
        // The change is forwarded only once setupManualOrderTime has created the control; before
        // that it is ignored here.
        if (m_manualOrderTimeControl != null) {
            m_manualOrderTimeControl.onAccountUpdated(newAccount);
        }
    }

    /**
     * Needs the view to exist, because m_hiddenFocusRequester is assigned in onCreateViewGuarded.
     */
    public void resetFocus() {
        m_hiddenFocusRequester.requestFocus();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            UiUtils.hideSoftKeyboard(activity);
        }
    }

    /**
     * Fills the impact table on the UI thread and then turns the chevron to match the table's
     * visibility.
     */
    public void showImpactData(final OrderPreviewRequest.Response impactData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_impactTable.update(impactData);
                setImpactRequestButtonUI();
            }
        });
    }

    /**
     * Empties the impact table on the UI thread and then resets the chevron.
     */
    public void clearImpactData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_impactTable.clear();
                setImpactRequestButtonUI();
            }
        });
    }

    /**
     * A stored impact that no longer matches the current selection is cleared both in the
     * subscription and in the table; a matching one is shown again.
     */
    private void updateImpactTable() {
        if (!m_subscription.hasMatchingImpact()) {
            m_subscription.clearImpact();
            m_impactTable.clear();
        } else {
            m_impactTable.update(m_subscription.getImpact());
        }
        setImpactRequestButtonUI();
    }

    /**
     * The chevron points down while the impact table is visible. The drawable is set again and the
     * button invalidated so the new direction is drawn.
     */
    private void setImpactRequestButtonUI() {
        m_previewDrawable.setPointDown(m_impactTable.isVisible());
        m_requestImpactButton.setImageDrawable(m_previewDrawable);
        m_requestImpactButton.invalidate();
    }

    /**
     * The currency is saved only while it is still pending, so a recreation does not apply an
     * already consumed currency again. The time control's text is saved for setupManualOrderTime
     * to restore.
     */
    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        if (m_currencyInit != null) {
            outState.putString("atws.converter.fx_currency", m_currencyInit);
        }
        if (m_manualOrderTimeControl != null) {
            outState.putString(BUNDLE_MANUAL_ORDER_TIME, m_manualOrderTimeControl.getMessage());
        }
    }

    /**
     * When a chart child attaches, the two share one settings object. If the subscription has no
     * settings yet, the chart's subscription becomes them; otherwise the chart receives the
     * existing ones. getSubscription here can create the subscription before the view exists.
     */
    @Override
    public void onAttachFragment(Fragment childFragment) {
        AppLog.warn("ConverterFragment.onAttachFragment() childFragment=" + childFragment);
        ConverterSubscription2 subscription = getSubscription();
        if (childFragment instanceof ConverterChartFragment) {
            m_chartFragment = (ConverterChartFragment) childFragment;
            ConverterSubscription settings = subscription.getConverterSettings();
            if (settings == null) {
                subscription.setConverterSettings(m_chartFragment.getSubscription());
            } else {
                m_chartFragment.setSubscription(settings);
            }
        }
    }

    public ConverterSubscription2.ChartListener chartListener() {
        return m_chartListener;
    }

    @Override
    public boolean isNewOrder() {
        return true;
    }

    /**
     * Supported only when Account.isVisibleAccount holds for the currently selected account.
     */
    @Override
    public boolean isManualOrderTimeSupported() {
        return Account.isVisibleAccount(Control.getInstance().getSelectedAccount());
    }
}
