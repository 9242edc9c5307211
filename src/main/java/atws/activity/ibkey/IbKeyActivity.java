/*
 * Hosts one IB Key controller of type T in the layout's fragment_holder container and forwards the
 * activity lifecycle to it. The controller comes from createController during onCreateGuarded;
 * start, resume, pause, state saving, destroy, back presses and activity results are then passed
 * to its matching "2" callbacks. When a subclass makes runInSeparateTask return true, the activity
 * skips the base show gating and resume reporting and makes sure the app and log uploader are
 * initialized before creation. In that mode, finishing relaunches the activity into a cleared task
 * that is kept out of the recents list. The overflow menu offers a single report-problem action.
 */
package atws.activity.ibkey;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import app.core.AppLog;
import app.core.PrefixedLogger;

import atws.activity.base.ActivityBootstrap;
import atws.activity.base.BaseFragmentActivity;
import atws.app.R;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.app.DeviceInfo;
import atws.shared.localization.AppResources;
import atws.shared.log.LogUploader;
import atws.shared.log.LogUploader2;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class IbKeyActivity<T extends IbKeyFragmentController> extends BaseFragmentActivity implements PageConfigHost {

    private static final String TITLE = "ScreenTitle";
    /**
     * Set by onResumeGuarded and consumed by onResumeFragments, so the controller's onResume2 runs
     * only when a guarded resume has happened since the last onResumeFragments; the flag is reset
     * after every call.
     */
    private boolean m_onResumeCalled;
    private T m_controller;

    private View m_ellipsis;

    public static final PrefixedLogger LOG = new PrefixedLogger("IB_Key");

    /**
     * Called once from onCreateGuarded after setContentView, with the saved-state bundle (null on
     * first creation) and the container id the controller should place its fragments in.
     */
    protected abstract T createController(Bundle aBundle, IbKeyActivity activity, int containerId);

    protected T controller() {
        return m_controller;
    }

    @Override
    protected boolean reportResumeToPlatform() {
        return !runInSeparateTask();
    }

    @Override
    protected void preOnCreateGuarded(Bundle bundle) {
        if (runInSeparateTask()) {
            final Intent intent = getIntent();
            // finishAndRemoveFromRecentsList relaunches with exactly this flag, so such an
            // instance finishes immediately without calling super, which leaves its cleared task
            // empty and excluded from recents.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) != 0) {
                finish();
                return;
            }

            Bundle extras = intent.getExtras();

            // Bootstrap and log uploader setup run here, before the base creation, and the
            // uploader is initialized only when no instance exists yet.
            ActivityBootstrap.ensureInitialized();
            if (LogUploader.getInstance() == null) {
                LogUploader.initialize();
            }

            // Logs the extra keys as a list, or "null" when the intent has no extras.
            LOG.logInfo(getClass().getSimpleName() + ".preOnCreateGuarded() intent.getExtras=" + (extras != null ? (extras + "; keys=" + new ArrayList<>(extras.keySet())) : "null"));
        }
        super.preOnCreateGuarded(bundle);
    }

    @SuppressWarnings({"SimplifiableIfStatement", "RedundantIfStatement"})
    @Override
    protected boolean allowedToShow() {
        if (runInSeparateTask()) {
            return true;
        }
        return super.allowedToShow();
    }

    protected boolean runInSeparateTask() {
        return false;
    }

    @Override
    protected void onCreateGuarded(Bundle bundle) {
        // Orientation and theme are applied before super.onCreateGuarded and setContentView,
        // because a theme set after inflation would not affect the views.
        lockPortraitIfPhone();
        setIbKeyTheme();
        super.onCreateGuarded(bundle);
        if (bundle != null) {
            // Restores the title stored by onSaveInstanceStateGuarded; a title that was empty when
            // saved comes back as an empty string.
            setTitle(bundle.getString(TITLE));
        }
        setContentView(R.layout.ibkey_activity);
        setupBackPressed();
        // m_controller stays null until this point, which is why the lifecycle callbacks below
        // check it before forwarding.
        m_controller = createController(bundle, this, R.id.fragment_holder);
        m_ellipsis = findViewById(R.id.vertical_ellipsis_icon_id);
    }

    protected void lockPortraitIfPhone() {
        // Portrait is forced only when the device is neither a tablet nor a large screen;
        // otherwise the orientation is left free.
        if (!UiUtils.isTablet(this) && !UiUtils.isLargeScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    protected void setupBackPressed() {
        // Routes the toolbar navigation icon through onBackPressed, so the controller gets the
        // same chance to consume the event as with the hardware back key.
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back_3dot;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (m_controller != null) {
            m_controller.onStart2();
        }
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        m_onResumeCalled = true;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (m_onResumeCalled) {
            if (m_controller != null) {
                m_controller.onResume2();
            }
        }
        m_onResumeCalled = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (m_controller != null) {
            m_controller.onPause2();
        }
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle bundle) {
        if (m_controller != null) {
            // The controller saves its state first; the title is then stored as an empty string
            // when it has no text, so a restore never sets a null title from this key.
            m_controller.onSaveInstanceState(bundle);
        }
        CharSequence title = getTitle();
        bundle.putString(TITLE, AppLog.hasText(title) ? title.toString() : "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (m_controller != null) {
            // isFinishing lets the controller distinguish a final destroy from one caused by
            // recreation, such as a configuration change.
            m_controller.onDestroy2(isFinishing());
        }
    }

    @Override
    public void onBackPressed() {
        // With no controller, the default back handling runs; otherwise the propagate field of the
        // controller's result decides whether the activity also handles the back event.
        if (m_controller == null || m_controller.onBackPressed2().propagate) {
            super.onBackPressed(); // let the activity handle the back event
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void supportFinishAfterTransition() {
        if (runInSeparateTask()) {
            finishAndRemoveFromRecentsList();
        } else {
            super.supportFinishAfterTransition();
        }
    }

    @Override
    protected void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        super.onActivityResultGuarded(requestCode, resultCode, data);
        // Unlike the other callbacks, this one does not check for null, so it expects
        // onCreateGuarded to have created the controller already.
        m_controller.onActivityResult2(requestCode, resultCode, data);
    }

    public void finishAndRemoveFromRecentsList() {
        // On Lollipop and later, this starts a new instance of the same class with the current
        // extras in a new, cleared task that is excluded from recents and has no animation.
        // preOnCreateGuarded then finishes that instance at once when runInSeparateTask is true.
        // Older versions simply finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Intent restartIntent = new Intent(this, getClass());
            restartIntent.putExtras(getIntent());
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(restartIntent);
        } else {
            finish();
        }
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    protected void setIbKeyTheme() {
        setTheme(UiUtils.isDarkTheme() ? R.style.IbKeyThemeDark : R.style.IbKeyThemeLight);
    }

    public void show3dot(boolean show) {
        // m_ellipsis is null before onCreateGuarded has run, so the call does nothing in that
        // case.
        if(m_ellipsis != null) {
            UiUtils.setVisibleOrGone(m_ellipsis, show);
        }
    }

    @Override
    public List<PageConfigItem<? extends Object>> configItemsList() {
        // Builds a one-item list whose ACTION item opens the problem-report dialog for this
        // activity under the "UploadDiagnostics" key.
        List<PageConfigItem<? extends Object>> rv = new ArrayList<>();
        Runnable uploadDiagnosticsAction = new Runnable() {
            @Override
            public void run() {
                LogUploader2.showReportDialog(IbKeyActivity.this, false, true);
            }
        };
        rv.add(new PageConfigItem<>(AppResources.getString(R.string.REPORT_PROBLEM), PageConfigItem.ItemType.ACTION, uploadDiagnosticsAction, null, "UploadDiagnostics"));
        return rv;
    }

    @Override
    protected boolean bindToLoginSubscription() {
        return false;
    }

}
