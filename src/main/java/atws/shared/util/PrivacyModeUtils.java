/*
 * Reads privacy mode from an activity, treating activities that do not implement PrivacyModeAware
 * as off.
 */
package atws.shared.util;

import android.app.Activity;

import atws.shared.ui.component.PrivacyModeAware;

public final class PrivacyModeUtils {

	public static boolean isPrivacyMode( final Activity activity ) {
		return activity instanceof PrivacyModeAware && ( ( PrivacyModeAware ) activity ).privacyMode();
	}

}
