/*
 * ListView in which a tap on a row toggles its deletion mark and a drag moves a row to a new
 * position. A drag starts at once when the press lands on the rearrange handle, or after the
 * long-press timeout if the finger stays within the touch slop. The next touch event then calls
 * startDrag, which copies the row's image into a separate non-touchable window. While dragging,
 * each event moves that window, works out the drop position from the row's bottom edge, updates
 * row visibility and scrolls near the edges. The events reach ListView only as cancels. On up or
 * cancel the window is removed, the adapter's row list is reordered, and every row's visibility is
 * reset.
 */
package atws.activity.quotes.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import atws.app.R;
import atws.shared.ui.table.RowListTableAdapter;
import atws.shared.activity.scanner.row.ScannerRow;
import atws.shared.ui.table.CheckBoxColumn;
import atws.shared.util.UiUtils;

import app.table.Row;

import java.util.ArrayList;

/**
 * ListView with drag & drop re-ordering and row deletion toggling.
 */
public class ListEditorView<RowType extends Row> extends ListView {

    /**
     * Typed adapter set in setAdapter; moveItem, toggleRowDeletion and the visibility passes read
     * rows through it.
     */
    private RowListTableAdapter<RowType> adapter;
    private WindowManager windowManager;
    private WindowManager.LayoutParams dragLayoutParams;
    /**
     * Non-null exactly while a drag is in progress; onTouchEvent switches to drag handling on it.
     */
    private View dragView;
    private Bitmap dragBitmap;
    private int dragBackgroundColor;
    /**
     * Current drop target; fromPosition stays at the row where the drag began.
     */
    private int dragPosition;
    private int fromPosition;
    /**
     * Distance from the dragged row's top to the touch point, so the floating image keeps the same
     * grab point under the finger.
     */
    private int touchOffsetY;
    private int listHeight;
    /**
     * lowerScrollBound and upperScrollBound are y limits inside the list beyond which a drag
     * auto-scrolls.
     */
    private int lowerScrollBound;
    private int upperScrollBound;
    /**
     * Distance from the touch point to the dragged row's bottom; targetPositionForY uses it to
     * find the drop position from the row's bottom edge.
     */
    private int dragBottomOffset;
    /**
     * Screen y minus view y at drag start; adding it places the floating window in screen
     * coordinates.
     */
    private int dragRawOffset;

    private int touchSlop;
    private int downX;
    private int downY;
    private int downRawY;
    /**
     * Posted on a press away from the handle, and cancelled on movement beyond touchSlop or on
     * up/cancel, so only a still long press sets longPressed.
     */
    private Runnable longPressRunnable;
    private Handler handler;
    private boolean longPressed;

    private RowSelectionListener selectionListener;

    private Rect hitRect;

    public ListEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        hitRect = new Rect();
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                longPressed = true;
            }
        };
        longPressed = false;
        init(context);
    }

    private void init(Context context) {
        setScrollBarStyle(SCROLLBARS_INSIDE_INSET);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        handler = new Handler();
        dragBackgroundColor = UiUtils.getThemeColorForView(this, R.attr.table_header_bg);
    }

    public void setAdapter(RowListTableAdapter<RowType> adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
    }

    public void setRowSelectionListener(RowSelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * Drag starts from the press coordinates stored at ACTION_DOWN. Example: listHeight 900, y
     * 100, touchSlop 16 gives upperScrollBound min(84,300)=84 and lowerScrollBound
     * max(116,600)=600, so scrolling up needs the finger to move above its start.
     * destroyDrawingCache comes before getDrawingCache so the copied bitmap is a fresh snapshot.
     * longPressed is cleared even when no row is hit, so the drag is not retried on every event.
     */
    private void startDrag(int x, int y, int rawY) {
        int itemIndex = pointToPosition(x, y);
        if (itemIndex != INVALID_POSITION) {
            ViewGroup sel = (ViewGroup) getChildAt(itemIndex - getFirstVisiblePosition());
            touchOffsetY = y - sel.getTop();
            dragBottomOffset = sel.getBottom() - y;
            dragRawOffset = rawY - y;
            sel.setDrawingCacheEnabled(true);
            sel.destroyDrawingCache();
            showDragImage(Bitmap.createBitmap(sel.getDrawingCache()), y);
            dragPosition = itemIndex;
            fromPosition = dragPosition;
            listHeight = getHeight();
            int touchSlopPadding = 0;
            upperScrollBound = Math.min(y - touchSlop + touchSlopPadding, listHeight / 3);
            lowerScrollBound = Math.max(y + touchSlop - touchSlopPadding, listHeight * 2 / 3);
        }
        longPressed = false;
    }


    /**
     * Compares only x with the handle's hit rectangle, strictly between its left and right; y is
     * not checked.
     */
    protected boolean isOnRearrangeHandle(ViewGroup sel, int x, int y) {
        View dragHandle = sel.findViewById(R.id.ImageButtonRearrange);
        if(dragHandle != null) {
            dragHandle.getHitRect(hitRect);
        }
        return dragHandle != null && x < hitRect.right && x > hitRect.left;
    }

    /**
     * Reorders the adapter's row list in place and then notifies. Example: with five rows, no
     * headers or footers, and the last row marked (selected), a drop with to -1 becomes 5, which
     * is at least 4, so it is reduced to 4 and the marked row stays last.
     */
    protected void moveItem(int from, int to) {
        ArrayList<RowType> allItems = adapter.getRows3();
        int tickerAtEndIndex = allItems.size() - 1;
        boolean selected = allItems.get(tickerAtEndIndex).isSelected();
        // If 'to' isn't set as was computed for row insertion, use the last index
        if (to == -1) {
            to = getCount() - getFooterViewsCount() - getHeaderViewsCount();
        }
        if (selected && to >= tickerAtEndIndex) {
            // If the last row is a fake row, keep the target before it
            --to;
        }
        RowListTableAdapter.moveItem(allItems, from, to);

        adapter.notifyRowsChanged();
    }

    /**
     * Hook called each time the drop target changes during a drag; it is empty here.
     */
    protected void onRowMoved(int oldPosition, int newPosition) {
    }

    /**
     * The selected flag is the deletion mark read by BasePageEditActivity.
     */
    protected void toggleRowDeletion(int position) {
        ScannerRow row = (ScannerRow) adapter.isInViewPort(position);
        row.setSelected(!row.isSelected());
        if (selectionListener != null) {
            selectionListener.signalRowSelection();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        // The deferred drag begins at the stored press point, not at this event's coordinates.
        if (longPressed) {
            startDrag(downX, downY, downRawY);
        }
        if (dragView != null) {
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    removeDragImage();
                    // dragPosition can be -1 after a move over no row; moveItem turns -1 into the
                    // end of the list.
                    moveItem(fromPosition, dragPosition);
                    showAllRows();
                    break;

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // update drag item
                    updateDragPosition(x, y);
                    // update underlying item
                    int newPosition = targetPositionForY(y);
                    // A negative target is ignored only for DOWN; on MOVE it is stored, so a drop
                    // there goes to the end.
                    if (newPosition < 0 && action != MotionEvent.ACTION_MOVE) {
                        break;
                    }
                    if (action == MotionEvent.ACTION_DOWN || newPosition != dragPosition) {
                        onRowMoved(dragPosition, newPosition);
                        dragPosition = newPosition;
                        refreshRowVisibility();
                    }

                    // update scroll speed
                    updateScrollBounds(y);
                    int dir;
                    // Example: listHeight 900 and lowerScrollBound 600 give a step of 4 for y in
                    // (600,750] and 16 above 750. With upperScrollBound 300, y below 150 gives -16
                    // and y from 150 to 300 gives -4.
                    if (y > lowerScrollBound) {
                        // scroll the list up a bit
                        dir = y > (listHeight + lowerScrollBound) / 2 ? 16 : 4;
                    } else if (y < upperScrollBound) {
                        // scroll the list down a bit
                        dir = y < upperScrollBound / 2 ? -16 : -4;
                    } else {
                        dir = 0;
                    }
                    if (dir != 0) {
                        // The row at the list's vertical middle anchors the scroll. If that point
                        // falls on a divider, a point one divider height plus 64 px lower is
                        // tried.
                        int currentPosition = pointToPosition(0, listHeight / 2);
                        if (currentPosition == INVALID_POSITION) {
                            currentPosition = pointToPosition(0, listHeight / 2 + getDividerHeight() + 64);
                        }
                        View currentChild = getChildAt(currentPosition - getFirstVisiblePosition());
                        if (currentChild != null) {
                            int newTop = currentChild.getTop() - dir;
                            setSelectionFromTop(currentPosition, newTop);
                        }
                    }
                    break;
            }
            // Passing the event as a cancel stops ListView from treating the drag as its own click
            // or scroll.
            ev.setAction(MotionEvent.ACTION_CANCEL);
            return super.onTouchEvent(ev);
        }

        // Store touch coordinates for future reference
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int touchedPosition = pointToPosition(x, y);
            if (touchedPosition != INVALID_POSITION) {
                // Pressing the rearrange handle arms the drag at once; elsewhere it needs the
                // long-press timeout.
                if (isOnRearrangeHandle((ViewGroup) getChildAt(touchedPosition - getFirstVisiblePosition()), x, y)) {
                    longPressed = true;
                } else {
                    handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
            }
            downX = x;
            downY = y;
            downRawY = (int) ev.getRawY();
        }

        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                handler.removeCallbacks(longPressRunnable);
            }
        }

        if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            handler.removeCallbacks(longPressRunnable);
        }
        return super.onTouchEvent(ev);
    }

    // show the drag view
    private void showDragImage(Bitmap bitmap, int y) {
        Context context = getContext();
        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.gravity = Gravity.TOP;
        dragLayoutParams.x = 0;
        dragLayoutParams.y = y - touchOffsetY + dragRawOffset;

        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.windowAnimations = 0;

        ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(dragBackgroundColor);
        imageView.setImageBitmap(bitmap);
        dragBitmap = bitmap;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(imageView, dragLayoutParams);
        dragView = imageView;
    }

    // move the drag view
    private void updateDragPosition(int x, int y) {
        dragLayoutParams.y = y - touchOffsetY + dragRawOffset;
        windowManager.updateViewLayout(dragView, dragLayoutParams);
    }

    // destroy drag view
    private void removeDragImage() {
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(dragView);
        dragView = null;
        if (dragBitmap != null) {
            dragBitmap = null;
        }
    }

    /**
     * Runs after a drop. Each visible row shows its fake row instead of its content when marked,
     * and every expandable area is collapsed. A missing child forces one layoutChildren pass
     * before the loop stops.
     */
    private void showAllRows() {
        for (int i = 0; i < getChildCount() - getFooterViewsCount(); ++i) {
            View itemview = getChildAt(i);
            if (itemview == null) {
                layoutChildren();
                itemview = getChildAt(i);
                if (itemview == null) {
                    break;
                }
            }
            boolean selected = adapter.isInViewPort(i).isSelected();
            View content = itemview.findViewById(R.id.CONTENT);
            if (content != null) {
                content.setVisibility(selected ? View.GONE : View.VISIBLE);
            }
            View fakeRow = itemview.findViewById(R.id.FAKE_ROW);
            if (fakeRow != null) {
                fakeRow.setVisibility(selected ? View.VISIBLE : View.GONE);
            }
            View expandable = itemview.findViewById(R.id.ViewExpandableArea);
            if (expandable != null) {
                expandable.setVisibility(View.GONE);
            }
        }
    }

    // update row visibility while dragging
    private void refreshRowVisibility() {
        int currentItem = dragPosition - getFirstVisiblePosition();
        View dragItem = getChildAt(fromPosition - getFirstVisiblePosition());
        for (int i = 0; i < getChildCount() - getFooterViewsCount(); ++i) {
            View itemview = getChildAt(i);
            if (itemview == null) {
                break;
            }
            boolean selected = adapter.isInViewPort(i).isSelected();

            int dragRowVis;
            int expandedVis;
            if (itemview.equals(dragItem)) {
                // The row that is being dragged
                if (dragPosition == fromPosition) {
                    dragRowVis = View.INVISIBLE;
                    expandedVis = View.GONE;
                } else {
                    dragRowVis = View.GONE;
                    expandedVis = View.GONE;
                }
            } else if (i == currentItem) {
                // The row we are currently hovering over, show its expandable area
                dragRowVis = View.VISIBLE;
                expandedVis = View.VISIBLE;
            } else {
                dragRowVis = View.VISIBLE;
                expandedVis = View.GONE;
            }
            View content = itemview.findViewById(R.id.CONTENT);
            if (content != null) {
                content.setVisibility(selected ? View.GONE : dragRowVis);
            }
            View fakeRow = itemview.findViewById(R.id.FAKE_ROW);
            if (fakeRow != null) {
                fakeRow.setVisibility(selected ? dragRowVis : View.GONE);
            }
            View expandable = itemview.findViewById(R.id.ViewExpandableArea);
            if (expandable != null) {
                expandable.setVisibility(expandedVis);
            }
        }
    }

    // find the list position which corresponds to the dragged view position
    private int findPositionAt(int x, int y) {
        int visibleItemCount = getChildCount();
        int lastDividerBottom = -1;
        int ret = -1;
        for (int i = visibleItemCount - 1; i >= 0; --i) {
            View item = getChildAt(i);
            item.getHitRect(hitRect);
            if (lastDividerBottom == -1) {
                lastDividerBottom = hitRect.bottom;
            }
            if (hitRect.contains(x, y)) {
                ret = getFirstVisiblePosition() + i;
                break;
            } else if (y < lastDividerBottom && y > hitRect.bottom) {
                // Insert below this row
                ret = getFirstVisiblePosition() + i + 1;
                break;
            }
        }
        return ret;
    }

    // get target position for dragged item
    private int targetPositionForY(int y) {
        y += dragBottomOffset - 3;

        if (y >= 0) {
            return findPositionAt(0, y);
        } else {
            return 0;
        }
    }

    // Set drag boundaries
    private void updateScrollBounds(int y) {
        if (y >= listHeight / 3) {
            upperScrollBound = listHeight / 3;
        }
        if (y <= listHeight * 2 / 3) {
            lowerScrollBound = listHeight * 2 / 3;
        }
    }

    /**
     * Clients should implement this in order to listen for row selection
     */
    public interface RowSelectionListener {
        void signalRowSelection();
    }

}
