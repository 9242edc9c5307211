/*
 * Connects a NavigationView to the NavMenuBuilder that the subclass creates. Item taps are
 * forwarded to the builder, and enableMenu and disableMenu refresh its item views or unsubscribe
 * it.
 */
package atws.activity.menu;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;

/**
 * Connects a NavigationView to the NavMenuBuilder created by the subclass.
 */
public abstract class NavMenuController {

    private NavMenuBuilder handler;

    public NavMenuBuilder getHandler() {
        return handler;
    }

    public NavMenuController(final Activity activity, NavigationView navigationView) {
        // createHandler runs inside this constructor, before subclass field initialisers, so an
        // override cannot rely on the subclass's own fields.
        this.handler = createHandler(activity, navigationView);
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        handler.onMenuItemSelected(item);
                        // Returning false tells NavigationView not to show the tapped item as
                        // selected.
                        return false;
                    }
                });
    }

    protected abstract NavMenuBuilder createHandler(Activity activity, NavigationView navigationView);

    public void enableMenu() {
        handler.refreshItemViews();
    }

    public void disableMenu() {
        handler.unsubscribe();
    }

}
