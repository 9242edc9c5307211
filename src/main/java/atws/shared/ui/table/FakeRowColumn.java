/*
 * A column whose holder stretches the FAKE_ROW view to the real display width and whose bind does
 * nothing, so the cell holds no data.
 */
package atws.shared.ui.table;

import android.view.View;
import android.view.ViewGroup;

import atws.shared.localization.AppResources.ViewIds;
import atws.shared.util.UiUtils;
import app.table.Row;

// Column whose cell is a fake view stretched to the full screen width.
public class FakeRowColumn extends TableColumn {

    @Override
    public CellViewHolder createHolder( View convertView ) {
        // Width comes from the real display metrics, not from the parent view, so the view spans
        // the whole screen width.
        int screenWidth = UiUtils.getRealDisplayMetrics( convertView.getContext() ).widthPixels;
        View fakeView = convertView.findViewById( ViewIds.FAKE_ROW );
        // When the layout has no FAKE_ROW view, no width is set and the holder wraps a null view.
        if( fakeView != null ) {
            ViewGroup.LayoutParams params = fakeView.getLayoutParams();
            params.width = screenWidth;
        }

        return new CellViewHolder( fakeView ) {
            @Override
            public void bind( Row data ) {
                // do nothing
            }
        };
    }
}
