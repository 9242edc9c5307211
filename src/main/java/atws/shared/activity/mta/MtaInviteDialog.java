/*
 * Builds and shows, as soon as it is constructed, the feature-intro dialog that invites the user
 * to try the trading assistant. "Try it" records the feature as shown and opens it, either through
 * the activity's view state or by starting the trading-assistant activity. "Remind later" and
 * dismissal both mark the intro to be shown again, and "No thanks" has no action.
 */
package atws.shared.activity.mta;

import android.app.Activity;
import android.content.Intent;

import atws.shared.localization.AppResources;
import atws.shared.activity.state.ViewState;
import atws.shared.connection.Providers;
import atws.shared.dialogs.FeatureIntroDialog;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.FeatureIntro;

public class MtaInviteDialog extends FeatureIntroDialog {

    public MtaInviteDialog(Activity mainScreen) {
        super(mainScreen, 55, false, false,
                AppResources.getString(AppResources.StringIds.TRADING_ASSISTANT));
        // Dismissing runs the same action as "Remind later".
        setDismissAction(remindAction);
        setMessageId(AppResources.StringIds.MOBILE_TRADING_ASSISTANT_INVITE_MSG);
        setPositiveButton(AppResources.getString(AppResources.StringIds.TRY_IT), tryAction);
        setNegativeButton(AppResources.getString(AppResources.StringIds.NO_THANKS), null);
        setNeutralButton(AppResources.getString(AppResources.StringIds.REMIND_LATER), remindAction);
        showAndStyle();
    }

    /**
     * The trading assistant is marked as shown before navigating. When the activity has no view
     * state, the activity class supplied by navigation is started instead.
     */
    private final Runnable tryAction = new Runnable() {
        @Override
        public void run() {
            ApplicationSettings.instance.setMtaShown(true);
            ViewState viewState = Providers.getViewState(getActivity());
            if (viewState != null) {
                viewState.launch();
            } else {
                getContext().startActivity(new Intent(getContext(), Providers.getNavigation().getMtaActivityClass()));
            }
        }
    };

    private final Runnable remindAction = new Runnable() {
        @Override
        public void run() {
            FeatureIntro.MTA.markToBeShown();
        }
    };
}
