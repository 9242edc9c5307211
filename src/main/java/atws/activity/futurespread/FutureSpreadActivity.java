/*
 * Shows a list of future spreads for one symbol and lets the user pick an exchange and a contract.
 * The launch intent carries the conid, one exchange or a list of them, the symbol, a
 * target-activity flag and an optional counter. onCreateGuarded turns these into an ExpiryData,
 * chooses the saved or first exchange, and reuses or creates the FutureSpreadSubscription. A
 * loading sign shows until setData installs an adapter. Picking a contract in onContractChosen
 * stores its symbol and a label and opens dialog 121, whose actions go through
 * submitSelectedContract to the subscription. The subscription is bound and subscribed in
 * onResumeGuarded and unsubscribed in onPause.
 */
package atws.activity.futurespread;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppLog;
import app.core.ExpiryData;

import atws.activity.base.AddToWatchlistDialog;
import atws.activity.base.BaseActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.connection.Providers;
import atws.shared.futurespread.Contract;
import atws.shared.futurespread.FuturesSpreadAdapter;
import atws.shared.futurespread.FuturesSpreadAdapter.FuturesSpreadListener;
import atws.shared.futurespread.FutureSpread;
import atws.shared.futurespread.FutureSpreadDialog;
import atws.shared.futurespread.FutureSpreadListener;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import data.quote.Quote;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.prompt.SecType;
import app.prompt.SourceType;

/**
 * Listens to the spread adapter for contract taps and scroll requests, and to the spread listener
 * for the watchlist and quote-details actions. m_subscription's getTitle() is treated as the
 * current exchange everywhere in this class.
 */
public class FutureSpreadActivity extends BaseActivity<FutureSpreadSubscription> implements FuturesSpreadListener,
        FutureSpreadListener {

    private RecyclerView m_recyclerView;
    private LinearLayoutManager m_layoutManager;
    private TextView m_symbolTextView;
    private TextView m_exchangeTextView;
    private Spinner m_exchSpinner;
    private FuturesSpreadAdapter m_adapter;
    /**
     * The dialog created for id 121; it is set to null whenever the selection is submitted or
     * cleared.
     */
    private FutureSpreadDialog m_dialog;
    private View m_loadingSign;
    /**
     * Holds the chosen contract's symbol, not a conid; submitSelectedContract needs it to be
     * non-empty to refresh.
     */
    private String m_dialogContractId;
    /**
     * The label shown as the contract dialog's title, either the trading class or a built date
     * range.
     */
    private String m_dialogContractDate;
    private FutureSpreadSubscription m_subscription;
    /**
     * Bundle keys used by onSaveInstanceStateGuarded and read back in onCreateGuarded.
     */
    private static final String SELECTED_EXCHANGE = "selectedexchange";
    private static final String FRONTSTATE = "frontstate";
    private static final String SELECTED_CONTRACT = "selectedcontractid";
    private static final String SELECTED_CONTRACT_DATE = "selectedcontractdate";
    /**
     * Read from the intent; getSearchDialog uses it to choose between opening a page activity and
     * only showing a toast.
     */
    private boolean m_targetActivityIsDefined;

    /**
     * Builds the launch intent for a single exchange. Integer.MIN_VALUE means no counter extra is
     * added, so FutureSpreadCallbacks later reads its default of -1.
     */
    public static Intent getStartActivityIntent(Context ctx, String conid, String exch, String symbol, boolean createTargetActivity,
                                                int counter) {
        Intent intent = new Intent();
        intent.putExtra("atws.activity.conidExchange", conid);
        intent.putExtra("atws.activity.exchange", exch);
        intent.putExtra("atws.activity.symbol", symbol);
        intent.putExtra("atws.selectcontract.target.activity", createTargetActivity);
        if (counter != Integer.MIN_VALUE) {
            intent.putExtra("atws.intent.counter", counter);
        }
        intent.setClass(ctx, FutureSpreadActivity.class);
        return intent;
    }

    /**
     * Builds the launch intent for several exchanges. It puts no single "exchange" extra, and that
     * missing extra is what makes onCreateGuarded read the list instead.
     */
    public static Intent getStartActivityIntent(Context ctx, String conid, List<String> exchList, String symbol, boolean createTargetActivity,
                                                int counter) {
        Intent intent = new Intent();
        intent.putExtra("atws.activity.conidExchange", conid);
        String exchLst[] = new String[exchList.size()];
        // toArray gives an Object[], so its elements are copied into a String[] of the same size,
        // which the string-array extra needs.
        System.arraycopy(exchList.toArray(), 0, exchLst, 0, exchLst.length);
        intent.putExtra("atws.activity.exchangelist", exchLst);
        intent.putExtra("atws.activity.symbol", symbol);
        intent.putExtra("atws.selectcontract.target.activity", createTargetActivity);
        if (counter != Integer.MIN_VALUE) {
            intent.putExtra("atws.intent.counter", counter);
        }
        intent.setClass(ctx, FutureSpreadActivity.class);
        return intent;
    }

    @Override
    protected View.OnClickListener getSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inlineSearch();
            }
        };
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.futures_combo_activity);

        // The navigation button ends the screen with RESULT_CANCELED, the same as onBackPressed.
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        m_symbolTextView = (TextView) findViewById(R.id.symbol);
        m_exchangeTextView = (TextView) findViewById(R.id.exchange);

        final Bundle bundle = getIntent().getExtras();

        // These defaults stay when the activity is started without extras, leaving expiryData
        // empty.
        String conid = "";
        String symbol = "";
        ExpiryData expiryData = new ExpiryData();
        m_targetActivityIsDefined = false;

        if (bundle != null) {
            conid = bundle.getString("atws.activity.conidExchange");
            String exchange = bundle.getString("atws.activity.exchange");

            // A null single exchange marks a list launch; every listed exchange is added to
            // expiryData.
            if (exchange == null) {
                String[] exchList = bundle.getStringArray("atws.activity.exchangelist");
                for (String anExchList : exchList) {
                    expiryData.add(anExchList);
                }
            } else {
                expiryData.add(exchange);
            }

            symbol = bundle.getString("atws.activity.symbol");
            m_targetActivityIsDefined = bundle.getBoolean("atws.selectcontract.target.activity");

            m_symbolTextView.setText(symbol);
            UiUtils.setContentDescriptionPair(m_symbolTextView, symbol, "SYMBOL");
        }

        // The first exchange is the default selection when nothing was saved before recreation.
        String firstExchange = expiryData.getExchange(0);

        // restore the exchange selected before recreation, otherwise start with the first one
        String selectedExchange = savedInstanceState != null ? savedInstanceState.getString(SELECTED_EXCHANGE) : null;
        if (selectedExchange == null) {
            selectedExchange = firstExchange;
        }

        m_loadingSign = findViewById(R.id.loadingSign);
        m_loadingSign.setVisibility(View.VISIBLE);

        // A located subscription is reused only on recreation. A fresh launch always creates one
        // with the selected exchange and symbol and a null name.
        m_subscription = (locateSubscription() != null && savedInstanceState != null) ? locateSubscription()
                : new FutureSpreadSubscription(createSubscriptionKey(), conid, selectedExchange, symbol, null, m_targetActivityIsDefined);

        // The label is taken from the subscription, so a reused subscription shows the exchange it
        // was last switched to.
        m_exchangeTextView.setText(m_subscription.getTitle());
        UiUtils.setContentDescriptionPair(m_exchangeTextView, m_subscription.getTitle(), "EXCHANGE");

        m_recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        m_layoutManager = new LinearLayoutManager(this);
        m_recyclerView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        m_recyclerView.setLayoutManager(m_layoutManager);
        // Turning off change animations stops the default animator from animating each row update
        // as a change.
        RecyclerView.ItemAnimator animator = m_recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // On recreation, items already held by the subscription rebuild the adapter at once with
        // its saved state. The scroll position and pending selection are restored too. Without
        // items, the loading sign stays until setData.
        if (savedInstanceState != null) {
            if (m_subscription.getItems() != null) {
                m_loadingSign.setVisibility(View.GONE);
                m_adapter = new FuturesSpreadAdapter(m_subscription.getItems(), this, savedInstanceState);
                m_recyclerView.setAdapter(m_adapter);
                m_layoutManager.onRestoreInstanceState(savedInstanceState.getParcelable(FRONTSTATE));
                m_dialogContractId = savedInstanceState.getString(SELECTED_CONTRACT);
                m_dialogContractDate = savedInstanceState.getString(SELECTED_CONTRACT_DATE);
            }
        }

        // This must run after m_subscription is assigned, because initExchSpinner selects the
        // entry equal to the subscription's title.
        Spinner configBtn = (Spinner) findViewById(R.id.header_to_right_of_label);
        initExchSpinner(configBtn, this, expiryData);
        UiUtils.setContentDescriptionPair(configBtn, null, "CONFIG_BTN");
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        // Adapter and layout manager may still be null if state is saved before any data arrived.
        if (m_adapter != null) {
            m_adapter.saveState(outState);
        }

        if (m_layoutManager != null) {
            outState.putParcelable(FRONTSTATE, m_layoutManager.onSaveInstanceState());
        }

        outState.putString(SELECTED_CONTRACT, m_dialogContractId);
        outState.putString(SELECTED_CONTRACT_DATE, m_dialogContractDate);
        // The current exchange is saved so onCreateGuarded restores it before falling back to the
        // first one.
        outState.putString(SELECTED_EXCHANGE, m_subscription.getTitle());
    }

    /**
     * Stores the tapped contract's symbol and builds the dialog title. A non-empty trading class
     * is used as is. Otherwise the title is "start date" plus the first three characters of the
     * left description, then " - ", then "end date" plus the first three of the right description,
     * with dates formatted "MMM dd yyyy". An empty description adds nothing but the surrounding
     * spaces.
     */
    @Override
    public void onContractChosen(Contract p_contract) {
        m_dialogContractId = p_contract.getSymbol();

        if (!AppLog.isEmpty(p_contract.getTradingClass())) {
            m_dialogContractDate = p_contract.getTradingClass();
        } else {
            SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault());
            String leftCurrency = AppLog.isEmpty(p_contract.getLeftDescription()) ? "" : p_contract.getLeftDescription().substring(0, 3);
            String rightCurrency = AppLog.isEmpty(p_contract.getRightDescription()) ? "" : p_contract.getRightDescription().substring(0, 3);
            m_dialogContractDate = new StringBuilder().append(format.format(p_contract.getStartDate())).append(" ").append(leftCurrency)
                    .append(" - ").append(format.format(p_contract.getEndDate())).append(" ").append(rightCurrency).toString();
        }
        showDialog(121);
    }

    /**
     * Scrolls only when the target is at or below the last fully visible row. If row 7 is the last
     * fully visible one, position 9 scrolls and position 3 does not.
     */
    @Override
    public void scrollTo(final int position) {
        if (m_layoutManager.findLastCompletelyVisibleItemPosition() <= position) {
            m_layoutManager.scrollToPosition(position);
        }
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.futureSpreadKey;
    }

    /**
     * Id 121 is the contract dialog and 127 the search-results dialog, matching the showDialog
     * calls. The instance is kept in m_dialog so it can be cancelled later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 121) {
            m_dialog = new FutureSpreadDialog(this, this, m_dialogContractDate, UiUtils.isDarkTheme());
            m_dialog.setOwnerActivity(this);
            return m_dialog;
        } else if (id == 127) {
            return getSearchDialog();
        }
        return null;
    }

    /**
     * Runs before each showing of a managed dialog, which is reused, so the current title and
     * search results are pushed in here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 121) {
            ((FutureSpreadDialog) dialog).setTitle(m_dialogContractDate);
        } else if (id == 127) {
            AddToWatchlistDialog searchDialog = (AddToWatchlistDialog) dialog;
            searchDialog.setPages(m_subscription.getSearchResults());
        }
    }

    /**
     * Reached through FutureSpreadCallbacks when the model delivers a list. A new adapter with no
     * saved state replaces the old one, so any earlier selection is dropped.
     */
    public void setData(List<FutureSpread> dataList) {
        m_loadingSign.setVisibility(View.GONE);
        m_adapter = new FuturesSpreadAdapter(dataList, FutureSpreadActivity.this, null);
        m_recyclerView.setAdapter(m_adapter);
    }

    /**
     * Binding attaches this activity to the subscription before data flow is switched on; onPause
     * switches it off again.
     */
    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        m_subscription.bindActivity(this);
        m_subscription.setSubscribed(true);
    }

    @Override
    public void onPause() {
        if (m_subscription != null) {
            m_subscription.setSubscribed(false);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Results are kept on the subscription so onPrepareDialog can hand them to the search dialog.
     */
    public void showSearchQuoteDialog(List<Quote> p_quotes) {
        m_subscription.setSearchResults(p_quotes);
        showDialog(127);
    }

    /**
     * A chosen page opens its activity only when the launch intent asked for a target activity;
     * otherwise its conidEx is shown as a toast.
     */
    private Dialog getSearchDialog() {
        return new AddToWatchlistDialog(this) {
            @Override
            protected void showMessageForPage(String conidEx, String title, int counter) {
                if (m_targetActivityIsDefined) {
                    openPageActivity(title, counter);
                } else {
                    Toast.makeText(activity, conidEx, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected void showMessage(String title) {
                Toast.makeText(activity, title, Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Opens the quote details screen that the navigation provider names, marked transparent.
     */
    public void viewQuoteDetails(ContractSelectedParcelable p_selected) {
        Intent intent = new Intent(this, Providers.getNavigation().getQuoteDetailsClass());
        intent.putExtra("atws.contractdetails.data", p_selected);
        intent.putExtra("atws.activity.transparent", true);
        startActivity(intent);
    }

    /**
     * The flag is passed on to setSymbolAndRefresh: true here, false for showSelectedQuoteDetails.
     */
    @Override
    public void addSelectedToWatchlist() {
        submitSelectedContract(true);
    }

    @Override
    public void showSelectedQuoteDetails() {
        submitSelectedContract(false);
    }

    /**
     * Opens contract search in inline mode. It filters on every security type except BAG, uses the
     * default source as the secondary filter, and uses futures for company search.
     */
    private void inlineSearch() {
        final Intent intent = new Intent(this, QueryContractActivity.class);
        List<SecType> secTypes = SecType.getAllTypes();
        // every security type except BAG
        String[] secTypesS = new String[secTypes.size() - 1];
        // i walks all types while j moves only for kept ones. With four types and BAG at index 1,
        // entries 0, 2 and 3 land in slots 0, 1 and 2.
        for (int i = 0, j = 0; i < secTypes.size(); i++) {
            if (secTypes.get(i) != SecType.BAG) {
                secTypesS[j++] = secTypes.get(i).toString();
            }
        }
        intent.putExtra("atws.form.selectcontract.secTypeFilter", secTypesS);
        intent.putExtra("atws.form.selectcontract.secTypeFilterSecondary", new String[] { SourceType.DEFAULT.toString() });
        intent.putExtra("atws.form.selectcontract.companySearchSecTypes", SecType.FUTURE.toString());
        intent.putExtra("atws.form.selectcontract.inlineSearchMode", true);
        startActivity(intent);
    }

    /**
     * Drops the dialog reference and the stored selection, then redraws the list so no row still
     * looks selected.
     */
    public void clearSelected() {
        m_dialog = null;
        m_dialogContractId = m_dialogContractDate = null;
        m_adapter.clearSelection();
        m_adapter.notifyDataSetChanged();
        m_recyclerView.invalidate();
    }

    /**
     * Cancels the open dialog and clears the adapter's selection. It refreshes with the stored
     * symbol, or asks the user to select one when none is stored. The stored selection is reset in
     * both cases.
     */
    private void submitSelectedContract(boolean p_addToWatchlist) {
        if (m_dialog != null)
            m_dialog.cancel();

        m_dialog = null;

        m_adapter.clearSelection();
        if (m_subscription != null) {
            if (AppLog.isNotEmpty(m_dialogContractId)) {
                m_subscription.setSymbolAndRefresh(m_dialogContractId, p_addToWatchlist);
            } else {
                Toast.makeText(this, R.string.FUTURESCOMBO_SELECT, Toast.LENGTH_LONG).show();
            }
        }

        m_dialogContractId = m_dialogContractDate = null;
    }

    private final AdapterView.OnItemSelectedListener m_exchSpinnerClickListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String exchange = (String) m_exchSpinner.getSelectedItem();
            // Selecting the exchange already in use does nothing, which covers the setSelection
            // made in initExchSpinner.
            if (!exchange.equals(m_subscription.getTitle())) {
                // An open contract dialog belongs to the old list, so it is cancelled and the
                // selection cleared.
                if (m_dialog != null) {
                    m_dialog.cancel();
                    clearSelected();
                }

                // The list is emptied and the loading sign shown until setData installs the
                // adapter for the new exchange.
                m_recyclerView.setAdapter(null);
                m_loadingSign.setVisibility(View.VISIBLE);
                m_exchangeTextView.setText(exchange);
                m_subscription.setSymbol(exchange);

            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * The spinner appears only with two or more exchanges. Saving is disabled so Android does not
     * restore its own selection over the one restored through SELECTED_EXCHANGE. The current
     * exchange is selected before the listener is attached.
     */
    private void initExchSpinner(Spinner spinner, Context ctx, ExpiryData expiryData) {
        List<String> exch = Arrays.asList(expiryData.getExchanges());

        m_exchSpinner = spinner;
        m_exchSpinner.setSaveEnabled(false);

        if (exch.size() >= 2) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, R.layout.combo_exch_select_spinner_item, exch);
            adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
            m_exchSpinner.setAdapter(adapter);

            for (int i = 0; i < exch.size(); i++) {
                if (exch.get(i).equals(m_subscription.getTitle())) {
                    m_exchSpinner.setSelection(i);
                    break;
                }
            }

            m_exchSpinner.setVisibility(View.VISIBLE);
            m_exchSpinner.setOnItemSelectedListener(m_exchSpinnerClickListener);
        } else {
            m_exchSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_future_spread;
    }

    public void frontDateTapped(View view) {
        dateViewTapped(view, true);
    }

    public void backDateTapped(View view) {
        dateViewTapped(view, false);
    }

    /**
     * Shows a short toast at the view's horizontal center, two view heights below its top and
     * shifted down by the toolbar height. A view at left 100 and width 60 gives x 130; top 20,
     * height 30 and a 56 toolbar give y 136.
     */
    public void dateViewTapped(View view, boolean front) {
        String message = AppResources.getString(front ? R.string.FRONT_DATE : R.string.BACK_DATE);
        final int midHoriz = view.getLeft() + view.getWidth() / 2;
        final int yOffset = view.getTop() + 2 * view.getHeight() + getTwsToolbar().getHeight();
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.LEFT | Gravity.TOP, midHoriz, yOffset);
        toast.show();
    }

    // ----------------------------------------------------------------------------------------------------------------
// BaseActivity
// ----------------------------------------------------------------------------------------------------------------
    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected boolean supportsMaxWidth() {
        return false;
    }

    @Override
    protected boolean showNavMenu() { return true; }

}
