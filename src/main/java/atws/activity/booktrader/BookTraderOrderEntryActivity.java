/*
 * Hosts the transparent book trader order entry screen, with Simple and Complex tabs, for one side
 * of one contract. onCreateGuarded builds BookTraderOrderEntryViewLogic from the intent. It then
 * finds or creates the BookTraderOrderEntryLogic subscription from the view's sec type,
 * conidExchange, tool id and side, and links the two with setOrderContext. A user tap reaches
 * transmitImpl through the base class's doTransmit lock. Whether the user changed any value is
 * kept in m_changedByUser, which is saved in the state bundle under CHANGED_BY_USER_KEY.
 */
package atws.activity.booktrader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;

import app.prompt.SecType;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.booktrader.BookTraderEntryHost;
import atws.shared.activity.booktrader.BookTraderOrderEntryBase;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.localization.AppResources;
import atws.shared.orders.OrdersTradesTab;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.OrderTradesIntentBuilder;
import atws.shared.util.UiUtils;
import atws.activityhelper.ActivityHelper;

import java.util.ArrayList;
import java.util.List;

public class BookTraderOrderEntryActivity extends BaseBookTraderActivity<BookTraderOrderEntryLogic> implements BookTraderEntryHost, PageConfigHost {

    private static final String CHANGED_BY_USER_KEY = "changed_by_user";

    private BookTraderOrderEntryBase m_logic;
    private BookTraderOrderEntryLogic m_subscription;

    private int m_bgColor;
    private int m_statusBarColor;
    private int m_tabIndicatorColor;

    // set once the user changes any order value
    private boolean m_changedByUser = false;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.bookTraderOrderEntryKey;
    }

    /**
     * Lazy: the first call locates or creates the subscription, and later calls return the cached
     * one. Creating it reads m_logic, so the first call must come after m_logic exists, as it does
     * in onCreateGuarded.
     */
    @Override
    protected BaseSubscription<?> getSubscription() {
        if (m_subscription == null) {
            m_subscription = locateSubscription();
            if (m_subscription == null) {
                m_subscription = new BookTraderOrderEntryLogic(SecType.forCode(m_logic.getSecType()), m_logic.getConidExchange(), m_logic.getToolId(), m_logic.getOrderSide(), createSubscriptionKey());
            }
        }
        return m_subscription;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = m_logic.onCreateDialog(id);
        if (result != null) return result;
        return super.onCreateDialog(id);
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.booktrader_order_editor);
        m_logic = new BookTraderOrderEntryViewLogic(this, getIntent());
        // Side 'B' chooses the blue attributes and any other side the red ones. Shade 10 is the
        // toolbar and tab background, 60 the status bar, and 100 the tab indicator.
        m_bgColor = UiUtils.resolveThemeColor(this, side() == 'B' ? R.attr.buy_blue_10 : R.attr.common_red_10);
        m_statusBarColor = UiUtils.resolveThemeColor(this, side() == 'B' ? R.attr.buy_blue_60 : R.attr.common_red_60);
        m_tabIndicatorColor = UiUtils.resolveThemeColor(this, side() == 'B' ? R.attr.buy_blue_100 : R.attr.common_red_100);

        // Called for its effect of filling m_subscription, which the next line reads directly.
        getSubscription();
        m_logic.setOrderContext(m_subscription);

        View tabs = findViewById(R.id.tabs);
        boolean isBuyOrder = m_logic.getOrderSide() == 'B';
        TwsToolbar toolbar = getTwsToolbar();
        // The title is built from localized words: for a buy, the BUY string, a space, then the
        // ORDER string.
        toolbar.setTitleText((isBuyOrder ? AppResources.getString(R.string.BUY) : AppResources.getString(R.string.SELL))
                + " " + AppResources.getString(R.string.ORDER));

        getTwsToolbar().setBackgroundColor(m_bgColor);
        tabs.setBackgroundColor(m_bgColor);

        ((TabLayout) tabs).setSelectedTabIndicatorColor(m_tabIndicatorColor);
        // Selected and unselected tab text share one color, so only the side-colored indicator
        // marks the current tab.
        int textColor = UiUtils.resolveThemeColor(getActivity(), R.attr.primary_text);
        ((TabLayout) tabs).setTabTextColors(textColor, textColor);

        tintStatusBar(m_statusBarColor);

        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        findViewById(R.id.button_orders).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLiveOrders();
            }
        });
    }

    @Override
    public void transmitImpl(int parentSourceId) {
        // The pressed button's tag goes to the view logic, which places the button's order.
        m_logic.onRowSelected(parentSourceId);
    }

    public void openLiveOrders() {
        // Contract data, conidExchange and symbol are copied from this activity's own intent into
        // the orders screen intent.
        Intent intent = new OrderTradesIntentBuilder(OrdersTradesTab.ORDERS)
                .setContractData((ContractSelectedParcelable) getIntent().getParcelableExtra("atws.contractdetails.data"))
                .setConidExchange(getIntent().getStringExtra("atws.activity.conidExchange"))
                .setSymbol(getIntent().getStringExtra("atws.activity.symbol"))
                .setFromNavMenu(false)
                .buildIntent(this);
        startActivity(intent);
    }

    @Override
    protected void onDestroyGuarded() {
        // m_logic is checked because it is set only in onCreateGuarded.
        super.onDestroyGuarded();
        if (m_logic != null) {
            m_logic.onDestroy();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key gives false, the same as a fresh screen.
        m_changedByUser = savedInstanceState.getBoolean(CHANGED_BY_USER_KEY, false);
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        // refreshOrder first copies the current editor selections into the subscription's entry.
        m_logic.refreshOrder();
        outState.putBoolean(CHANGED_BY_USER_KEY, m_changedByUser);
        super.onSaveInstanceStateGuarded(outState);
    }

    @Override
    public int statusBarColor() { return m_statusBarColor; }

    public char side() {
        return m_logic.getOrderSide();
    }

    /**
     * Called by BookTraderOrderEntryLogic when the activity unbinds, before the entries are saved.
     */
    public void storeSelectedValues() {
        m_logic.refreshOrder();
    }

    public boolean isChangedByUser() {
        return m_changedByUser;
    }

    @Override
    public void changedByUser(boolean changedByUser) {
        m_changedByUser = changedByUser;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public List<PageConfigItem<?>> configItemsList() {
        // Builds the page settings: one Confirm check box whose state mirrors m_logic.isAdvanced
        // and whose tap toggles it, followed by whatever ActivityHelper.addEmptyAction adds for
        // this sec type.
        List<PageConfigItem<?>> configItems = new ArrayList<PageConfigItem<?>>();

        final Runnable confirmRunnable = new Runnable() {
            public void run() {
                m_logic.toggleAdvanced();
            }
        };
        final PageConfigItem confirm = new PageConfigItem(AppResources.getString(R.string.CONFIRM), PageConfigItem.ItemType.CHECK_BOX, confirmRunnable, Boolean.valueOf(m_logic.isAdvanced()), "Confirm");
        configItems.add(confirm);
        ActivityHelper.addEmptyAction(this, m_logic.getSecType(), configItems);
        return configItems;
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    public View contentView() {
        // Returns null, unlike the modify screen, which returns the decor view.
        return null;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_book_trader_order_entry;
    }
}
