/*
 * About-links screen built on LinksListActivity with AboutLinks logic. It keeps a typed reference
 * to that logic so it can toggle the adapter's bulletins-only mode around state saving and
 * resuming. It also forwards bulletin updates to the logic and builds the privacy warning dialog
 * that opens the contact URL.
 */
package atws.activity.links;

import android.app.Dialog;
import android.os.Bundle;

import atws.shared.activity.links.AboutLinks;
import atws.shared.activity.links.LinksController;
import atws.shared.bulletin.BulletinHandler;
import atws.shared.util.UiUtils;

public class AboutLinksActivity extends LinksListActivity {

    /**
     * Set in createLogic, which the base class calls from onCreateGuarded; null before that.
     */
    private AboutLinks m_logic;

    @Override protected LinksController createLogic() {
        m_logic = new AboutLinks();
        return m_logic;
    }

    @Override protected void onSaveInstanceStateGuarded(Bundle outState) {

        AboutLinks.AboutLinksAdapter adapter = (AboutLinks.AboutLinksAdapter) m_logic.getAdapter();
        // Switched to bulletins-only before the base class saves state; onResumeGuarded switches
        // it back.
        adapter.setBulletinsOnly(true);
        super.onSaveInstanceStateGuarded(outState);
    }

    @Override protected void onResumeGuarded() {
        AboutLinks.AboutLinksAdapter adapter = (AboutLinks.AboutLinksAdapter) m_logic.getAdapter();
        adapter.setBulletinsOnly(false);
        super.onResumeGuarded();
    }

    // Logic: bulletins are arrived.

    @Override public void onBulletinsUpdated(BulletinHandler bulletinsHandler) {
        // The base handling runs first, then the logic rebuilds its links from the new bulletins.
        super.onBulletinsUpdated(bulletinsHandler);
        m_logic.onLinksChanged(bulletinsHandler);
    }

    @Override protected Dialog onCreateDialog(int id, final Bundle args) {
        switch (id) {
            // Id 157 matches AccountLinksActivity's privacy warning id; on confirmation the logic
            // opens the URL that openLink put in the dialog args.
            case 157:
                return UiUtils.createPrivacyWarningDialog(this, new Runnable() {
                    @Override public void run() {
                        m_logic.openContactUsUrl(args);
                    }
                });
            default:
                return super.onCreateDialog(id, args);
        }
    }

}
