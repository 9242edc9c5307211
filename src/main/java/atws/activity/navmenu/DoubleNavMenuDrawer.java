/*
 * Extends the single nav drawer into a double layout. It adds an indicator strip and a right-side
 * drawer next to the left menu. Each constructor first runs the superclass constructor, which
 * inflates the layout named by getLayoutId and wires the navigation. It then fills both extra
 * containers from the layout ids and widths carried by the NavMenuListener. setDrawerLocked later
 * switches the strip and the right drawer together.
 */
package atws.activity.navmenu;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import atws.app.R;
import atws.shared.util.UiUtils;

public class DoubleNavMenuDrawer extends NavMenuDrawer {

    private ViewGroup indicatorContainer;

    public DoubleNavMenuDrawer(int contentViewId,
                               AppCompatActivity appActivity,
                               NavMenuListener listener) {

        super(contentViewId, appActivity);

        // The containers only exist once super has inflated drawer_layout_double, so these calls
        // must follow the super call.
        setUpIndicator(appActivity, listener.indicatorLayoutId, listener.indicatorWidth);
        setUpRightDrawer(appActivity, listener.layoutId, listener.width);
    }

    public DoubleNavMenuDrawer(View content,
                               AppCompatActivity appActivity,
                               NavMenuListener listener) {

        super(content, appActivity);

        setUpIndicator(appActivity, listener.indicatorLayoutId, listener.indicatorWidth);
        setUpRightDrawer(appActivity, listener.layoutId, listener.width);
    }


    public DoubleNavMenuDrawer(View content,
                               AppCompatActivity appActivity,
                               ViewGroup.LayoutParams layoutParams,
                               NavMenuListener listener) {

        super(content, appActivity, layoutParams);

        setUpIndicator(appActivity, listener.indicatorLayoutId, listener.indicatorWidth);
        setUpRightDrawer(appActivity, listener.layoutId, listener.width);
    }

    private void setUpIndicator(AppCompatActivity appActivity, int layoutId, int width) {
        // The width is written straight into the existing layout params, so it is taken as pixels
        // or a LayoutParams constant, and it applies at the next layout pass.
        indicatorContainer = (ViewGroup) getDrawerLayout().findViewById(R.id.drawer_indicator);
        indicatorContainer.getLayoutParams().width = width;

        // Passing the container as root attaches the inflated layout as its child.
        appActivity.getLayoutInflater().inflate(layoutId, indicatorContainer);
    }

    private void setUpRightDrawer(AppCompatActivity appActivity, int layoutId, int width) {
        FrameLayout rightDrawerContainer = (FrameLayout) getDrawerLayout().findViewById(R.id.drawer_right);
        rightDrawerContainer.getLayoutParams().width = width;

        appActivity.getLayoutInflater().inflate(layoutId, rightDrawerContainer);
    }

    public void setDrawerLocked(boolean isLocked) {
        // As written, true shows the indicator and unlocks the right drawer. False hides the
        // indicator and keeps the right drawer locked closed, so it cannot be swiped open.
        UiUtils.setVisibleOrGone(indicatorContainer, isLocked);
        getDrawerLayout().setDrawerLockMode(isLocked ?
                        DrawerLayout.LOCK_MODE_UNLOCKED :
                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                Gravity.RIGHT);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.drawer_layout_double;
    }
}
