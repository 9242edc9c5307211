/*
 * Carries out the app menu's actions on the given activity: opening the page configuration menu
 * anchored at the vertical ellipsis icon, or showing or dismissing items through the shared FYI
 * controller.
 */
package atws.activity.menu;

import android.app.Activity;
import android.view.View;

import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.shared.connection.Providers;

/**
 * Performs the actions of the app menu.
 */
public class MenuActions {

    /**
     * Returns whether the action was handled. A missing activity or window counts as handled, so
     * nothing else is tried.
     */
    public static boolean performAction(final Activity activity, MenuAction menuAction) {
        if (activity == null || activity.getWindow() == null) {
            return true;
        }
        View rootView = activity.getWindow().getDecorView();
        View vertEllipsisIcon = rootView.findViewById(R.id.vertical_ellipsis_icon_id);
        rootView.findViewById(R.id.fyi_icon);

        switch (menuAction) {
            case PageMenu:
                return openPageMenu(activity, vertEllipsisIcon);
            case Bulletin:
                // Each of the three controller actions reports handled without checking the
                // outcome.
                Providers.getFyiController().showWithCount(activity, -1);
                return true;
            case Fyi:
                Providers.getFyiController().showWithFlag(activity, true);
                return true;
            case TwsPush:
                Providers.getFyiController().dismissWithFlag(activity, true);
                return true;
            default:
                return false;
        }
    }

    /**
     * Only a BaseActivity has a page menu; for others this returns false.
     */
    protected static boolean openPageMenu(Activity activity, View vertEllipsisIcon) {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).onPageConfigMenuClick(vertEllipsisIcon);
            return true;
        }
        return false;
    }

    public enum MenuAction {
        PageMenu,
        Bulletin,
        Fyi,
        TwsPush
    }
}
