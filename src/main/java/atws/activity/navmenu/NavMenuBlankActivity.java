/*
 * Works as a near-empty launch point that picks and starts the first real screen. On a fresh
 * create, openDestinationActivity checks the ClientManager session state in a fixed order and
 * starts the matching activity, or logs out when none fits. allowedToShow starts the navigation's
 * default activity when this screen comes back into view without a collapse in progress and not on
 * its first open. While resumed, a trouble-report area appears after one second, and its
 * log-upload button sends an automated log.
 */
package atws.activity.navmenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import app.core.AppLog;

import app.control.Control;
import app.control.DisconnectReason;

import atws.activityhelper.ActivityHelper;
import atws.activityhelper.RootActivity;
import atws.activity.alerts.AlertsListActivity;
import atws.activity.base.ActivityCollapser;
import atws.activity.base.ActivityMarker;
import atws.activity.base.BaseActivity;
import atws.activity.base.Describable;
import atws.activity.homepage.HomepageActivity;
import atws.activity.links.LinksListActivity;
import atws.activity.menu.ActivityNavMenuHandler;
import atws.activity.partitions.PartitionedPortfolioActivity;
import atws.activity.pdf.PdfContractActivity;
import atws.activity.portfolio.PortfolioActivity;
import atws.activity.quotes.QuotesActivity;
import atws.activity.scanners.ScannersListActivity;
import atws.app.ClientManager;
import atws.app.R;
import atws.shared.activity.base.ContentHost;
import atws.shared.connection.Providers;
import atws.shared.fyi.FyiListLogic;
import atws.shared.log.LogUploader2;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.PersistentStore;
import atws.shared.app.LogoutManager;
import atws.shared.util.UiUtils;

public class NavMenuBlankActivity extends BaseActivity implements ActivityMarker, Describable, ContentHost {

    /**
     * Three states: captured from ActivityCollapser only on a cold start, or null, which makes
     * allowedToShow ask the collapser live. allowedToShow resets it to null after each use.
     */
    private Boolean m_collapsing;
    private View m_troubleContainer;
    private Handler m_handler;
    private final static int ONE_SEC = 1000;

    private final Runnable UPLOAD_FAILED_TASK = new Runnable() {
        @Override
        public void run() {
            UiUtils.createLogUploadFailedDialog(NavMenuBlankActivity.this).show();
        }
    };

    @Override
    protected boolean allowedToCreate(boolean coldStart) {
        if (coldStart) {
            m_collapsing = ActivityCollapser.getInstance().isCollapsing();
        }
        // Creation is decided by the base class's allowedToShow; this class's override, with its
        // relaunch logic, is not run here.
        return super.allowedToShow();
    }

    private boolean m_firstOpen;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.nav_menu_blank_activity);
        m_handler = new Handler();
        m_troubleContainer = findViewById(R.id.trouble_report_container);

        // A null bundle means a fresh create rather than a recreation, and only then is a
        // destination started. m_firstOpen stops the first allowedToShow from also starting the
        // default activity.
        if (savedInstanceState == null) {
            openDestinationActivity(this);
            m_firstOpen = true;
        }
    }

    @Override
    protected boolean allowedToShow() {
        // Uses the value captured at cold start when present, else the live collapser state.
        // Example: after a cold start with no collapse, the first show only clears the flags; a
        // later show with the collapser idle and m_firstOpen false starts defaultActivityClass.
        if ((m_collapsing != null && !m_collapsing) || (m_collapsing == null && !ActivityCollapser.getInstance().isCollapsing())) {
            if (!m_firstOpen) {
                // not collapsing and not the first open: open the default activity as for non-collapsing mode
                Intent intent = new Intent(this, Providers.getNavigation().defaultActivityClass());
                intent.putExtra("from_nav_menu", true);
                startActivity(intent);
                AppLog.log("restoring NavMenuBlankActivity when not collapsing - open QuotesActivity");
            }
        }
        // Both flags are one-shot, so every later show consults the collapser live and counts as a
        // repeat open.
        m_collapsing = null;
        m_firstOpen = false;
        return super.allowedToShow();
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        hideTroubleArea();
        // hideTroubleArea has just removed any pending post, so at most one delayed show is
        // queued, and the area appears only if the activity stays resumed for 1000 ms.
        if (m_handler != null) m_handler.postDelayed(m_showTrouble, ONE_SEC);
    }

    private void hideTroubleArea() {
        // Cancelling here stops the delayed runnable from showing the area after the activity has
        // paused.
        if (m_handler != null) m_handler.removeCallbacks(m_showTrouble);
        if (m_troubleContainer != null) m_troubleContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideTroubleArea();
    }

    private Runnable m_showTrouble = new Runnable() {
        @Override
        public void run() {
            m_troubleContainer.setVisibility(View.VISIBLE);
            AppLog.log("Trouble Aarea shown on NAV Blank !");
        }
    };

    /**
     * The checks run in a fixed order and the first true one wins; for example, portfolio mode
     * opens a portfolio screen even when the client is also initialized. Only the any-session
     * branch uses the stored last active screen, and when no branch matches the user is logged
     * out.
     */
    public static void openDestinationActivity(AppCompatActivity activity) {
        ClientManager clientManager = ClientManager.initAlertService();
        if (clientManager.isPortfolioMode()) {
            openPortfolio(activity);
        } else if (clientManager.isInitialized()) {
            openFreeQuotes(activity);
        } else if (clientManager.isPrimarySession()) {
            openFreeScanners(activity);
        } else if (clientManager.isSecondarySession()) {
            openFreeResearch(activity);
        } else if (clientManager.isSsoSession()) {
            openFreeAlerts(activity);
        } else if (clientManager.isDemoSession()) {
            openFreePdf(activity);
        } else if (clientManager.isAnySession()) {
            PersistentStore store = UserPersistentStorage.getInstance();
            Class<?> t = store != null ? store.getLastActiveActivity() : null;
            if (t == null) t = HomepageActivity.class;
            boolean hpAllowed = HomepageActivity.isHomePageAllowed();
            // Home page is forced when there is no store or the store says it has not been shown
            // yet.
            boolean forceHomePage = store != null ? !store.isShownHomePage() : true;
            Intent intent = Control.getInstance().features().isFyiStartEnabled() ? FyiListLogic.createFyiIntent(activity) : null;
            // An allowed, not-yet-shown home page overrides both the last active screen and the
            // FYI start intent.
            if (hpAllowed && forceHomePage) {
                t = HomepageActivity.class;
                intent = null;

            }
            // Names are compared through AppLog.equalsIgnoreEmpty. The home page fallback clears
            // the FYI intent, but the option-exercise fallback does not. Example: FYI start
            // enabled and last screen option exercise while disabled sets t to QuotesActivity, yet
            // the FYI intent is still the one started.
            if (!hpAllowed && AppLog.equalsIgnoreEmpty(t.getName(), HomepageActivity.class.getName())) {
                // if previous Activity was Home Page and Home Page is not allowed then we will use Portfolio as default initial page
                t = Control.getInstance().features().isPartitionedPortfolio() ? PartitionedPortfolioActivity.class : PortfolioActivity.class;
                AppLog.info("Homepage is not allowed. " + t + " will be used instead");
                intent = null;
            } else if (Control.getInstance().features().isOptionExerciseDisabled() && AppLog.equalsIgnoreEmpty(Providers.getNavigation().optionExerciseActivityClass().getName(), t.getName())) {
                // if previous Activity was options exercise but it's not allowed now then use Quotes Activity
                t = QuotesActivity.class;
                AppLog.info("Option Exercise is not allowed. " + QuotesActivity.class + " will be used instead");
            }
            if (intent == null) {
                // Only when no FYI intent survived is the intent built for the chosen class t.
                intent = ActivityNavMenuHandler.getLastActiveIntent(activity, t);
            }
            intent.putExtra("from_nav_menu", true);
            activity.startActivity(intent);
        } else {
            // no initial activity can be chosen, so log out
            AppLog.debug("Nav blank can not define initial activity. Login cancelled already! Logging out...");
            LogoutManager.logout(DisconnectReason.REGULAR);
        }
    }

    private static void openFreeQuotes(Activity activity) {
        Intent i = new Intent(activity, QuotesActivity.class);
        activity.startActivity(i);
    }

    private static void openFreeScanners(Activity activity) {
        Intent i = new Intent(activity, ScannersListActivity.class);
        activity.startActivity(i);
    }

    private static void openFreeResearch(Activity activity) {
        Bundle b = new Bundle();
        // LinksListActivity receives the link type through this extra key, set here to Research.
        b.putString("atws.activity.links.linksType", "Research");
        Intent i = ActivityHelper.createIntentWithExtras(activity, LinksListActivity.class, b);
        activity.startActivity(i);
    }

    private static void openFreeAlerts(Activity activity) {
        Intent i = new Intent(activity, AlertsListActivity.class);
        activity.startActivity(i);
    }

    private static void openFreePdf(Activity activity) {
        Intent i = new Intent(activity, PdfContractActivity.class);
        activity.startActivity(i);
    }

    private static void openPortfolio(Activity activity) {
        Class<?> portfolioClass = Control.getInstance().features().isPartitionedPortfolio() ?
                PartitionedPortfolioActivity.class :
                PortfolioActivity.class;
        Intent i = new Intent(activity, portfolioClass);
        activity.startActivity(i);
    }

    public void onLogUpload(View v) {
        // UPLOAD_FAILED_TASK, which shows the upload-failed dialog, is handed to the uploader
        // along with this activity.
        LogUploader2.uploadAutomatedLog(this, null, UPLOAD_FAILED_TASK);
    }

    @Override
    public RootActivity<NavMenuBlankActivity> description() {
        return new RootActivity<>(NavMenuBlankActivity.class);
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }
}
