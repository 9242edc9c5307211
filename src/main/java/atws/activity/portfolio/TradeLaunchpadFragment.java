/*
 * Bottom sheet of quick actions: a list of recent contracts, orders and trades panels, a third
 * panel that opens option ITM or open positions depending on server sync, and buy, quote and sell
 * shortcuts. initUI builds the UI into a FrameLayout and rebuilds it on a configuration change.
 * Data comes from a LaunchpadPresenter found by this class's subscription key or created on
 * demand. Counters arrive through getCounterCallback and recent items through updateFromRecord,
 * and both are moved to the UI thread before views are touched. Each action dismisses the sheet
 * after starting its target, except a buy or sell that first starts full authentication.
 */
package atws.activity.portfolio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import data.quote.Quote;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseActivity;
import atws.activity.base.SubscriptionLifecycle;
import atws.activity.liveorders.OrdersTradesActivity;
import atws.activity.menu.ActivityNavMenuHandler;
import atws.activity.orders.OrderEditActivity;
import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.connection.Providers;
import atws.shared.orders.OrdersTradesTab;
import atws.shared.recordupdate.RecordListener;
import atws.shared.ui.SelectableAdapter;
import atws.shared.util.OrderTradesIntentBuilder;
import atws.shared.util.UiUtils;
import atws.ui.TwsBottomSheetDialogFragment;

import java.util.List;

public class TradeLaunchpadFragment extends TwsBottomSheetDialogFragment implements RecordListener, ActivityHost {
    /**
     * Keyed by the class name, so every instance of this fragment uses the same key when
     * getSubscription looks up a presenter in SubscriptionManager.
     */
    final private BaseSubscription.SubscriptionKey m_subscriptionKey = new BaseSubscription.SubscriptionKey(TradeLaunchpadFragment.class.getName());
    private SubscriptionLifecycle m_logic;
    private FrameLayout m_frameLayout;
    private View m_content;
    private View m_ordersButton;
    private View m_tradesButton;
    private View m_row1col3Button;
    private View m_row1col3Icon;
    private TextView m_ordersText;
    private TextView m_tradesText;
    private TextView m_row1col3Text;
    private TextView m_row1col3Label;
    private View m_buyBtn;
    private View m_quoteBtn;
    private View m_sellBtn;
    private LaunchpadPresenter m_subscription;
    private RecentItemsAdapter m_recentsAdapter;
    /**
     * Created in onCreate, so posted work runs on the looper of the thread that created the
     * fragment.
     */
    private Handler m_handler;

    @Override
    public Fragment getFragment() {
        return this;
    }

    public BaseSubscription.SubscriptionKey subscriptionKey() {
        return m_subscriptionKey;
    }

    public static TradeLaunchpadFragment createFragment() {
        return new TradeLaunchpadFragment();
    }

    @Override
    public int getTheme() {
        return UiUtils.isDarkTheme() ? R.style.ChartDialogDark : R.style.ChartDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lifecycle helper is created here, before any of the lifecycle callbacks below use
        // it.
        m_logic = new SubscriptionLifecycle(this);

        m_handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare FrameLayout is the returned root, so initUI can swap its child without replacing
        // the fragment's view.
        m_frameLayout = new FrameLayout(getContext());
        m_frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        initUI(inflater);
        return m_frameLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new views do not carry the old counter texts, so the presenter is asked to refresh
        // them; initUI has already set m_subscription through getSubscription.
        initUI(LayoutInflater.from(getContext()));
        m_subscription.refreshCounters();
    }

    private void initUI(LayoutInflater inflater) {
        // Clearing first keeps repeated calls from stacking layouts.
        m_frameLayout.removeAllViews();

        m_content = inflater.inflate(R.layout.trade_launchpad_fragment, m_frameLayout, false);
        m_frameLayout.addView(m_content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        RecyclerView recentsListView = (RecyclerView) m_content.findViewById(R.id.recents_list);
        // The list's size does not depend on its contents, and item animations are off.
        recentsListView.setHasFixedSize(true);
        recentsListView.setItemAnimator(null);
        LaunchpadPresenter model = (LaunchpadPresenter) getSubscription();
        // The recent items are loaded once per build; later changes to single records arrive
        // through updateFromRecord.
        List<ContractRecord> items = model.loadPortfolioItems();
        m_recentsAdapter = new RecentItemsAdapter(items, getContext());
        recentsListView.setAdapter(m_recentsAdapter);
        m_recentsAdapter.setClickListener(new SelectableAdapter.OnItemClickListener<ContractRecord>() {
            @Override
            public void onItemClick(SelectableAdapter adapter, ContractRecord item, View view) {
                // The tapped recent contract is wrapped as a quote whose label is the record's note,
                // then handed to the navigation activity's contract screen.
                Quote row = new Quote(item.getContract());
                row.setLabel(item.getNote());
                Intent intent = new Intent(getActivity(), Providers.getNavigation().getActivityClass());
                intent.putExtra("atws.contractdetails.data", new ContractSelectedParcelable(row));
                getActivity().startActivity(intent);
                dismiss();
            }
        });

        UiUtils.setVisibleOrGone(m_content.findViewById(R.id.recent_panel), !items.isEmpty());

        boolean websocketConnection = Control.getInstance().stopAuth().isWebsocketConnection();
        // Websocket connections use the partitioned portfolio screen; this class is used only by
        // the open positions action below.
        Class<?> ordersActivityClass = websocketConnection ? PartitionedPortfolioActivity.class : PortfolioActivity.class;

        m_ordersButton = m_content.findViewById(R.id.orders_panel);
        m_ordersText = (TextView) m_content.findViewById(R.id.orders);
        m_ordersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ordersAndTradesClickProcessing(OrdersTradesTab.ORDERS);
            }
        });

        m_tradesButton = m_content.findViewById(R.id.trades_panel);
        m_tradesText = (TextView) m_content.findViewById(R.id.trades);
        m_tradesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ordersAndTradesClickProcessing(OrdersTradesTab.TRADES);
            }
        });

        m_row1col3Button = m_content.findViewById(R.id.launchpad_row1col3_panel);
        m_row1col3Text = (TextView) m_content.findViewById(R.id.launchpad_row1col3);
        m_row1col3Label = (TextView) m_content.findViewById(R.id.launchpad_row1col3_label);
        m_row1col3Icon = m_content.findViewById(R.id.launchpad_row1col3_icon);

        // Server sync decides the third panel: option ITM opens the navigation's option class, and
        // open positions opens the portfolio class chosen above. getCounterCallback makes the same
        // choice about which counter to show.
        if (UiUtils.needsServerSync()) {
            m_row1col3Label.setText(R.string.OPTION_ITM);
            m_row1col3Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity activity = (BaseActivity) getActivity();
                    Intent intent = new Intent(activity, Providers.getNavigation().getOptionClass());
                    // The option screen is told it was not opened from the navigation menu.
                    intent.putExtra("from_nav_menu", false);
                    activity.startActivity(intent);
                    dismiss();
                }
            });
        } else {
            m_row1col3Label.setText(R.string.OPEN_POS);
            final Class<?> targetClass = ordersActivityClass;
            m_row1col3Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseActivity activity = (BaseActivity) getActivity();
                    final Intent intent = new Intent(activity, targetClass);
                    // Navigation happens only when the host is a different class. An
                    // OrdersTradesActivity that was not reached from the nav menu navigates through
                    // the nav menu handler, and any other host starts the intent directly.
                    if (!activity.getClass().equals(targetClass)) {
                        if (activity instanceof OrdersTradesActivity && !activity.fromNavMenu()) {
                            ActivityNavMenuHandler.startNavigation(activity, intent);
                        } else {
                            activity.startActivity(intent);
                        }
                    }
                    // The sheet is dismissed even when the host already is the target and nothing
                    // is started.
                    dismiss();
                }
            });
        }

        m_buyBtn = m_content.findViewById(R.id.buy_panel);
        m_buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buy and sell pass the side as 'B' or 'S' to the contract search.
                startSearchScreenForOrder('B');
            }
        });

        m_quoteBtn = m_content.findViewById(R.id.quote_panel);
        m_quoteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), QueryContractActivity.class);
                startActivity(intent);
                dismiss();
            }
        });

        m_sellBtn = m_content.findViewById(R.id.sell_panel);
        m_sellBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchScreenForOrder('S');
            }
        });
    }

    private void ordersAndTradesClickProcessing(OrdersTradesTab ot) {
        BaseActivity activity = (BaseActivity) getActivity();

        // An OrdersTradesActivity host handles the tab switch itself; any other host starts the
        // intent built for that tab with fromNavMenu false.
        final Intent intent = new OrderTradesIntentBuilder(ot).setFromNavMenu(false).buildIntent(activity);
        if (activity instanceof OrdersTradesActivity) {
            OrdersTradesActivity ordersTradesActivity = (OrdersTradesActivity) activity;
            ordersTradesActivity.processTradeLaunchpadClick(ot);
        } else {
            activity.startActivity(intent);
        }
        dismiss();
    }

    private void startOrderEditActivity(char side) {
        // Opens a blank order entry preset to the given side.
        Intent intent = new Intent(getContext(), OrderEditActivity.class);
        intent.putExtra("atws.act.contractdetails.orderSide", side);
        intent.putExtra("atws.activity.order.open.blank", true);
        startActivity(intent);
        dismiss();
    }

    private void startSearchScreenForOrder(final char orderSide) {
        final Activity activity = getActivity();
        Control control = Control.getInstance();
        // When no account is selected and full authentication starts, the method returns before
        // contract selection and the sheet stays open.
        if (control.isNotAccountSelected() && ActivityHelper.startFullAuth(activity)) return;
        // Otherwise contract selection starts for the given side, and then the sheet is dismissed.
        ActivityHelper.startSelectContract(activity, orderSide, null, false);

        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        m_logic.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        m_logic.release();
    }

    @Override
    public void onStop() {
        super.onStop();
        m_logic.destroy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        m_logic.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        m_logic.stop();
    }

    public LaunchpadPresenter.CounterCallback getCounterCallback() {
        // Each call returns a new callback bound to this fragment's views; the presenter passes
        // the four counters as strings plus the wsh flag.
        return new LaunchpadPresenter.CounterCallback() {
            @Override
            public void onCountersChanged(final String openOrders, final String trades, final String itmOptions, final String openPos, final boolean wsh) {
                // Views are updated only inside runOnUiThread, so the callback can be invoked from
                // any thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_ordersText.setText(openOrders);
                        m_tradesText.setText(trades);
                        // Matches the label chosen in initUI: with server sync it shows the ITM
                        // count and the wsh icon, otherwise the open positions count with the icon
                        // hidden.
                        if (UiUtils.needsServerSync()) {
                            m_row1col3Text.setText(itmOptions);
                            UiUtils.setVisibleOrInvisible(m_row1col3Icon, wsh);
                        } else {
                            m_row1col3Text.setText(openPos);
                            UiUtils.setVisibleOrInvisible(m_row1col3Icon, false);
                        }
                    }
                });
            }
        };
    }

    public void setSubscription(LaunchpadPresenter model) {
        m_subscription = model;
    }

    @Override
    public BaseSubscription<?> getSubscription() {
        // Resolves the presenter lazily: the cached one first, then the one registered under the
        // key, else a new one, which is cached for later calls.
        if (m_subscription == null) {
            m_subscription = (LaunchpadPresenter) SubscriptionManager.getSubscription(m_subscriptionKey);
            if (m_subscription == null) m_subscription = new LaunchpadPresenter(m_subscriptionKey);
        }
        return m_subscription;
    }

    @Override
    public View findViewById(int id) {
        // Looks only inside the inflated content; before initUI runs, it logs with a stack trace
        // and returns null.
        View view = m_content;
        if (view != null) {
            return view.findViewById(id);
        } else {
            AppLog.logError("Can not find view by id, m_rootView==null on " + this, new Exception("TRACE"));
            return null;
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // This host builds no numbered dialogs.
        return null;
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        return false;
    }

    @Override
    public void onResultCancel() {
    }

    @Override
    public void updateFromRecord(final ContractRecord record) {
        // The refresh is posted to m_handler, so the adapter changes on the handler's thread
        // rather than the caller's. It uses whichever adapter is current when it runs, which
        // initUI may have replaced.
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                m_recentsAdapter.refreshItem(record);
            }
        });
    }
}
