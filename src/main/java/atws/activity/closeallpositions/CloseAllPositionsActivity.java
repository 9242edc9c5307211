/*
 * Runs the close-all-positions screen. It inflates the form, lets both the toolbar's back control
 * and the cancel button act as a back press, and on confirm builds an order from
 * CloseAllPositionsPanel and starts it through the CloseAllPositionsController subscription. The
 * panel's manual and cancel order times survive recreation through the saved-instance Bundle. The
 * panel also saves its state on pause, restores it on resume and clears its inputs on stop. The
 * controller supplies dialogs 110 and 113.
 */
package atws.activity.closeallpositions;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import account.Account;
import app.control.Control;
import af.contract.ContractLookupRequest;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.closeallpositions.CloseAllPositionsController;
import atws.shared.activity.closeallpositions.CloseAllPositionsPanel;
import atws.shared.activity.closeallpositions.NoLimitPriceException;
import atws.shared.activity.orderparam.OrderMarker;
import atws.shared.connection.Providers;
import atws.shared.dialogs.DetailedErrorDialog;
import atws.shared.localization.AppResources;
import atws.shared.ui.TwsToolbar;

public class CloseAllPositionsActivity extends BaseActivity<CloseAllPositionsController<CloseAllPositionsActivity>> implements OrderMarker {
    /**
     * Resolved lazily by getSubscription: first an existing subscription found by
     * locateSubscription, otherwise a new controller under the same key.
     */
    private CloseAllPositionsController<CloseAllPositionsActivity> m_subscription;
    /**
     * Set only in onCreateGuarded, so the lifecycle callbacks below check it for null before using
     * it.
     */
    private CloseAllPositionsPanel m_logic;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.closeAllPositionsKey;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        ViewGroup container = inflate(R.layout.close_all_positions);
        setContentView(container);

        TwsToolbar toolbar = getTwsToolbar();
        toolbar.setTitleText(AppResources.getString(R.string.CLOSE_ALL_POSITIONS));

        // One listener serves both the toolbar navigation view and the cancel button, so each
        // behaves like the system back press.
        View.OnClickListener finishClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };
        toolbar.getNavigationView().setOnClickListener(finishClickListener);

        View cancel = container.findViewById(R.id.cap_cancel);
        cancel.setOnClickListener(finishClickListener);

        View confirm = container.findViewById(R.id.cap_confirm);
        confirm.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While any account is pending, the click only starts full authentication and
                // nothing is sent, so the user has to confirm again afterwards.
                if( Providers.getAppFacade().hasPendingAccounts() ) {
                    startFullAuthIfNeeded();
                    return;
                }
                transmitMessage();
            }
        });

        // These keys match the ones written in onSaveInstanceStateGuarded. On a first launch the
        // Bundle is null, so the panel receives null for both times.
        String manualOrderTime = savedInstanceState != null ? savedInstanceState.getString("atws.cap.order.time.extra") : null;
        String cancelOrderTime = savedInstanceState != null ? savedInstanceState.getString("atws.cap.order.cancel.time.extra") : null;
        m_logic = new CloseAllPositionsPanel(this, container, manualOrderTime, cancelOrderTime);

        // Dialog 163 is shown only on a fresh start, not when the activity is recreated from saved
        // state, and only when the selected account passes Account.isVisibleAccount.
        if (savedInstanceState == null && Account.isVisibleAccount(Control.getInstance().getSelectedAccount() )) {
            showDialog(163);
        }
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        outState.putString("atws.cap.order.time.extra", m_logic.getManualOrderTime());
        outState.putString("atws.cap.order.cancel.time.extra", m_logic.getCancelOrderTime());
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    public CloseAllPositionsController<CloseAllPositionsActivity> getSubscription() {
        if (m_subscription == null) {
            m_subscription = locateSubscription();
        }
        if (m_subscription == null) {
            // Built with createSubscriptionKey, so a later locateSubscription can find this same
            // controller.
            m_subscription = new CloseAllPositionsController<CloseAllPositionsActivity>(createSubscriptionKey());
        }
        return m_subscription;
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        if( m_logic != null )
            m_logic.restoreState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if( m_logic != null )
            m_logic.saveState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Android calls onPause before onStop, so saveState has already run by the time the inputs
        // are reset here.
        if( m_logic != null )
            m_logic.resetInputs();
    }

    private void transmitMessage(){
        try {
            // If buildOrder throws NoLimitPriceException, startRequest is never reached and only
            // the toast below is shown.
            ContractLookupRequest msg = m_logic.buildOrder();       
            getSubscription().startRequest(msg);
        } catch (NoLimitPriceException e) {
            Toast.makeText(this, AppResources.getString(R.string.CAP_SELECT_VALID_LIMIT_PRICE), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // The message is filled in only for id 113 when the dialog is a DetailedErrorDialog. A
        // missing "cap_error_message" becomes an empty string rather than null.
        if( id == 113 
                && dialog instanceof DetailedErrorDialog ) {
            DetailedErrorDialog errorDialog = ((DetailedErrorDialog)dialog);
            String message = args.getString("cap_error_message");
            errorDialog.setMessage(message==null?"":message);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Id 110 returns the controller's task-result dialog and id 113 is built by the controller
        // from args; any other id goes to the base class.
        if (id == 110) {
            return getSubscription().getTaskResult();
        } else if( id == 113 ) {
            return getSubscription().createErrorDialog(this, args);
        } 
        return super.onCreateDialog(id, args);
    }

    @Override
    protected boolean showNavMenu(){
        return true;
    }

    @Override
    protected String privacyModeWarningText() {
        return AppResources.getString(R.string.PRIVACY_MODE_WARNING_ORDER_OR_ALERT);
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back; 
    }

    @Override
    protected int privacyModeWarningDialogId() {
        // The privacy-mode warning from privacyModeWarningText is shown under dialog id 151.
        return 151;
    }
}
