/*
 * Hosts the transparent screen that changes the price of an existing book trader order.
 * BookTraderModifyView reads the order from the intent and draws it, and the
 * BookTraderModifyOrderLogic subscription carries out the change. transmitImpl, reached through
 * the base class's doTransmit lock, asks the view to submit. The toolbar and status bar take blue
 * shades for a buy side and red shades otherwise.
 */
package atws.activity.booktrader;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.booktrader.BookTraderModifyHost;
import atws.shared.activity.booktrader.BookTraderModifyView;
import atws.shared.util.UiUtils;

public class BookTraderModifyOrderActivity extends BaseBookTraderActivity<BookTraderModifyOrderLogic> implements BookTraderModifyHost {

    private BookTraderModifyView m_logic;
    private BookTraderModifyOrderLogic m_subscription;

    private int m_bgColor;
    private int m_statusBarColor;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.bookTraderModifyOrderKey;
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        return m_subscription;
    }

    @Override
    public void transmitImpl(int parentSourceId) {
        m_logic.submitModify();
    }

    @Override
    public int statusBarColor() { return m_statusBarColor; }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {

        setContentView(R.layout.booktrader_modify_order);

        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The view is built before the subscription, because a new BookTraderModifyOrderLogic
        // needs the view's conidExchange.
        m_logic = new BookTraderModifyView(this, getWindow().getDecorView(), getIntent());

        m_subscription = locateSubscription();
        if (m_subscription == null) {
            m_subscription = new BookTraderModifyOrderLogic(m_logic.getConidExchange(), createSubscriptionKey());
        }
        // Side 'B' picks the buy blue attributes, and any other side char, e.g. 'S', gets the red
        // ones. The 10 shade fills the toolbar and the 60 shade tints the status bar.
        m_bgColor = UiUtils.resolveThemeColor(this, m_logic.getOrderSide() == 'B' ? R.attr.buy_blue_10 : R.attr.common_red_10);
        m_statusBarColor = UiUtils.resolveThemeColor(this, m_logic.getOrderSide() == 'B' ? R.attr.buy_blue_60 : R.attr.common_red_60);

        getTwsToolbar().setBackgroundColor(m_bgColor);
        tintStatusBar(m_statusBarColor);

        // The view sends its modify requests through the subscription only after this call.
        m_logic.setController(m_subscription);
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        m_logic.onSaveState(outState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The view gets the first chance to build a dialog for the id; a null result falls back to
        // the base activity.
        Dialog result = m_logic.onCreateDialog(id);
        if (result != null) return result;
        return super.onCreateDialog(id);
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
        return getWindow().getDecorView();
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }
}
