/*
 * Exposes the modify-order screen's transmit step, content view, layout inflater and status bar
 * color.
 */
package atws.shared.activity.booktrader;

import android.view.LayoutInflater;
import android.view.View;

/**
 * The modify-order screen of BookTrader.
 */
public interface BookTraderModifyHost {
	void doTransmit(int option);

	View contentView();

	LayoutInflater getLayoutInflater();

	int statusBarColor();
}
