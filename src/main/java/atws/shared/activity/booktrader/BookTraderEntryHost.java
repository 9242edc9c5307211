/*
 * Gives shared BookTrader order entry code its screen's views, inflater, activity and status bar
 * colour, and receives transmit and user-change notices.
 */
package atws.shared.activity.booktrader;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The BookTrader order entry screen.
 */
public interface BookTraderEntryHost {
	Activity getActivity();

	int statusBarColor();

	void changedByUser(boolean changedByUser);

	void doTransmit(int option);

	<T extends View> T findViewById(int id);

	LayoutInflater getLayoutInflater();
}
