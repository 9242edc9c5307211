/*
 * Links-list screen whose controller is a PrivateLabelActivity, with its caption taken from that
 * controller's section id.
 */
package atws.activity.privatelabel;

import atws.activity.links.LinksListActivity;
import atws.shared.activity.privatelabel.PrivateLabelActivity;
import atws.shared.activity.links.LinksController;

public class PrivateLabelInfoActivity extends LinksListActivity {

    private PrivateLabelActivity m_logic;

    @Override
    protected LinksController createLogic() {
        return m_logic = new PrivateLabelActivity();
    }

    @Override
    protected int captionID() {
        // Needs createLogic to have run first, since m_logic is null until then.
        return m_logic.getSectionId();
    }
}
