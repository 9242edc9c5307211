/*
 * Host contract that the links controller and adapter call back into for load state, views, the
 * activity and bulletin presence.
 */
package atws.shared.activity.links;

import android.app.Activity;
import android.view.View;

public interface LinksView {

	LinksController.LoadState state();

	View contentView();

	Activity getActivity();

	boolean hasBulletins();

	<T extends View> T findViewById(int i);
}
