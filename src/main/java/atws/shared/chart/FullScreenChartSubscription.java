/*
 * Ties a contract record to a RecordDispatcher for a full-screen chart. The constructor registers
 * the contract's spec and record with the ChartSubscription behind the activity helper, while the
 * dispatcher itself is supplied later through setSubscription. attach points the dispatcher at a
 * host, and subscribe and unsubscribe register it with the contract, so setSubscription must come
 * before any of these.
 */
package atws.shared.chart;

import android.app.Activity;

import app.control.ContractRecord;
import app.core.AppLog;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.DelegatingActivityHelper;
import atws.shared.recordupdate.RecordDispatcher;
import atws.shared.recordupdate.RecordListener;

public class FullScreenChartSubscription {
    private final DelegatingActivityHelper activityHelper;
    private RecordDispatcher subscription;
    private final ContractRecord contract;

    public RecordDispatcher getSubscription() {
        return subscription;
    }

    public void setSubscription( RecordDispatcher subscription ) {
        this.subscription = subscription;
    }

    public FullScreenChartSubscription( DelegatingActivityHelper host, ContractRecord contract ) {
        this.contract = contract;
        activityHelper = host;
        getBaseActivity().setKeyAndParam( contract.getContractSpec(), contract );
    }

    public ChartSubscription<?> getBaseActivity() {
        return (ChartSubscription<?>)activityHelper.getDelegate();
    }

    public void attach( ChartActivityHost host ) {
        // Replays the current contract through onEvent so the new listener sees its state without
        // waiting for an update.
        subscription.setListener( host );
        subscription.onEvent( contract );
    }

    public void detach( Activity activity ) {
        // Only clears the listener; the contract subscription stays until unsubscribe.
        subscription.setListener( (RecordListener)null );
    }

    public void subscribe() {
        contract.subscribe( subscription );
        AppLog.logWithFlag( "FullScreenChartSubscription subscribed", true );
    }

    public void unsubscribe() {
        contract.unsubscribe( subscription );
        AppLog.logWithFlag( "FullScreenChartSubscription unsubscribed", true );
    }
}
