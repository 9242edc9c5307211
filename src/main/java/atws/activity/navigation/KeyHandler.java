package atws.activity.navigation;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;

import atws.activity.navmenu.NavMenuDrawer;

/**
 * Key handling shared by the screens before the activity's own.
 */
public class KeyHandler {

    /**
     * BACK closes the open navigation drawer. Returns true when the key was handled here.
     */
    public static boolean handleKey(int keyCode, Activity activity, NavMenuDrawer navMenuDrawer) {
        if (keyCode == KeyEvent.KEYCODE_BACK && navMenuDrawer != null) {
            DrawerLayout drawerLayout = navMenuDrawer.getDrawerLayout();
            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                navMenuDrawer.closeDrawer();
                return true;
            }
        }
        return false;
    }
}
