/*
 * Gives code that needs an Android activity a way to reach the one that hosts it.
 */
package atws.shared.activity.scanner;

import android.app.Activity;

public interface ActivityHost {
	Activity getActivity();
}
