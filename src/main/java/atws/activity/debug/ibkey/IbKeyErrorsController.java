/*
 * Drives the debug IbKey errors page: a list fragment of result codes, and an alert when the user
 * picks one. On first creation it adds the list fragment under the tag "errors". After a restore,
 * it finds the existing "errors" and "alert" fragments by tag and registers itself again as their
 * listener. The alert's positive button and the back key both bring the list back. The controller
 * itself has no model.
 */
package atws.activity.debug.ibkey;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyAlertFragment;
import atws.activity.ibkey.IbKeyFragmentController;
import atws.ibkey.IbKeyErrorEntry;

import com.ib.ibkey.model.IbKeyModel;

/**
 * Controller of the debug IbKey errors page.
 */
class IbKeyErrorsController extends IbKeyFragmentController implements IbKeyErrorsFragment.OnErrorSelectedListener {

    /**
     * Registered once, when the class loads, and returned as this controller's name.
     */
    private final static String debugKey = IbKeyModel.registerId("DBG_ERROR");

    @Override protected String getControllerName() {
        return debugKey;
    }

    private IbKeyErrorsFragment errorsFragment;
    /**
     * Only assigned here when a restored "alert" fragment exists.
     */
    private IbKeyAlertFragment alertFragment;

    IbKeyErrorsController(Bundle savedInstanceState, IbKeyActivity activity, int contentLayout) {
        super(savedInstanceState, activity, contentLayout);

        if (savedInstanceState == null) {
            errorsFragment = new IbKeyErrorsFragment();
            getFragmentManager().beginTransaction()
                    .add(contentLayout, errorsFragment, "errors")
                    .commit();
        }
        else {
            FragmentManager fm = getFragmentManager();
            errorsFragment = (IbKeyErrorsFragment)fm.findFragmentByTag("errors");
            alertFragment = (IbKeyAlertFragment)fm.findFragmentByTag("alert");

            if (alertFragment != null) {
                alertFragment.setOnIbKeyAlertFragmentListener(this);
            }
        }

        if (errorsFragment != null) {
            errorsFragment.setOnIbKeyErrorsFragmentListener(this);
        }
    }

    @Override protected IbKeyModel createModel() {
        // No model backs this debug page.
        return null;
    }

    @Override public BackHandling onBackPressed2() {
        BackHandling result = super.onBackPressed2();

        // The list is restored only when the base handling did not already finish with going back.
        if (!result.handledAndBack) {

            // if the errors page is not shown, go back to it instead of leaving
            if (errorsFragment == null || !errorsFragment.isAdded()) {
                showErrorsFragment();
                result = BackHandling.HANDLED_AND_NOTBACK;
            }

        }

        return result;
    }

    private void showErrorsFragment() {
        // The fragment is created lazily and wired to this listener, so clicks reach
        // onErrorSelected.
        if (errorsFragment == null) {
            errorsFragment = new IbKeyErrorsFragment();
            errorsFragment.setOnIbKeyErrorsFragmentListener(this);
        }

        // The "errors" tag must match the one the constructor looks up during a restore.
        replaceFragment(errorsFragment, "errors");
    }

    @Override public void onErrorSelected(IbKeyErrorEntry entry) {
        showErrorAlert(entry);
    }

    @Override public void onPositiveButtonClick(int clickedButton) {
        // Any positive click returns to the list, whichever button id is reported.
        showErrorsFragment();
    }

    @Override public void onNegativeButtonClick(int clickedButton) {
        // do nothing
    }

    @Override protected void onShow() {
    }

    @Override protected void onHide() {
    }

}
