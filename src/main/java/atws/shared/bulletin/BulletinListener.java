/*
 * Receives the bulletin that BulletinHandler makes current after navigation, arrivals or expiry.
 */
package atws.shared.bulletin;

import bulletins.Bulletin;

public interface BulletinListener {

    void updateFromBulletinHandler(Bulletin bulletin);

    void onScreen(boolean set);
}
