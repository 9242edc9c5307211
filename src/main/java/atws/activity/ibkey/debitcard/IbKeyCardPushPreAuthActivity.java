/*
 * Starts and hosts the push pre-authorization flow in its own task and hands the screens to a
 * PushPreAuthController. createStartIntent packs the activation code, title, description and
 * switch token into one bundle through PushPreAuthController.createArguments and stores it under
 * ARGUMENTS. createController reads that bundle back from the launching intent.
 */
package atws.activity.ibkey.debitcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.core.AppLog;

import atws.activity.ibkey.IbKeyActivity;

/**
 * Activity running in a separate task showing
 * incoming pre-authorization details.
 */
public class IbKeyCardPushPreAuthActivity extends IbKeyActivity<PushPreAuthController> {
    /**
     * Extra key shared by createStartIntent and createController.
     */
    private static final String ARGUMENTS = "atws.activity.ibkey.debitcard.Arguments";

    public static Intent createStartIntent(Context context, String activationCode, String title, String description, String switchToken) {
        Intent intent = new Intent(context, IbKeyCardPushPreAuthActivity.class);
        Bundle bundle = PushPreAuthController.createArguments(activationCode, title, description, switchToken);
        intent.putExtra(ARGUMENTS, bundle);
        return intent;
    }

    public static void startIbKeyCardPushPreAuthActivity(Context context, String activationCode, String title, String description, String switchToken) {
        context.startActivity(createStartIntent(context, activationCode, title, description, switchToken));
    }

    @Override
    protected boolean runInSeparateTask() {
        return true;
    }

    @Override
    protected PushPreAuthController createController(Bundle rootBundle, IbKeyActivity activity, int drawerItemId) {
        AppLog.warn("IbKeyCardPushPreAuthActivity.initController()");

        // Reads the bundle that createStartIntent stored in the intent that launched this
        // activity.
        Bundle bundle = getIntent().getBundleExtra(ARGUMENTS);

        return new PushPreAuthController(rootBundle, activity, drawerItemId, bundle);
    }
}
