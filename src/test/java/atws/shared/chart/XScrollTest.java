package atws.shared.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XScrollTest {

    private static MotionEvent touch(int action, float y) {
        return MotionEvent.obtain(0, 0, action, 10, y, 0);
    }

    @Test
    public void chartScrollIsBlockedAsAskedAndReportsOverscrollOnce() {
        XScroll scroll = new XScroll(RuntimeEnvironment.getApplication());
        View content = new View(RuntimeEnvironment.getApplication());
        scroll.addView(content);
        // nothing scrolls before the first layout
        assertTrue(scroll.isScrollBitSet(XScroll.PROGRAMM_SCROLLING));
        content.setMinimumHeight(3000);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 500, 1000);
        assertFalse(scroll.isScrollBitSet(XScroll.PROGRAMM_SCROLLING));

        scroll.scrollTo(0, 200);
        assertEquals(200, scroll.getScrollY());
        scroll.stopScroll(XScroll.PROGRAMM_SCROLLING | XScroll.USER_SCROLLING);
        scroll.scrollTo(0, 400);
        assertEquals(200, scroll.getScrollY());
        // a finger down lets the programmatic scroll through
        scroll.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        scroll.scrollTo(0, 400);
        assertEquals(400, scroll.getScrollY());
        scroll.onTouchEvent(touch(MotionEvent.ACTION_UP, 100));
        scroll.scrollBy(0, 100);
        assertEquals(400, scroll.getScrollY());
        scroll.allowScroll(XScroll.PROGRAMM_SCROLLING | XScroll.USER_SCROLLING);
        scroll.scrollTo(0, 0);

        // at the top, a finger pulled down past the tolerance is an overscroll, told once a gesture
        final List<XScroll.OverScrollState> states = new ArrayList<XScroll.OverScrollState>();
        scroll.setOnScrollListener(states::add);
        gesture(scroll, 500, 900, 950);
        assertEquals(List.of(XScroll.OverScrollState.NONE, XScroll.OverScrollState.TOP_OVERSCROLLED, XScroll.OverScrollState.NONE), states);
        // inside the scroll range a move is no overscroll
        states.clear();
        scroll.scrollTo(0, 500);
        gesture(scroll, 500, 100);
        assertEquals(List.of(XScroll.OverScrollState.NONE, XScroll.OverScrollState.NONE), states);
    }

    /** A finger down at the first y, moved through each y (the first move taken as the start), then up. */
    private static void gesture(XScroll scroll, float... ys) {
        scroll.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, ys[0]));
        for (float y : ys) {
            scroll.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, y));
        }
        scroll.onInterceptTouchEvent(touch(MotionEvent.ACTION_UP, ys[ys.length - 1]));
    }
}
