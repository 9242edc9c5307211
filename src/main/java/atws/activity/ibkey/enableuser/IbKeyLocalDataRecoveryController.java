/*
 * Runs the recovery flow for lost local key data by plugging a local-data recovery model and a
 * start screen with the local-data-deleted message into the recovery base controller. Leaving the
 * flow, by a back press the base leaves unhandled or by dismiss, records in application settings
 * that the recovery dialog was declined. A fallback change restarts the flow through
 * IbKeyRecoveryActivity.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.app.R;
import atws.shared.persistent.ApplicationSettings;

import com.ib.ibkey.model.IbKeyModel;
import com.ib.ibkey.model.IbKeyModelAction;
import com.ib.ibkey.model.RecoveryModel;

class IbKeyLocalDataRecoveryController extends IbKeyRecoveryBaseController implements IbKeyEnableUserInfoFragment.OnContinueListener {
    @Override
    protected IbKeyModel createModel() {
        return showInfoFragment();
    }

    @Override
    protected String getControllerName() {
        return RecoveryModel.TAG;
    }

    /**
     * Despite its name, this only builds the recovery model for the transaction id, which
     * createModel returns.
     */
    protected IbKeyModelAction showInfoFragment() {
        return getResourceHelper().createLocalDataRecoveryModel(getTransactionId());
    }

    IbKeyLocalDataRecoveryController(Bundle savedInstanceState, IbKeyActivity activity, int containerId, Bundle extras) {
        super(savedInstanceState, activity, containerId, extras);
    }

    @Override
    protected IbKeyStartRecoveryFragment createStartRecoveryFragment() {
        return IbKeyStartRecoveryFragment.createFragment(R.string.IBKEY_RECOVERY_LOCAL_DATA_DELETED);
    }
    
    @Override
    protected void onFallbackChanged(boolean fallbackToIbKey) {
        IbKeyRecoveryActivity.startIbKeyRecoveryActivity(getActivity(), fallbackToIbKey);
    }

    @Override
    public IbKeyFragmentController.BackHandling onBackPressed2() {
        IbKeyFragmentController.BackHandling bh = super.onBackPressed2();
        if (!bh.handled) {
            ApplicationSettings.instance.setIbKeyRecoveryDialogDeclined(true);
            // Marking the press handled-and-back still lets the activity go back after the
            // declined flag is stored.
            bh = IbKeyFragmentController.BackHandling.HANDLED_AND_BACK;
        }
        return bh;
    }

    @Override
    public void onDismissClicked() {
        ApplicationSettings.instance.setIbKeyRecoveryDialogDeclined(true);
        super.onDismissClicked();
    }
}
