/*
 * Shows the second-authentication help screen. A fragment host controller creates the help
 * fragment, builds no model, and does nothing on show or hide. The controller is named by an id
 * registered when the class loads.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyFragmentHostController;

import com.ib.ibkey.model.IbKeyModel;

/**
 * Activity which explains why second authentication cannot be enabled when user ibkey is already enabled on particular device
 */
public class IbKeySecondAuthHelpActivity extends IbKeyActivity<IbKeyFragmentHostController<IbKeyModel, IbKeySecondAuthHelpFragment>> {

    /**
     * Registered once, when the class is initialised; the id returned becomes the controller's
     * name.
     */
    private static final String TRANSACTION_PREFIX = IbKeyModel.registerId("SAHLP");

    @Override protected IbKeyFragmentHostController<IbKeyModel, IbKeySecondAuthHelpFragment> createController(Bundle savedInstanceState, IbKeyActivity activity, int layoutResId) {
        return new IbKeyFragmentHostController<IbKeyModel, IbKeySecondAuthHelpFragment>(savedInstanceState, activity, layoutResId) {
            // Delegates to createHelpFragment, which builds a plain fragment with no arguments.
            @Override protected IbKeySecondAuthHelpFragment createFragment() {
                return createHelpFragment();
            }

            protected IbKeySecondAuthHelpFragment createHelpFragment() {
                return new IbKeySecondAuthHelpFragment();
            }

            @Override protected String getControllerName() {
                return TRANSACTION_PREFIX;
            }

            @Override protected IbKeyModel createModel() {
                // This screen needs no model, so none is created.
                return null;
            }

            @Override protected void onShow() {
            }

            @Override protected void onHide() {}
        };
    }

    /**
     * Returning true lets the screen open in every mode without any check.
     */
    @Override protected boolean allowedToShow() {
        return true;// Allow to show for all modes
    }
}
