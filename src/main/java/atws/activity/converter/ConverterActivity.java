/*
 * The Converter screen is one ConverterFragment built from the intent extras, plus a title-bar
 * reset button. A ConverterChartSubscription is located or created, and on each fragment attach it
 * either keeps the fragment's ConverterSubscription2 as its chart adapter or gives an already held
 * one back to the fragment. Order transmission runs through numbered dialogs: a confirm dialog
 * transmits through the fragment's subscription, and a paper-account preview dialog transmits
 * through the fragment itself. startActivity opens the screen for result under ORDER_SUBMIT with
 * the requested FX currency.
 */
package atws.activity.converter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import atws.activity.base.ActivityHost;
import atws.activity.base.BaseSingleFragmentActivity;
import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.shared.activity.alert.AccountDialogs;
import atws.shared.activity.base.ContentHost;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

/**
 * Simple "Currency converter" activity.
 */

public class ConverterActivity extends BaseSingleFragmentActivity implements ContentHost {

    private ConverterFragment m_fragment;
    private ConverterChartSubscription m_subscription;
    /**
     * Run by the paper-account preview dialog; the fragment transmits with the current basic
     * display mode flag.
     */
    private Runnable FRAGMENT_ORDER_TRANSMITER = new Runnable() {
        @Override
        public void run() {
            m_fragment.transmitOrder(ApplicationSettings.instance.isBasicDisplayMode());
        }
    };
    /**
     * Run by the transmit confirmation dialog; it goes straight to the fragment's subscription and
     * skips the fragment-level transmit.
     */
    private Runnable ORDER_TRANSMITER = new Runnable() {
        @Override
        public void run() {
            m_fragment.getSubscription().transmitOrder();
        }
    };

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        ConverterChartSubscription subscription = getSubscription();

        if (fragment instanceof ConverterFragment) {
            m_fragment = (ConverterFragment) fragment;

            // Null on the first attach, so the fragment's own subscription is kept; later attaches
            // reuse the stored one, replacing the new fragment's own.
            ConverterSubscription2 fragmentSubscription = subscription.getChartAdapter();
            if (fragmentSubscription == null) {
                subscription.setChartAdapter(m_fragment.getSubscription());
            } else {
                m_fragment.setSubscription(fragmentSubscription);
            }
        }
    }

    @Override
    protected ActivityHost createFragment() {
        ConverterFragment fragment = new ConverterFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    protected ConverterFragment fragment() {
        return (ConverterFragment) super.fragment();
    }

    @Override
    public void onNavMenuClick(View v) {
        super.onBackPressed();
    }

    @Override
    protected void onCreateGuarded(final Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        View resetBtn = findViewById(R.id.reset);
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset is ignored until the fragment has attached.
                if (m_fragment != null) {
                    m_fragment.reset();
                }
            }
        });
    }

    @Override
    protected ConverterChartSubscription getSubscription() {
        // Cached field, then located subscription, then a new one, so a located subscription and
        // its chart adapter take precedence.
        if (m_subscription == null) {
            m_subscription = (ConverterChartSubscription) locateSubscription();
        }
        if (m_subscription == null) {
            m_subscription = new ConverterChartSubscription(this);
        }
        return m_subscription;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;

        // The cases reading m_fragment need the fragment attached; any id not listed, or a builder
        // that returns null, falls through to the superclass.
        switch (id) {
            case 91:
                dialog = AccountDialogs.createPendingAccountDialog(this, id);
                break;
            case 11:
                dialog = UiUtils.createConfirmDialog(this, R.string.TRANSMIT_ORDER_CONFIRM, ORDER_TRANSMITER, null);
                dialog.setCancelable(true);
                break;
            case 16:
                dialog = m_fragment.getSubscription().warningDialog();
                break;
            case 13:
                dialog = m_fragment.getSubscription().messageDialog();
                break;
            case 94:
                dialog = AccountDialogs.createPaperAccountPreviewDialog(this, FRAGMENT_ORDER_TRANSMITER, null, true, id);
                break;
            default:
                break;
        }

        if (dialog == null) {
            return super.onCreateDialog(id, args);
        }
        return dialog;
    }

    public static void startActivity(Activity activity, String fxCurrency) {
        if (ActivityHelper.startFullAuth(activity)) {
            return;
        }

        Intent intent = new Intent(activity, ConverterActivity.class);
        intent.putExtra("atws.converter.fx_currency", fxCurrency);
        // With CLEAR_TOP and SINGLE_TOP, an instance already in the task is brought to the front,
        // with the activities above it closed, instead of a second one being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, RequestCodes.ORDER_SUBMIT);
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_converter;
    }

    @Override
    protected boolean isTransparent() {
        return false;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }
}
