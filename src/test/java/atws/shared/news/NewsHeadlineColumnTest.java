/*
 * Tests that a news list header row hides its loading dots when its state moves from IN_PROGRESS
 * to FINISHED while the headline's blink animation is still running.
 */
package atws.shared.news;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.news.NewsDataRecord;
import atws.shared.R;
import atws.shared.ui.table.CellViewHolder;

@RunWith(RobolectricTestRunner.class)
public class NewsHeadlineColumnTest {

    @Test
    public void aHeaderThatStopsLoadingHidesTheDots() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = LayoutInflater.from(activity).inflate(R.layout.news_list_row, null);
        // The holder is built on the real row layout, so the headline and ellipsis views it finds
        // are the ones checked below.
        CellViewHolder holder = new NewsHeadlineColumn(false).createHolder(view);
        // An anonymous NewsRow that always reports itself as a header, built on a record with no
        // data.
        NewsRow header = new NewsRow(new NewsDataRecord(null)) {
            public boolean isHeader() {
                return true;
            }
        };
        header.setState(NewsRow.RowState.IN_PROGRESS);
        // Binding while IN_PROGRESS starts the blink on the headline view.
        holder.bind(header);
        // the blink is running when the header stops loading
        view.findViewById(R.id.news_headline).getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        // Rebinding the same holder with FINISHED takes the row out of its loading state.
        header.setState(NewsRow.RowState.FINISHED);
        holder.bind(header);
        // The dots must be GONE, not just invisible.
        assertEquals(View.GONE, view.findViewById(R.id.news_headline_elipsis).getVisibility());
    }
}
