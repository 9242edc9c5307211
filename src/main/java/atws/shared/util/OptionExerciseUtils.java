/*
 * Decides whether the option exercise control is shown and opens the option exercise screen for a
 * portfolio item, after checking the current activity and account authentication.
 */
package atws.shared.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import account.Account;

import app.control.BaseItem;

import app.control.Control;

import app.core.AppLog;

import atws.shared.connection.Providers;

public class OptionExerciseUtils {
	/**
	 * Shows the view only when the feature is allowed and viewState is non-empty and not "false";
	 * any other text, such as "true", shows it. A null view stays untouched and false is returned.
	 */
	public static boolean applyViewState( final View optionExercise, final String viewState ) {
		boolean isOptionExerciseAvailable = false;
		if( optionExercise != null ) {
			isOptionExerciseAvailable = Control.getInstance().stopAuth().isOptionExerciseAllowed()
					&& AppLog.isNotEmpty( viewState )
					&& !AppLog.isEqualString( Boolean.FALSE.toString(), viewState );
			UiUtils.setVisibleOrGone( optionExercise, isOptionExerciseAvailable );
		}
		return isOptionExerciseAvailable;
	}

	public static void openOptionExercise( final BaseItem portfolioItem ) {
		if( portfolioItem == null ) {
			AppLog.warn( "Record is missing. Cannot open Option Exercise screen." );
			return;
		}

		// The screen is started from whatever activity Providers reports as current.
		final Activity activity = Providers.getCurrentActivity();
		if( activity == null ) {
			AppLog.warn( "Activity is missing. Cannot open Option Exercise screen." );
			return;
		}

		final Account selectedAccount = Control.getInstance().getSelectedAccount();
		// Returns early when the account is not pending and startFullAuth returns true; the screen opens
		// when the account is pending or startFullAuth returns false.
		if( !( selectedAccount != null && selectedAccount.isPending() ) ) {
			if( Providers.startFullAuth() ) {
				return;
			}
		}

		final Intent intent = new Intent( activity, Providers.getNavigation().getOptionExerciseActivityClass() );
		// The item's status string is sent under the conidExchange key.
		intent.putExtra( "atws.activity.conidExchange", portfolioItem.getStatus() );
		activity.startActivity( intent );
	}
}
