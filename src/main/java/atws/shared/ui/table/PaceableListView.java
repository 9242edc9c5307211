/*
 * ListView that throttles its table adapter's update pace: 400 while idle and 5000 while
 * scrolling. It also reports the visible row range to the adapter on each scroll. The internal
 * scroll listener always runs first, and a listener set from outside is chained after it.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PaceableListView extends ListView {
    
    private BaseTableAdapter<?> m_adapter;
    /**
     * A pace of 0 or less disables pacing altogether.
     */
    private long m_pace = 400L;
    private long m_scrollPace = 5000L;
    
    private final OnScrollListener m_scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            long pace = (scrollState == OnScrollListener.SCROLL_STATE_IDLE) ? m_pace : m_scrollPace;
            if (m_adapter != null && m_pace > 0) {
                m_adapter.setPace(pace);
            }
            
            if (m_externalScrollListener != null) {
                m_externalScrollListener.onScrollStateChanged(view, scrollState);
            }
        }
        
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	if (m_adapter != null) {
        		// Tells the adapter which rows are on screen on every scroll callback.
        		m_adapter.setViewPort(firstVisibleItem, visibleItemCount);
        	}
        	
        	if (m_externalScrollListener != null) {
        		m_externalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        	}
        }
    };
    
    private OnScrollListener m_externalScrollListener;

    public PaceableListView(Context context, AttributeSet attrs) {
        super (context, attrs);
        initScrolling();
    }

    private void initScrolling() {
        // Calls super because this class's setOnScrollListener only stores an external listener.
        super.setOnScrollListener(m_scrollListener);
        
        //turn off cacheing
        setAnimationCacheEnabled(false);
        // Both caches are turned off.
        setScrollingCacheEnabled(false);
    }
    
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // The external listener is called after the internal handling; it does not replace it.
        m_externalScrollListener = l;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void setAdapter(ListAdapter adapter) {
        // need to cast here to set the pace
        super.setAdapter(adapter);
        
        // Only a BaseTableAdapter is paced and given a reference to this list; any other adapter
        // clears m_adapter.
        if (adapter instanceof BaseTableAdapter<?> && m_pace > 0) {
            m_adapter = (BaseTableAdapter<?>) adapter;
            m_adapter.setPace(m_pace);
            m_adapter.setListView(this);
        } else {
            m_adapter = null;
        }
    }
}
