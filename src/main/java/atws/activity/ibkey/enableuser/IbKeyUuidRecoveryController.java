/*
 * Runs the recovery flow for a changed UUID by plugging a UUID recovery model and a start screen
 * with the UUID-changed message into the recovery base controller. Completing recovery clears the
 * UUID-recovery-needed flag, while leaving by an unhandled back press or by dismiss sets the
 * UUID-recovery-declined flag instead. A fallback change restarts the flow through
 * IbKeyUuidRecoveryActivity.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.shared.persistent.ApplicationSettings;

import com.ib.ibkey.model.IbKeyModel;
import com.ib.ibkey.model.IbKeyModelAction;
import com.ib.ibkey.model.UrcRecoveryModel;

class IbKeyUuidRecoveryController extends IbKeyRecoveryBaseController {
    @Override
    protected IbKeyModel createModel() {
        return showInfoFragment();
    }

    @Override
    protected String getControllerName() {
        // Uses UrcRecoveryModel.urcType as the controller name rather than a TAG constant.
        return UrcRecoveryModel.urcType;
    }

    /**
     * Despite its name, this only builds the UUID recovery model for the transaction id, which
     * createModel returns.
     */
    protected IbKeyModelAction showInfoFragment() {
        return getResourceHelper().createUuidRecoveryModel(getTransactionId());
    }

    IbKeyUuidRecoveryController(Bundle savedInstanceState, IbKeyActivity activity, int containerId, Bundle extras) {
        super(savedInstanceState, activity, containerId, extras);
    }
    
    @Override
    protected IbKeyStartRecoveryFragment createStartRecoveryFragment() {
        return IbKeyStartRecoveryFragment.createFragment(R.string.IBKEY_RECOVERY_UUID_CHANGED);
    }
    
    @Override
    protected void onRecoveryComplete() {
        // A successful activation in IbKeyEnableUserController clears this same flag.
        ApplicationSettings.instance.setIbKeyUuidRecoveryNeeded(false);
    }
    
    @Override
    protected void onFallbackChanged(boolean fallbackToIbKey) {
        IbKeyUuidRecoveryActivity.startIbKeyUuidRecoveryActivity(getActivity(), fallbackToIbKey);
    }
    
    @Override
    public IbKeyFragmentController.BackHandling onBackPressed2() {
        IbKeyFragmentController.BackHandling bh = super.onBackPressed2();
        if (!bh.handled) {
            ApplicationSettings.instance.setIbKeyUuidRecoveryDeclined(true);
            // The press is marked handled-and-back, so the activity still goes back once the
            // declined flag is stored.
            bh = IbKeyFragmentController.BackHandling.HANDLED_AND_BACK;
        }
        return bh;
    }

    @Override
    public void onDismissClicked() {
        ApplicationSettings.instance.setIbKeyUuidRecoveryDeclined(true);
        super.onDismissClicked();
    }
}
