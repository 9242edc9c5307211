/*
 * Collapses the app bar, then asks the given view's parents to scroll that view onto the screen,
 * with room below it for the target view.
 */
package atws.shared.activity.orderparam;

import android.graphics.Rect;
import android.support.design.widget.AppBarLayout;
import android.view.View;

public class AppBarRectScroller {

    private final AppBarLayout appBarLayout;
    private final View targetView;

    public AppBarRectScroller(AppBarLayout appBarLayout, View view) {
        this.appBarLayout = appBarLayout;
        this.targetView = view;
    }


    public boolean scrollToView(View view) {
        Rect r = new Rect();
        view.getDrawingRect(r);
        // Extends the requested rectangle downward by the target view's height, so the scroll also
        // makes room for that much space below the view.
        r.bottom += targetView.getHeight();
        appBarLayout.setExpanded(false);

        return view.requestRectangleOnScreen(r, false);
    }
}
