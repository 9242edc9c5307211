/*
 * Keeps a scanner quote table alive across activity recreation by holding the ScannerTableRow2 and
 * delegating row-expansion state to an ExpandedRowSubscription. Subscribe and unsubscribe hooks
 * attach and detach the table logic, and destroying the activity also detaches it. Activity attach
 * and detach bind and unbind the activity's table view. Request failures are logged and forwarded
 * to the bound activity, and a resubscription is reported to it after the base class resubscribes.
 */
package atws.activity.scanners;

import android.app.Activity;

import app.core.AppLog;

import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.DelegatingActivityHelper;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.KeyParamSubscription;
import atws.shared.activity.scanner.ScannerQuoteSubscription;
import atws.shared.activity.scanner.ScannerTableRow2;

import ar.valsarex.ConnectionInfo;
import app.prompt.ContractSpec;

import java.util.Arrays;

/**
 * Class is used to hold scanner subscription instance.
 */
public class ScannerQuotesSubscription extends DelegatingActivityHelper<ScannerActivity, ContractSpec, ConnectionInfo> implements ScannerQuoteSubscription {

    private ScannerTableRow2 logic;

    ScannerQuotesSubscription(ScannerTableRow2 logic, BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
        this.logic = logic;
        // Registration with SubscriptionManager happens here at construction as well as in
        // onSubscribed.
        SubscriptionManager.addSubscription(this);
    }

    @Override
    public ScannerTableRow2 getInstrument() {
        return logic;
    }

    @Override
    public ExpandedRowSubscription<ScannerActivity> getActivityHolder() {
        // The cast relies on the delegate being the ExpandedRowSubscription that createDelegate
        // builds.
        return (ExpandedRowSubscription<ScannerActivity>) getDelegate();
    }

    @Override
    protected KeyParamSubscription<ScannerActivity, ContractSpec, ConnectionInfo> createDelegate() {
        return new ExpandedRowSubscription<ScannerActivity>(this);
    }

    @Override
    public void updateFields(String[] messageRows) {
        // The failure is logged even when no activity is bound; only a bound activity is told
        // through requestFail.
        AppLog.logAlert("Failed to receive scanner quotes!" + Arrays.toString(messageRows));
        ScannerActivity activity = activity();
        if (activity != null) {
            activity.requestFail(messageRows);
        }
    }

    @Override
    protected void onActivityDestroy(Activity activity) {
        super.onActivityDestroy(activity);
        logic.onDetach();
    }

    /**
     * Binds the activity's table view before the base class runs its attach handling.
     */
    @Override
    protected void onActivityAttached(Activity activity) {
        ((ScannerActivity) activity).bindTable();
        super.onActivityAttached(activity);
    }

    /**
     * Unbinds the activity's table view before the base class runs its detach handling.
     */
    @Override
    protected void onActivityDetached(Activity activity) {
        ((ScannerActivity) activity).unbindTable();
        super.onActivityDetached(activity);
    }

    @Override
    protected void onSubscribed() {
        // The table logic is attached before the base subscribe handling runs.
        logic.onAttached();
        super.onSubscribed();
        SubscriptionManager.addSubscription(this);
        AppLog.logWithFlag("Scanner quotes subscribed", true);
    }

    @Override
    protected void onUnsubscribe() {
        super.onUnsubscribe();
        // The logic is detached only after the base unsubscribe handling has finished.
        logic.onDetach();
        AppLog.logWithFlag("Scanner quotes unsubscribed", true);
    }

    /**
     * Notifies the bound activity that it was resubscribed
     */
    @Override
    public void resubscribeAll() {
        // After everything is resubscribed, the bound activity is told so that it can request
        // again.
        super.resubscribeAll();
        ScannerActivity activity = activity();
        if (activity != null) {
            activity.resubscribed();
        }
    }

}
