/*
 * Shows the live book trader price ladder for one contract. onCreateGuarded reuses a subscription
 * found by key, or builds one from the intent's conidExchange and secType. It then hands that
 * subscription's table state to a BookTraderPanel, which draws the rows. BookTraderSubscription
 * calls bindTable and unbindTable as the activity is bound and unbound, which resumes and pauses
 * panel updates. The search button opens contract search with this class named as the redirect
 * target.
 */
package atws.activity.booktrader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.control.Control;
import app.core.AppLog;
import app.prompt.SecType;
import atws.activity.base.BaseActivity;
import atws.activity.selectcontract.QueryContractActivity;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.booktrader.BookTraderPanel;
import atws.shared.activity.booktrader.BookTraderView;
import atws.shared.localization.AppResources;

public class BookTraderActivity extends BaseActivity<BookTraderSubscription> implements BookTraderView {

    private BookTraderPanel m_logic;
    private BookTraderSubscription m_subscription;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.bookTraderKey;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {

        setContentView(R.layout.booktrader_levels_new);

        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { onBackPressed(); }
        });

        View tv = getTwsToolbar().getTitleView();
        TextView tvv = (TextView) tv.findViewById(R.id.title);
        tvv.setText(getTitle());

        // A subscription still registered under the key is reused with its table state; the intent
        // extras are read only when none is found.
        m_subscription = locateSubscription();
        if (m_subscription == null) {
            String conidExchange = getIntent().getStringExtra("atws.activity.conidExchange");
            String secType = getIntent().getStringExtra("atws.activity.secType");
            m_subscription = new BookTraderSubscription(key(), conidExchange, secType);
        }
        // The panel needs m_subscription to be set first, because it is built on the
        // subscription's table state.
        m_logic = new BookTraderPanel(this, getWindow().getDecorView(), getLayoutInflater(), m_subscription.getTableState());

        String accountText = Control.getInstance().getLoginName();
        TextView watermarkText = (TextView) findViewById(R.id.watermark_text);
        // The login name is shown uppercased as a watermark; a blank name hides the view with GONE
        // so it takes no layout space.
        if (AppLog.isNotBlank(accountText)) {
            watermarkText.setText(accountText.toUpperCase());
        } else {
            watermarkText.setVisibility(View.GONE);
        }
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        // This is null until onCreateGuarded has run.
        return m_subscription;
    }

    @Override
    protected View.OnClickListener getSearchClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inlineSearch();
            }
        };
    }

    private void inlineSearch() {
        Intent intent = new Intent(this, QueryContractActivity.class);
        // Passes six security types as the search's type filter and the joined basic type codes
        // for company search; redirect_to carries this class's name.
        intent.putExtra("atws.form.selectcontract.secTypeFilter", new String[]{SecType.INDEX.toString(), SecType.BAG.toString(), SecType.BOND.toString(), SecType.BILL.toString(), SecType.FIXED.toString(), SecType.FUND.toString()} );

        String secTypes = SecType.joinCodes(SecType.getBasicTypes());
        intent.putExtra("atws.form.selectcontract.companySearchSecTypes", secTypes);
        intent.putExtra("atws.form.selectcontract.inlineSearchMode", true);
        intent.putExtra("atws.selectcontract.redirect_to", getClass().getName());
        m_subscription.restore();
        startActivity(intent);
    }

    public void bindTable() {
        // Called from BookTraderSubscription.onBindActivity, so ladder updates flow only while the
        // activity is bound; unbindTable pauses them on unbind.
        m_logic.resumeUpdates();
    }

    public void unbindTable() {
        m_logic.pauseUpdates();
    }

    @Override
    public void recenterTable(int index) {
        m_logic.scrollToRow(index);
    }

    @Override
    public void openLiveOrders() {
        m_logic.openOrders();
    }

    /**
     * Returns the same key as createSubscriptionKey, and is used when building a new subscription
     * in onCreateGuarded.
     */
    public BaseSubscription.SubscriptionKey key() {
        return createSubscriptionKey();
    }

    @Override
    protected int privacyModeWarningDialogId() {
        return 151;
    }

    @Override
    protected String privacyModeWarningText() {
        return AppResources.getString(R.string.PRIVACY_MODE_WARNING_ORDER_OR_ALERT);
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_booktrader;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected boolean showNavMenu() {
        return true;
    }
}
