/*
 * Shows the IbKey help screen, an activity that always allows itself to show. Its controller is an
 * anonymous IbKeyFragmentHostController that puts a single IbKeyHelpFragment into the container,
 * has no model, and does nothing on show or hide. The controller name is the id that
 * IbKeyModel.registerId returns for "HLP", computed once when the class is loaded.
 */
package atws.activity.ibkey.challenge;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;
import atws.activity.ibkey.IbKeyFragmentHostController;

import com.ib.ibkey.model.IbKeyModel;

public class IbKeyHelpActivity extends IbKeyActivity<IbKeyFragmentHostController<IbKeyModel, IbKeyHelpFragment>> {

    private static final String TRANSACTION_PREFIX = IbKeyModel.registerId("HLP");

    @Override
    protected boolean allowedToShow() {
        return true;
    }

    @Override
    protected IbKeyFragmentHostController<IbKeyModel, IbKeyHelpFragment> createController(Bundle state, IbKeyActivity activity, int containerId) {
        return new IbKeyFragmentHostController<IbKeyModel, IbKeyHelpFragment>(state, activity, containerId) {

            @Override protected IbKeyHelpFragment createFragment() {
                return createHelpFragment();
            }

            // Kept as a separate method so the fragment can be supplied from one overridable
            // place.
            protected IbKeyHelpFragment createHelpFragment() {
                return new IbKeyHelpFragment();
            }

            @Override
            protected String getControllerName() {
                return TRANSACTION_PREFIX;
            }

            @Override
            protected IbKeyModel createModel() {
                // The help screen has no model, so null is returned.
                return null;
            }

            @Override protected void onShow() {
            }

            @Override protected void onHide() {
            }
        };
    }
}
