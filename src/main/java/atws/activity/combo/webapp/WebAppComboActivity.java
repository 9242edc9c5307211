/*
 * Hosts the combo builder web app inside a WebDrivenFragmentActivity. It creates a
 * WebAppComboFragment that takes the intent extras as its arguments, shows the symbol and exchange
 * from those extras in a custom title header, and sends back presses to the web app.
 * getStartActivityIntent writes the extra keys that onCreateGuarded and the fragment read back, so
 * the key strings must match in all three places.
 */
package atws.activity.combo.webapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.core.AppLog;

import atws.activity.base.BackPressHandler;
import atws.activity.webdrv.WebDrivenFragment;
import atws.activity.webdrv.WebDrivenFragmentActivity;
import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.shared.activity.optionchain.OptionChainSearch;
import atws.shared.util.UiUtils;

public class WebAppComboActivity<T extends WebAppComboSubscription> extends WebDrivenFragmentActivity<T> {
    @Override
    protected WebDrivenFragment createFragment() {
        WebAppComboFragment fragment = new WebAppComboFragment();
        // The extras carry the conid, symbol, security types and exchange that the fragment needs
        // to set up its subscription.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_combo_builder_in_web_app;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Orientation is locked only on devices that UiUtils does not class as medium tablets.
        if (!UiUtils.isMediumTablet(this)) {
            ActivityHelper.lockOrientation(this, 7);
        }
        Intent intent = getIntent();
        String exchange = null;
        // A missing intent or extras bundle leaves every value null; a null or empty value later
        // hides the matching header view.
        Bundle bundleExtender = intent != null ? intent.getExtras() : null;
        String symbolFallback = bundleExtender != null ? bundleExtender.getString("atws.activity.symbol") : null;
        if (bundleExtender != null) {
            exchange = bundleExtender.getString("atws.activity.exchange");
        }
        // The header comes from the layout returned by customTitleLayoutId, and the symbol and
        // exchange views are looked up inside it.
        View container = findViewById(R.id.header_label);
        TextView exchangeView = (TextView) container.findViewById(R.id.exchange);
        TextView symbolView = (TextView) container.findViewById(R.id.symbol);
        if (AppLog.isNotEmpty((CharSequence) symbolFallback)) {
            symbolView.setVisibility(View.VISIBLE);
            // Sets an accessibility description that pairs the value with a fixed label.
            UiUtils.setContentDescriptionPair(symbolView, symbolFallback, "SYMBOL");
            symbolView.setText(symbolFallback);
        } else {
            symbolView.setVisibility(View.GONE);
        }
        if (AppLog.isNotEmpty((CharSequence) exchange)) {
            exchangeView.setVisibility(View.VISIBLE);
            UiUtils.setContentDescriptionPair(exchangeView, exchange, "EXCHANGE");
            exchangeView.setText(exchange);
            // The early return keeps the exchange view from being hidden by the line below.
            return;
        }
        exchangeView.setVisibility(View.GONE);
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public BackPressHandler.BackPressAction backPressAction() {
        // Back presses are passed to the web app instead of being handled here.
        return BackPressHandler.BackPressAction.SEND_ACTION_TO_WEB_APP;
    }

    @Override
    protected void startSearch() {
        startActivity(OptionChainSearch.createIntent(this));
    }

    /**
     * The underlying security type goes under the underlying key and strikeSecType under the plain
     * secType key; WebAppComboFragment reads them back with the same mapping.
     */
    public static Intent getStartActivityIntent(Context ctx, String conid, String symbol, String secType, String exchange, String strikeSecType, boolean isSelectContractActivity) {
        Intent intent = new Intent();
        intent.putExtra("atws.activity.conid", conid);
        intent.putExtra("atws.activity.symbol", symbol);
        intent.putExtra("atws.activity.underlying.secType", secType);
        intent.putExtra("atws.activity.secType", strikeSecType);
        intent.putExtra("atws.activity.exchange", exchange);
        intent.putExtra("atws.selectcontract.target.activity", isSelectContractActivity);
        intent.setClass(ctx, WebAppComboActivity.class);
        return intent;
    }
}
