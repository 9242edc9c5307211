/*
 * Hosts the IbKey challenge screen. It reads the launch intent to pick one of three flows
 * (seamless-auth notification, usual login challenge, or contact-us PIN), builds
 * IbKeyChallengeParams for that flow, and passes them to an IbKeyChallengeController. It also
 * supplies the overflow items: help, theme choice and problem report. A theme choice is stored in
 * application settings, applied, and followed by recreating the activity. Subclasses can swap the
 * controller through the four-argument createController.
 */
package atws.activity.ibkey.challenge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import app.core.AppLog;

import atws.activity.config.ConfigLogic;
import atws.activity.ibkey.IbKeyActivity;
import atws.app.R;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.localization.AppResources;
import atws.shared.log.LogUploader2;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class IbKeyChallengeActivity extends IbKeyActivity<IbKeyChallengeController> {
    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_notitle_nofyi_back_3dot;
    }

    @Override
    protected void setIbKeyTheme() {
        // The transparent-title theme variant is picked to match the current dark or light
        // setting.
        setTheme(UiUtils.isDarkTheme() ?
                R.style.IbKeyThemeDarkTransparentTitle :
                R.style.IbKeyThemeLightTransparentTitle);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // 133 is the dialog id that the theme menu item passes to showDialog, so the two values
        // must stay equal.
        if (id == 133) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The stored theme string is parsed as the checked index, so index 0 is light and 1 is
            // dark.
            builder.setTitle(R.string.THEME)
                    .setSingleChoiceItems(new String[]{AppResources.getString(R.string.LIGHT_THEME), AppResources.getString(R.string.DARK_THEME)},
                            Integer.valueOf(ApplicationSettings.instance.getTheme()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The chosen position is saved back as a string, so picking
                                    // Dark stores "1", which the next Integer.valueOf reads as
                                    // index 1.
                                    String value = Integer.toString(which);
                                    ApplicationSettings.instance.setTheme(value);
                                    ConfigLogic.applyTheme(value, IbKeyChallengeActivity.this);
                                    dialog.dismiss();
                                    // Recreating rebuilds the activity so the newly stored theme
                                    // is used for its views.
                                    recreate();
                                }
                            });
            return builder.create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected IbKeyChallengeController createController(Bundle state, IbKeyActivity activity, int containerId) {
        Intent intent = getIntent();
        String seamlessAuthUrl = intent.getStringExtra("atws.auth.seamless.auth_url");
        AppLog.warn("IbKeyChallengeActivity.initController() seamlessAuthUrl=" + seamlessAuthUrl);
        IbKeyChallengeParams params;
        // A seamless URL takes priority over a challenge extra, and a challenge over the
        // contact-us case. Both the seamless flow and the fallback pass a null challenge.
        if (AppLog.isNotEmpty(seamlessAuthUrl)) {
            // SeamlessAuthSupport Notification state
            long notificationTime = intent.getLongExtra("atws.auth.seamless.notification_time", System.currentTimeMillis());
            params = new IbKeyChallengeParams(null)
                    .setSeamlessAuthUrl(seamlessAuthUrl)
                    .setSeamlessArrivalTime(notificationTime);
        }
        else if (AppLog.isNotEmpty(intent.getStringExtra("atws.auth.challenge"))) {
            // Usual login state
            params = new IbKeyChallengeParams(intent.getStringExtra("atws.auth.challenge"))
                    .setSecondaryChallenge(intent.getStringExtra("atws.auth.verifier"))
                    .setFirstUser(intent.getBooleanExtra("atws.form.login.ro", false))
                    .setPasscodeEnabled(intent.getBooleanExtra("atws.auth.multiplesecondfactor", false));
        }
        else {
            // Contact US single Pin state
            params = new IbKeyChallengeParams(null)
                    .setIgnoreChallenge(intent.getBooleanExtra("atws.auth.contact.us.pin", false));
        }
        // Delegates to the overridable overload so subclasses only change how the controller is
        // built, not how the params are read.
        return createController(state, activity, containerId, params);
    }

    // overridable so subclasses can supply their own controller
    protected IbKeyChallengeController createController(Bundle state, IbKeyActivity activity, int containerId, IbKeyChallengeParams params) {
        return new IbKeyChallengeController(state, activity, containerId, params);
    }

    @Override
    public List<PageConfigItem<? extends Object>> configItemsList() {
        // A new list is built on each call, holding the help, theme and report actions in that
        // order.
        List<PageConfigItem<? extends Object>> list = new ArrayList<>();

        Runnable helpDialogRunnable = new Runnable() {
            @Override
            public void run() {
                // Help is delegated to the controller rather than handled by the activity.
                controller().showHelp();
            }
        };
        list.add(new PageConfigItem<Object>(AppResources.getString(R.string.IBKEY_HELP), PageConfigItem.ItemType.ACTION, helpDialogRunnable, null,
                null));

        Runnable themeDialogRunnable = new Runnable() {
            @Override
            public void run() {
                // Opens the theme chooser built in onCreateDialog under the same id.
                showDialog(133);
            }
        };
        list.add(new PageConfigItem<Object>(AppResources.getString(R.string.THEME), PageConfigItem.ItemType.ACTION, themeDialogRunnable, null,
                null));

        Runnable reportRunnable = new Runnable() {
            @Override
            public void run() {
                LogUploader2.showReportDialog(IbKeyChallengeActivity.this, false, true);
            }
        };
        // Only the report item passes a non-null last argument.
        list.add(new PageConfigItem<Object>(AppResources.getString(R.string.REPORT_PROBLEM), PageConfigItem.ItemType.ACTION, reportRunnable, null,
                "UploadDiagnostics"));

        return list;
    }
}
