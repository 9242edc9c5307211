/*
 * Defines the introduction dialogs as enum constants, each with a fixed priority, an optional
 * auto-show flag, a display state and a last-shown time. Constants override createDialog,
 * getDialogCode and isEligible, and some also override isSubjectToDailyLimit or onApply. The base
 * versions give no dialog, code 0, never eligible and subject to the daily limit. State and shown
 * time live in the constants themselves, so they are shared across the process; serialize and
 * loadFrom carry them through ParamMap slots 1 (name), 2 (state code) and 3 (time).
 */
package atws.shared.persistent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import app.auth.UserCredentials;
import app.control.Control;
import app.control.LinksCache;
import app.params.ParamMap;
import app.user.UserSession;
import atws.shared.activity.login.LoginDialogs;
import atws.shared.activity.mta.MtaInviteDialog;
import atws.shared.activity.watchlist.QuotesPageManager;
import atws.shared.app.BaseClient;
import atws.shared.app.ReadOnlyAccessController;
import atws.shared.auth.token.TokenAuthController;
import atws.shared.chart.TechnicalIndicatorsDialog;
import atws.shared.connection.Providers;
import atws.shared.util.UiUtils;
import com.connection.connect.SessionSettings;

import java.util.Date;

public enum FeatureIntro {
    /**
     * Highest priority and marked to be shown automatically. Eligible only on first run, with
     * token authentication enabled, no server override and a ready session.
     */
    RECONNECT_SECURITY(230, true) {
        public int getDialogCode() {
            return 129;
        }
        public Dialog createDialog(Activity activity) {
            return TokenAuthController.createAccessHelpDialog(activity);
        }

        protected boolean isEligible() {
            return BaseClient.getInstance().isFirstRun()&& TokenAuthController.isTokenAuthEnabled() && !Control.getInstance().stopAuth().getServerOverride()
                    && BaseClient.isSessionReady();
        }

        // Exempt from the 24-hour limit that FeatureIntroManager checks, so it can be chosen even
        // right after another intro was shown.
        public boolean isSubjectToDailyLimit() {
            return false;
        }
    },
    EASY_ACCESS_CAN_USE(201) {
        public int getDialogCode() {
            return 41;
        }

        public Dialog createDialog(Activity activity) {
            return LoginDialogs.createRetryDialog(activity, null);
        }

        protected boolean isEligible() {
            Integer challengeType = Providers.getAppFacade().getPreferences().getAccessCode();
            UserSession activitySession = Providers.getAppFacade().getDatabase();
            // Paper status counts as false when there is no session, so a missing session does not
            // block eligibility.
            boolean isPaper = activitySession != null ? UserCredentials.isPaperSession((SessionSettings) activitySession.getAccount()) : false;
            return ReadOnlyAccessController.readOnlyDeniedCode.equals(challengeType) && !ApplicationSettings.instance.isReadOnlyAccessAdShown()
                    && !ApplicationSettings.instance.isEnableReadOnlyLogin() && !isPaper;
        }

        public void onApply() {
            // Stores the current user name as the read-only login name when defaults are applied.
            String uname = BaseClient.getInstance().getUserName();
            ApplicationSettings.instance.setRoUname(uname);
            Control c = Control.getInstance();

            if (!c.stopAuth().getLastChallengeTime()){
                Providers.getAppFacade().runOnUi((Runnable) null);
            }
        }
    },
    EASY_ACCESS_CAN_SEE(200) {
        public int getDialogCode() {
            return 47;
        }

        public Dialog createDialog(Activity activity) {
            return LoginDialogs.createConnectionDialog(activity);
        }

        protected boolean isEligible() {
            Integer challengeType = Providers.getAppFacade().getPreferences().getAccessCode();
            // Eligible only when the access code matches the read-only allowed code and the
            // read-only ad has not been shown yet.
            return ReadOnlyAccessController.readOnlyAllowedCode.equals(challengeType) && !
                    ApplicationSettings.instance.isReadOnlyAccessAdShown();
        }
    },
    MOBILE_TOUR_NEW(150, true) {
        public int getDialogCode() {
            return 96;
        }

        public Dialog createDialog(Activity activity) {
            // Final copy of the activity, captured by the Runnable, which later starts the tour
            // activity from it.
            final Activity callerActvivity = activity;
            return UiUtils.createMobileTourDialog(activity, new Runnable() {
                public void run() {
                    Intent intent = new Intent(callerActvivity, Providers.getNavigation().getTourActivityClass());
                    callerActvivity.startActivity(intent);
                }
            });
        }

        protected boolean isEligible() {
            // Eligible only while the links cache holds a "mobile_tour" entry.
            return LinksCache.getInstance().getLinks().containsKey("mobile_tour");
        }
    },
    SYNC_WATCHLIST_NEW_FEATURE(100) {
        public int getDialogCode() {
            return 52;
        }

        public Dialog createDialog(Activity activity) {
            return QuotesPageManager.createSyncDialog(activity, 52);
        }

        protected boolean isEligible() {
            Control c = Control.getInstance();
            // Uses the same conditions as SYNC_WATCHLIST_REMIND: an account code, a user storage
            // instance and getDefaultAppName false. The two differ only in priority, auto-show and
            // the code passed to the sync dialog.
            return c.getAccountCode() != null && UserPersistentStorage.getInstance() != null
                    && !c.stopAuth().getDefaultAppName();
        }
    },
    SYNC_WATCHLIST_REMIND(90, true) {
        public int getDialogCode() {
            return 51;
        }

        public Dialog createDialog(Activity activity) {
            return QuotesPageManager.createSyncDialog(activity, 51);
        }

        protected boolean isEligible() {
            final Control c = Control.getInstance();
            if (c.stopAuth().getDefaultAppName()) {
                return false;
            }
            return c.getAccountCode() != null && UserPersistentStorage.getInstance() != null;
        }
    },
    MTA(80) {
        public int getDialogCode() {
            return 55;
        }

        public Dialog createDialog(Activity activity) {
            return new MtaInviteDialog(activity);
        }

        // The two lowest priorities: MTA (80) needs a live connection and TECHNICAL_INDICATORS
        // (50) needs a debug build.
        protected boolean isEligible() {
            return Control.getInstance().stopAuth().isConnected();
        }
    },
    TECHNICAL_INDICATORS(50) {
        public int getDialogCode() {
            return 67;
        }

        public Dialog createDialog(Activity activity) {
            return new TechnicalIndicatorsDialog(activity);
        }

        protected boolean isEligible() {
            return Control.getInstance().stopAuth().isDebugBuild();
        }
    };

    FeatureIntro(int priority) {
        this(priority, false);
    }

    FeatureIntro(int priority, boolean showAutomatically) {
        m_priority = priority;
        m_showAutomatically = showAutomatically;
        // Every intro starts in STATE_INITIAL until loadFrom or FeatureIntroManager sets another
        // state.
        m_state = FeatureIntroState.STATE_INITIAL;
    }

    public int getDialogCode() {
        return 0;
    }

    private FeatureIntroState m_state;
    private final boolean m_showAutomatically;
    private final int m_priority;
    /**
     * Epoch milliseconds of the last showing. 0 means never shown, which makes getShownDate return
     * null and isRecentlyShown return false.
     */
    private long m_shownTime;

    public FeatureIntroState getState() {
        return m_state;
    }

    public int getPriority() {
        return m_priority;
    }

    public void setState(FeatureIntroState data) {
        m_state = data;
    }

    public void setShownTime(long time) {
        m_shownTime = time;
    }

    public Dialog createDialog(Activity activity) {
        return null;
    }

    public void loadFrom(ParamMap map) {
        // A stored code that matches no state makes fromCode return null, and that null becomes
        // the state.
        m_state = FeatureIntroState.fromCode(map.getInt(2));
        m_shownTime = map.getLong(3);
    }

    public String serialize() {
        ParamMap map = new ParamMap();
        map.setLong(2, m_state.code);
        map.setLong(3, m_shownTime);
        // The name goes in slot 1 so that FeatureIntroManager.load can find the matching constant
        // again.
        map.setString(1, this.name());
        return map.encode();
    }

    /**
     * Codes 0, 1 and 2 are what serialize writes and loadFrom reads, so changing them changes how
     * stored states are understood.
     */
    public static enum FeatureIntroState {
        STATE_INITIAL(0),
        STATE_TO_BE_SHOWN(1),
        STATE_SHOWN(2);

        private int code;

        FeatureIntroState(int code) {
            this.code = code;
        }

        /**
         * Linear search over the states; returns null when num is not 0, 1 or 2.
         */
        public static FeatureIntroState fromCode(int num) {
            for (FeatureIntroState intro : FeatureIntroState.values()) {
                if (intro.code == num) return intro;
            }
            return null;
        }

        public boolean isShown() {
            return this == STATE_SHOWN;
        }
    }


    private Date getShownDate() {
        return m_shownTime == 0 ? null : new Date(m_shownTime);
    }

    public void resetShownTime() {
        m_shownTime = 0;
    }

    public boolean isShown() {
        return m_state == FeatureIntroState.STATE_SHOWN;
    }

    public String toString() {
        return "FeatureIntro[" + name() + ", prio=" + m_priority + ", state=" + m_state.name() + ", shown=" + getShownDate() + "]";
    }

    public boolean isRecentlyShown() {
        final long currentTime = System.currentTimeMillis();
        // 24 × 60 × 60 × 1000 ms. For example, shown at T and checked at T + 3,600,000 gives true;
        // checked at T + 90,000,000 gives false.
        final long oneDayMillis = 86400000L;
        return m_shownTime != 0 && currentTime - m_shownTime < oneDayMillis;
    }

    /**
     * Both mark methods flush all persistence right after changing the state, so the new state is
     * written at once.
     */
    public void markToBeShown() {
        setState(FeatureIntroState.STATE_TO_BE_SHOWN);
        Providers.getPersistence().flushAll();
    }

    public void markShown() {
        setState(FeatureIntroState.STATE_SHOWN);
        Providers.getPersistence().flushAll();
    }

    public boolean isSubjectToDailyLimit() {
        return true;
    }

    /**
     * Checks only eligibility; the state and the daily limit are checked by FeatureIntroManager.
     */
    public boolean canBeShown() {
        return isEligible();
    }

    protected void onApply() {
    }

    /**
     * Marking runs before onApply. For auto-show intros it overrides the state the caller set just
     * before, so STATE_SHOWN set in FeatureIntroManager.checkUpgrade2 becomes STATE_TO_BE_SHOWN.
     */
    public final void applyDefaults() {
        if (m_showAutomatically) {
            markToBeShown();
        }
        onApply();
    }

    protected boolean isEligible() {
        return false;
    }
}
