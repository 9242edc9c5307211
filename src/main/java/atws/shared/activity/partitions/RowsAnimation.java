/*
 * Drives an expand or collapse animation over a set of portfolio rows by refreshing the whole list
 * on each frame rather than transforming views. Each frame stores the interpolated time and tells
 * the adapter its data changed; row views then ask getRowProgress how far their own row has come,
 * so rows open or close one after another. Rows join through addRow, which also points each row at
 * this animation, and markExpanding or markCollapsing sets the direction. The constructor turns
 * off TableRowCellContainerLayout's static measure cache, and the end listener turns it back on
 * whether or not the animation was cancelled.
 */
package atws.shared.activity.partitions;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import app.control.Control;
import app.core.AppLog;

import atws.shared.ui.AnimationAdapter;
import atws.shared.ui.component.TableRowCellContainerLayout;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;
import atws.shared.ui.table.TableDataView;

import java.util.ArrayList;
import java.util.List;

public class RowsAnimation extends Animation {
    /**
     * When set, replaces the default of 20 as the divisor for visibleRows in animations built
     * afterwards.
     */
    public static Integer frameOverride;

    private List<PartitionedPortfolioRow> rows = new ArrayList<>();

    private static int defaultFrameCount = 20;

    private int frameCount;
    private float interpolation;
    private List<Runnable> finishCallbacks;
    private boolean expanding;
    private boolean cancelled;

    private final String id;
    private final OneWayScrollPaceableRecyclerView recyclerView;

    /**
     * Row count derived from the view height
     */
    private final int visibleRows;

    public RowsAnimation(final String id, final OneWayScrollPaceableRecyclerView recyclerView) {
        this.id = id;
        this.recyclerView = recyclerView;

        // Android animation durations are in milliseconds.
        setDuration(500);

        setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // After cancel, the finish callbacks are skipped and the recycler view keeps its
                // animation reference; the measure cache is turned back on either way.
                if (cancelled) {
                    AppLog.debug(" runFinishCallbacks is ignored on " + this);
                } else {
                    runFinishCallbacks();

                    RowsAnimation.this.recyclerView.setAnimation(null);
                }

                TableRowCellContainerLayout.measureCacheDisabled = false;

                if (Control.isAuthenticating()) {
                    AppLog.debug("PartitionedPortfolioRowsAnimation.finished in " + frameCount + " frames");
                }
            }
        });

        TableRowCellContainerLayout.measureCacheDisabled = true;

        // Integer arithmetic runs left to right: a view 1000 pixels tall gives 1000 / 20 = 50,
        // then 50 * 7 = 350, then 350 / 5 = 70. The height is read once here, so a view not yet
        // laid out gives 0.
        visibleRows = this.recyclerView.getHeight() / getDefaultFrameCount() * 7 / 5;
    }

    public String getId() {
        return id;
    }

    public boolean hasRows() {
        return !rows.isEmpty();
    }

    public int getVisibleRows() {
        return visibleRows;
    }

    public boolean isExpanding() {
        return expanding;
    }

    public int getRowCount() {
        return rows.size();
    }

    public PartitionedPortfolioRow getFirstRow() {
        return rows.isEmpty() ? null : rows.get(0);
    }

    void markExpanding() {
        expanding = true;
    }

    void markCollapsing() {
        expanding = false;
    }

    @Override
    public void cancel() {
        AppLog.debug("cancel() animation on " + this);
        // Set before super.cancel(), so an end notification delivered from inside that call
        // already sees the flag.
        cancelled = true;
        super.cancel();
    }

    private static int getDefaultFrameCount() {
        return frameOverride == null ? defaultFrameCount : frameOverride;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        // Each frame only refreshes the adapter, so no view matrix changes.
        return false;
    }

    /**
     * The order of adds sets the order in which rows open; a row added twice counts twice in the
     * size, but indexOf finds only its first place.
     */
    void addRow(PartitionedPortfolioRow row) {
        row.setAnimation(this);
        rows.add(row);
    }

    public void addFinishCallback(Runnable onFinishCall) {
        if (finishCallbacks == null) {
            finishCallbacks = new ArrayList<>();
        }

        finishCallbacks.add(onFinishCall);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        interpolation = interpolatedTime;

        if (Control.isAuthenticating()) {
            AppLog.debug("PartitionedPortfolioRowsAnimation.applyTransformation() interpolatedTime=" + interpolatedTime);
        }

        // A full data-set refresh on each frame makes every bound row read its progress again.
        recyclerView.getAdapter().notifyDataSetChanged();

        frameCount++;
    }

    /**
     * Returns the progress of the given row,
     * where 1.0 denotes completion
     */
    public float getRowProgress(PartitionedPortfolioRow row) {
        float progress = getInterpolation();

        if (!expanding) {
            // A collapse runs progress backwards from 1 towards 0.
            progress = 1 - progress;
        }

        final int index = rows.indexOf(row);

        if (index != -1) {
            // Rows share progress in list order: with 4 rows at progress 0.6 the total is 2.4, so
            // rows 0 and 1 return 1, row 2 returns 0.4 and row 3 returns -0.6, which is returned
            // unclamped.
            float total = rows.size() * progress;
            return index + 1 <= total ? 1 : total - index; // part of the cell animation
        } else {
            // A row that is not in the animation is logged and treated as fully shown when
            // expanding and fully hidden when collapsing.
            AppLog.logAlert("row not found in animation: " + row);
            return expanding ? 1 : 0;
        }
    }

    public float getInterpolation() {
        return interpolation;
    }

    void invalidate() {
        // postInvalidate queues a redraw and may be called from a non-UI thread.
        recyclerView.postInvalidate();
    }

    public void runFinishCallbacks() {
        if (finishCallbacks != null) {
            ((TableDataView) recyclerView.getAdapter()).postTask(new Runnable() {
                @Override
                public void run() {
                    for (Runnable callback : finishCallbacks) {
                        if (callback != null) {
                            callback.run();
                        }
                    }

                    finishCallbacks = null;
                }
            });
        }
    }

    public void notifyRowsRemoved(final int index, final int count) {
        recyclerView.onRowsRemoved(index, count);

    }
}
