/*
 * A collapsible order entry section whose header is inflated from a stub and carries a count of
 * the order's legs, which callers can set, show, or hide along with the section.
 */
package atws.shared.ui;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import atws.shared.localization.AppResources.LayoutIds;
import atws.shared.localization.AppResources.ViewIds;

public class OrderEntryHeaderPanel extends CollapsibleSection {
    private TextView legsSumView;

    public OrderEntryHeaderPanel( View rootView, int headerId, int contentId, String name, boolean expanded ) {
        super( rootView, headerId, contentId, name, expanded );
    }

    @Override
    protected void onCreateViews( ) {
        // An inflated ViewStub is removed from the view tree, so a later call finds no stub and
        // keeps the legs view found the first time.
        ViewStub stub = getRootView().findViewById( ViewIds.order_entry_header_stub );
        if (stub != null) {
            stub.setLayoutResource( LayoutIds.oe_expandable_header );
            View headerLayout = stub.inflate();
            legsSumView = headerLayout.findViewById( ViewIds.legs_sum );
        }
    }

    public void setLegsCount(int legsCount) {
        // Does nothing until onCreateViews has inflated the header.
        if (legsSumView != null) {
            legsSumView.setVisibility( View.VISIBLE );
            legsSumView.setText( Integer.toString( legsCount ) );
        }
    }
    protected void hideLegsSum() {
        if (legsSumView != null) {
            legsSumView.setVisibility( View.GONE );
        }
    }

    /**
     * Shows the section while the order has legs; hiding it also hides the legs count.
     */
    public void setLegsVisible(boolean visible) {
        setVisible( visible );
        if (!visible) {
            hideLegsSum();
        }
    }

    public boolean isLegsExpanded() {
        return isExpanded();
    }
}
