/*
 * Supplies both the hosting activity and the intent that started it.
 */
package atws.shared.activity.scanner;

import android.app.Activity;
import android.content.Intent;

public interface ActivityIntentHost {
	Activity getActivity();

	Intent getIntent();
}
