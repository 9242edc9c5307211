/*
 * Turns a view intent into the new-password flow: createController requires Intent.ACTION_VIEW,
 * takes the intent's URI path as a session ID and hands it to IbKeyNewPasswordController, and any
 * other action closes the activity without a controller.
 */
package atws.activity.ibkey.newpassword;

import android.content.Intent;
import android.os.Bundle;

import app.core.AppLog;

import atws.activity.ibkey.IbKeyActivity;

public class IbKeyNewPasswordActivity extends IbKeyActivity<IbKeyNewPasswordController> {
    @Override
    protected boolean runInSeparateTask() {
        return true;
    }

    @Override
    protected IbKeyNewPasswordController createController(Bundle savedInstanceState, IbKeyActivity ibKeyActivity, int transactionId) {
        if (!Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            AppLog.logAlert("IbKeyNewPasswordActivity has been started without Intent.ACTION_VIEW.");
            finish();
            return null;
        }
        String sessionId = getIntent().getData().getPath();
        // A path of "/abc" becomes session ID "abc"; an empty path, or one without the leading
        // slash, is used unchanged and only logged.
        if (!sessionId.isEmpty() && sessionId.charAt(0) == '/') {
            sessionId = sessionId.substring(1);
        } else {
            LOG.info("IbKeyNewPasswordActivity is started and received \"path\" (" + sessionId + ") doesn't start with \"/\" character. Use \"path\" as is for \"session ID\".");
        }
        return new IbKeyNewPasswordController(savedInstanceState, ibKeyActivity, transactionId, sessionId);
    }

}
