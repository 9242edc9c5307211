package atws.shared.activity.booktrader;

import android.app.Activity;
import android.content.Intent;

/**
 * The screen that shows a BookTrader panel: it opens the follow-up screens and hands over its intent.
 */
public interface BookTraderHost {
	Activity getActivity();

	void startActivity(Intent intent);

	Intent getIntent();
}
