/*
 * Static helpers for the app-rating prompt: checking eligibility, pushing the rating intro's next
 * showing into the future, and logging or requesting user feedback.
 */
package atws.shared.analytics;

import app.control.Control;
import app.sso.SsoAction;
import atws.shared.connection.Providers;
import atws.shared.sso.AssoAuthenticator;
import bulletins.LogMessage;
import com.ib.util.Mapper;

public class RatingPrompt {

    public static boolean isEligible() {
        // All three must hold: ratings are enabled, this is not a demo build, and the app facade
        // allows rating requests.
        return Control.getInstance().stopAuth().isRatingsEnabled() && !Control.isDemoBuild() && Providers.getAppFacade().canRequestRatings();
    }

    public static void schedule(final RatingIntro RatingIntro) {
        // 180 days from now
        scheduleAfter(System.currentTimeMillis() + 15552000000L, RatingIntro);
    }

    public static void scheduleAfter(final long whenMillis, final RatingIntro intro) {
        final NotificationIntroController ec = (NotificationIntroController) Providers.getAppFacade().introControllers().fyiIntroController();
        final String id =  RatingIntro.toStorageKey("Mobile_Ratings_Solicitation");
        // A given intro is reset directly. Otherwise the controller's entries are scanned for the
        // solicitation key, and the first match is reset.
        if (intro != null) {
            resetAndRemove(intro, whenMillis, ec);
            return;
        }
        ec.removeMatching(new Mapper<RatingIntro, Boolean>() {
            @Override
            public Boolean apply(RatingIntro i) {
                if (i.getId().equals(id)) {
                    resetAndRemove(i, whenMillis, ec);
                    return true;
                }
                return false;
            }
        });
    }

    private static void resetAndRemove(RatingIntro i, long whenMillis, NotificationIntroController ec) {
        // resetAfter does not save; the save in removeById is what persists the new state and
        // display time.
        i.resetAfter(whenMillis);
        ec.removeById(i.getId());
    }

    private static String formatAction(String context, String action) {
        // Example: context USER_FEEDBACK and action FEEDBACK give USER_FEEDBACK: action -
        // FEEDBACK.
        return context + ": action - " + action;
    }

    public static  void logFeedback(String what) {
        Control.getInstance().log(formatAction("USER_FEEDBACK", what), LogMessage.Severity.INFO);
    }

    public static void promptFeedback() {
        SsoAction.FEEDBACK.addClientParams();
        // Feedback is logged only when authentication returns true.
        if(AssoAuthenticator.authenticate(SsoAction.FEEDBACK, true)) {
            logFeedback("FEEDBACK");
        }
    }
}
