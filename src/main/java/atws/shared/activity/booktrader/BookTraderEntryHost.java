package atws.shared.activity.booktrader;

import android.app.Activity;

/**
 * The BookTrader order entry screen.
 */
public interface BookTraderEntryHost {
	Activity getActivity();

	int statusBarColor();

	void changedByUser(boolean changedByUser);
}
