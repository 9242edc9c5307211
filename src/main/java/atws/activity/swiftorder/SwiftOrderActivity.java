/*
 * Shows a web-driven order entry screen for one contract, read from the launch intent extras, with
 * toolbar buttons for open orders, settings and help. The intent extras are passed unchanged to
 * SwiftOrderFragment, which feeds the web app. That fragment reports the working order count back
 * through updateLiveOrderText, which updates the orders button label. The activity also adds an
 * edit-preset action to the page configuration when ticker presets are enabled.
 */
package atws.activity.swiftorder;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.control.Control;
import app.prompt.ContractSpec;

import atws.activity.trades.TradingSettingsActivity;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.activity.webdrv.WebDrivenSubscription;
import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.localization.AppResources;
import atws.shared.orders.OrdersTradesTab;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.OrderTradesIntentBuilder;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class SwiftOrderActivity<T extends WebDrivenSubscription<?>> extends WebDrivenFragmentActivity<T> implements PageConfigHost {
    private static final String HELP_JSON = "{ \"action\": \"help\" }";
    /**
     * Resolved once when the class is loaded and reused as the base of every orders button label.
     */
    private static final String ORDERS_BTN_TEXT = AppResources.getString(R.string.OPEN_ORDERS);

    private String m_symbol;
    private ContractSpec m_conidex;
    public static final String FORCE_LANDSCAPE="force_landscape";

    private View m_ordersBtn;
    private View m_settingsBtn;
    private TextView m_ordersText;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        
        // The orientation is locked to sensor landscape only when the misc extra equals
        // FORCE_LANDSCAPE and the device is not a tablet.
        if (FORCE_LANDSCAPE.equals(getIntent().getExtras().getString("atws.contractdetails.misc"))) {
            if (!UiUtils.isTablet(this)) {
                ActivityHelper.lockOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }

        m_symbol = getIntent().getExtras().getString("atws.activity.symbol");
        // m_conidex is later used for the open-orders intent and the edit-preset action.
        m_conidex = new ContractSpec(getIntent().getExtras().getString("atws.activity.conidExchange"), false );
        m_ordersBtn = findViewById(R.id.orders_btn);
        m_ordersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLiveOrders();
            }
        });
        m_ordersText = (TextView) m_ordersBtn.findViewById(R.id.orders_btn_text);
        m_ordersText.setText(ORDERS_BTN_TEXT);

        m_settingsBtn = findViewById(R.id.configure);
        m_settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingsPage();
            }
        });

        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment is cast to a raw WebDrivenFragment so the help request JSON can be
                // sent into the web app.
                @SuppressWarnings("unchecked")
                final WebDrivenFragment<WebDrivenSubscription<?>> frg = (WebDrivenFragment) fragment();
                frg.sendToWebApp(HELP_JSON);
            }
        });

        // The store may be null, in which case the open is not recorded.
        PersistentStore persistentStore = UserPersistentStorage.getInstance();
        if (persistentStore != null) {
            persistentStore.onSwiftOrderOpened();
        }
    }

    @Override
    public void onNavMenuClick(View v) {
        finish();
    }

    @Override
    protected WebDrivenFragment createFragment() {
        final WebDrivenFragment frg = new SwiftOrderFragment<>();
        // The fragment gets the same extras bundle, so it reads the contract under the same keys
        // as this activity.
        frg.setArguments(getIntent().getExtras());
        return frg;
    }

    private void openLiveOrders() {
        // Opens the orders tab for this contract, passing the parcelable contract data from the
        // intent along with the symbol and the spec string.
        startActivity(new OrderTradesIntentBuilder(OrdersTradesTab.ORDERS)
                .setContractData((ContractSelectedParcelable) getIntent().getParcelableExtra("atws.contractdetails.data"))
                .setSymbol(m_symbol).setConidExchange(m_conidex.getSpecString())
                .setFromNavMenu(false).buildIntent(this));
    }
    
    public void updateLiveOrderText(final String text) {
        // Called from the fragment, possibly off the UI thread, so the label change is posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null or "0" shows the plain label; a count such as "3" gives the label followed
                // by " (3)".
                if (text == null || text.equals("0")) {
                    m_ordersText.setText(ORDERS_BTN_TEXT);
                } else {
                    m_ordersText.setText(ORDERS_BTN_TEXT + " (" + text + ")");
                }
            }
        });
    }
    
    @Override
    public List<PageConfigItem<? extends Object >> configItemsList() {
        List<PageConfigItem<? extends Object>>  ret = new ArrayList<>();
        // When ticker presets are disabled the returned list is empty.
        if (Control.getInstance().stopAuth().tickerPresetsEnabled()) {
            Runnable editPresetTicker = new Runnable() {
                @Override
                public void run() {
                    // Opens the ticker preset for this contract's spec string; the remaining
                    // arguments are passed as they stand.
                    TradingSettingsActivity.openSpecificTickerPreset(SwiftOrderActivity.this, m_conidex.getSpecString(), true, 0);
                }
            };

            String name = AppResources.getString(R.string.EDIT_PRESET);
            ret.add(new PageConfigItem<>(name, PageConfigItem.ItemType.ACTION, editPresetTicker, null, "EditPreset"));
        }
        return ret;
    }

    private void openSettingsPage() {
        // The settings button has no action here.
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_swift;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }
}
