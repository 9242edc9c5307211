/*
 * Persists the states of all FeatureIntro constants and picks which one to show. encode writes
 * each constant's serialize output joined by a doubled ParamMap separator, and load matches each
 * stored entry back to a constant by name. getTopFeatureIntro2 first runs checkUpgrade2 to apply
 * any pending new-user or upgrade state. It then returns the highest-priority intro that is marked
 * to be shown and eligible, unless the daily limit blocks it. The singleton is created lazily and
 * holds no state of its own; all state lives in the enum constants.
 */
package atws.shared.persistent;

import app.core.AppLog;
import app.params.Encodable;
import app.params.Loadable;
import app.params.ParamMap;
import atws.shared.app.BaseTwsPlatform.StartupMode;
import atws.shared.connection.Providers;
import com.connection.util.DelimitedTokenizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FeatureIntroManager implements Loadable, Encodable {

    private static FeatureIntroManager instance;
    private static final String SEPARATOR = ParamMap.separator + ParamMap.separator;


    public static FeatureIntroManager getInstance() {
        if (instance == null) {
            instance = new FeatureIntroManager();
        }
        return instance;
    }

    private FeatureIntroManager() {
    }

    private static FeatureIntro findByName(String name) {
        for (FeatureIntro featureIntro : FeatureIntro.values()) {
            if (featureIntro.name().equals(name)) {
                return featureIntro;
            }
        }
        return null;
    }

    /**
     * True if any intro, whatever its state, was shown less than 24 hours ago according to
     * FeatureIntro.isRecentlyShown.
     */
    public static boolean hasRecentlyShown() {
        for (FeatureIntro intro : FeatureIntro.values()) {
            if (intro.isRecentlyShown()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void load(String data) {
        // Entries with an unknown name are skipped. Intros missing from the data keep their
        // current state, because nothing is reset first.
        for (DelimitedTokenizer tk = new DelimitedTokenizer(data, SEPARATOR); tk.hasMoreTokens(); ) {
            String introData = tk.nextToken();
            ParamMap map = new ParamMap(introData);
            FeatureIntro featureIntro = findByName(map.getString(1));
            if (featureIntro != null) {
                featureIntro.loadFrom(map);
            }
        }
    }

    @Override
    public String encode() {
        StringBuilder sb = new StringBuilder();
        for (FeatureIntro intro : FeatureIntro.values()) {
            String data = intro.serialize();
            // The separator goes only between entries, so the result has no trailing separator.
            if (sb.length() != 0) {
                sb.append(SEPARATOR);
            }
            sb.append(data);
        }
        return sb.toString();
    }

    /**
     * Applies the pending upgrade state to all {@link FeatureIntro}s.
     * For new users, intros that can be shown are set to STATE_SHOWN and get their defaults applied,
     * all others are set to STATE_TO_BE_SHOWN. After an upgrade, intros still in STATE_INITIAL are set to STATE_TO_BE_SHOWN.
     */
    public void checkUpgrade2() {
        String state = ApplicationSettings.instance.getLastUpgradeState();
        AppLog.warn("checkUpgrade() lastUpgradeState=" + state);
        if (AppLog.isNotEmpty(state)) {
            boolean isChanged = false;
            for (FeatureIntro featureIntro : FeatureIntro.values()) {
                AppLog.warn(" featureIntro=" + featureIntro);
                // Under NEW_USER every intro changes. Eligible auto-show intros such as
                // MOBILE_TOUR_NEW still end up STATE_TO_BE_SHOWN, because applyDefaults calls
                // markToBeShown after STATE_SHOWN is set. Eligible intros without auto-show stay
                // STATE_SHOWN.
                if (state.equals(StartupMode.NEW_USER.name())) {
                    if (featureIntro.canBeShown()) {
                        AppLog.warn(featureIntro.name() + " set as SHOWN, applyDefaults");
                        featureIntro.setState(FeatureIntro.FeatureIntroState.STATE_SHOWN);
                        featureIntro.applyDefaults();
                    } else {
                        featureIntro.setState(FeatureIntro.FeatureIntroState.STATE_TO_BE_SHOWN);
                    }
                    isChanged = true;
                } else if (state.equals(StartupMode.UPGRADE.name()) && featureIntro.getState() == FeatureIntro.FeatureIntroState.STATE_INITIAL) {
                    AppLog.warn(featureIntro.name() + " set as TO_BE_SHOWN");
                    featureIntro.setState(FeatureIntro.FeatureIntroState.STATE_TO_BE_SHOWN);
                    isChanged = true;
                }
            }

            // Flushes only when at least one intro changed.
            if (isChanged) {
                PersistentStorage pss = AppPersistentStorage.getInstance();
                pss.flushAll();
            }
            // The stored state is cleared whichever branch ran, even when no intro changed.
            ApplicationSettings.instance.setLastUpgradeState(null);
        }
    }

    /**
     * returns top priority feature intro to be shown, or null
     */
    public FeatureIntro getTopFeatureIntro2() {
        // Offers nothing when isFirstRun is false; the log text links this to demo and free
        // sessions.
        if (!Providers.getAppFacade().isFirstRun()) {
            AppLog.warn(" not allowed to display FeatureIntro for Demo or Free");
            return null;
        }

        // Runs before filtering so that states set by a pending upgrade count in this same call.
        checkUpgrade2();

        AppLog.warn("getTopFeatureIntro()");
        List<FeatureIntro> toBeShownIntros = new ArrayList<FeatureIntro>(FeatureIntro.values().length);
        for (FeatureIntro featureIntro : FeatureIntro.values()) {
            AppLog.warn(" featureIntro=" + featureIntro + ", canBeShown=" + featureIntro.canBeShown());
            if (featureIntro.getState() == FeatureIntro.FeatureIntroState.STATE_TO_BE_SHOWN &&
                    featureIntro.canBeShown()) {
                toBeShownIntros.add(featureIntro);
            }
        }

        Collections.sort(toBeShownIntros, new Comparator<FeatureIntro>() {
            // highest priority first
            public int compare(FeatureIntro fi1, FeatureIntro fi2) {
                // Reversed subtraction sorts from highest to lowest priority. For MTA (80) and
                // RECONNECT_SECURITY (230), compare(MTA, RECONNECT_SECURITY) = 230 − 80 = 150 > 0,
                // so RECONNECT_SECURITY comes first.
                return (fi2).getPriority() - (fi1).getPriority();
            }
        });

        AppLog.warn("getTopFeatureIntro() sorted=" + toBeShownIntros);
        if (!toBeShownIntros.isEmpty()) {
            FeatureIntro top = toBeShownIntros.get(0);
            // Only the top intro is checked. If it is subject to the limit and any intro was shown
            // in the last 24 hours, null is returned rather than a lower intro, even one exempt
            // from the limit.
            if (top.isSubjectToDailyLimit() &&
                    hasRecentlyShown()) {
                AppLog.warn(" not allowed to display multiple FeatureIntro dialogs in 24 h");
                return null;
            }
            return top;
        }

        return null;
    }

}
