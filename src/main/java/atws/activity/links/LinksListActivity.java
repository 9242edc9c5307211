/*
 * Generic links list screen. onCreateGuarded gets a controller from the overridable createLogic,
 * initializes it with this activity and the launching intent, sets the layout and toolbar title,
 * then lets the controller set up the view. Load state and saved state are both delegated to that
 * controller.
 */
package atws.activity.links;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import atws.activity.base.ActivityMarker;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.activity.base.ContentHost;
import atws.shared.activity.links.LinksController;
import atws.shared.activity.links.LinksView;
import atws.shared.localization.AppResources;

/**
 * Holder of the listview with links; subclasses provide the links logic.
 *
 */
public class LinksListActivity extends BaseActivity implements ActivityMarker, ContentHost, LinksView {

    private LinksController m_logic;

    protected LinksController createLogic() {
        return new LinksController();
    }

    @Override public atws.shared.activity.links.LinksController.LoadState state() {
        return m_logic.getState();
    }

    @Override protected void onCreateGuarded(Bundle savedInstanceState) {
        // The controller must be created and initialized before the title is set, because
        // captionID reads its section id.
        m_logic = createLogic();
        m_logic.init(this, getIntent());
        setContentView(R.layout.scanners_list);
        getTwsToolbar().setTitleText(AppResources.getString(captionID()));
        // Runs after setContentView, since setting up the view needs the layout in place.
        m_logic.setupView(savedInstanceState);
    }

    @Override protected void onSaveInstanceStateGuarded(Bundle outState) {
        m_logic.saveState(outState);
    }

    protected int captionID() {
        return m_logic.getSectionId();
    }

    @Override protected boolean supportsTheming() {
        return true;
    }

    @Override public View contentView() {
        return getWindow().getDecorView();
    }

    @Override public Activity getActivity() {
        return this;
    }

}
