/*
 * Shows a debug screen listing IbKey result codes and sets the window title from a template before
 * the base activity's creation runs.
 */
package atws.activity.debug.ibkey;

import android.os.Bundle;

import atws.activity.ibkey.IbKeyActivity;

import text.TextTemplates;

/**
 * Debug activity showing the list of possible IbKey result codes.
 */
public class IbKeyErrorsActivity extends IbKeyActivity<IbKeyErrorsController> {

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // The title is formatted with the "${keyApp}" key before super.onCreateGuarded, so the
        // title is already set when the base class starts its setup.
        setTitle(TextTemplates.format(getTitle().toString(), new String[]{"${keyApp}"}));

        super.onCreateGuarded(savedInstanceState);
    }

    @Override
    protected IbKeyErrorsController createController(Bundle savedInstanceState, IbKeyActivity activity, int contentLayout) {
        return new IbKeyErrorsController(savedInstanceState, activity, contentLayout);
    }
}
