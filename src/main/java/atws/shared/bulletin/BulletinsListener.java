/*
 * Implemented by activities that BulletinHandler.refreshUi notifies when bulletins change.
 */
package atws.shared.bulletin;

public interface BulletinsListener {

    void onBulletinsUpdated(BulletinHandler handler);

	void onFyisUpdated();

	void onTwsPushUpdated();

	void onInNutshellFyiCountUpdated();
}
