/*
 * Table model that forwards row change events to a TableHolder and can pause them. While paused,
 * every event is dropped rather than queued. setPaused with refresh sends one full table change
 * when the pause ends, so the holder reloads everything at once. post runs tasks on a Handler, but
 * only while they are still pending, so onDetach cancels any not yet run. The header falls back to
 * the no-data text until setHeader supplies one.
 */
package atws.shared.ui.table;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import app.core.AppLog;
import app.core.PrefixedLogger;
import app.control.Control;
import app.table.Row;
import app.table.RowList;
import app.table.RowProvider;
import app.table.TableModel;
import app.table.PooledRowProvider;
import atws.shared.localization.AppResources;

public class PausableTableModel extends TableModel {

    private boolean paused;
    private static final String loadingText = AppResources.getString(AppResources.StringIds.LOADING);

    /**
     * Wrappers of posted tasks that have not run yet; post, the wrappers and onDetach all change
     * it, through a synchronized collection.
     */
    private final Collection<Runnable> pendingTasks = Collections.synchronizedCollection(new ArrayList<Runnable>());

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the model, which must have one.
     */
    private final Handler handler = new Handler();

    private static final PrefixedLogger log = new PrefixedLogger("PPTM: ");

    private TableHolder listener;

    /** The header text set by the model's logic; null shows the no-data text. */
    private String header;

    public void setListener(TableHolder holder) {
        listener = holder;
    }

    public TableHolder getListener() {
        return listener;
    }

    public PausableTableModel(TableHolder holder) {
        this(holder, new PooledRowProvider());
    }

    public PausableTableModel(TableHolder holder, RowProvider provider) {
        super(provider);
        listener = holder;
    }

    /**
     * With no listener, or while paused, the indices are lost; only a later fireTableChanged
     * brings the holder up to date.
     */
    @Override
    protected void fireIndexEvent(int[] indices) {
        if (listener == null) {
            return;
        }
        if (paused) {
            if (Control.isAllowCompetition()) {
                log.logWarn("fireDataChangedEvent([]) ignored on " + this);
            }
        } else {
            listener.onRowsChanged(indices);
        }
    }

    /**
     * Update events go to addRowAt, append events to notifyRowsChanged, and any other type to
     * onRowsInserted.
     */
    @Override
    protected void fireRangeEvent(int type, int index) {
        if (listener == null) {
            return;
        }
        if (paused) {
            if (Control.isAllowCompetition()) {
                log.logWarn("fireDataChangedEvent(" + type + ", " + index + ") ignored on " + this);
            }
        } else if (type == EVENT_UPDATE) {
            listener.addRowAt(index);
        } else if (type == EVENT_APPEND) {
            listener.notifyRowsChanged();
        } else {
            listener.onRowsInserted();
        }
    }

    /** Called once a table adapter has bound itself as the listener; a model may notify it from here. */
    public void onListenerBound() {
    }

    /** Tells the listener that the whole table changed; dropped while paused, as the other events. */
    public void fireTableChanged() {
        if (listener != null && !paused) {
            listener.onModelChanged();
        }
    }

    public void scrollTo(int pos) {
        if (listener == null) {
            return;
        }
        listener.scrollTo(pos);
    }

    /**
     * Returns false, and never runs refreshTask, when no listener is bound.
     */
    public boolean runPaused(boolean rebuild, int scrollPos, Runnable refreshTask) {
        if (listener == null) {
            return false;
        }
        listener.runPaused(rebuild, scrollPos, refreshTask);
        return true;
    }

    public void post(final Runnable task) {
        // tasks removed from pendingTasks before they run are skipped
        final Runnable wrapper = new Runnable() {
            public void run() {
                // Cancellation goes by identity: onDetach clears the collection, so a wrapper
                // still in the Handler queue no longer finds itself and skips its task.
                if (pendingTasks.contains(this)) {
                    task.run();
                } else {
                    AppLog.info("Ignored to process task since already destroyed:" + String.valueOf(task));
                }
                pendingTasks.remove(this);
            }
        };
        pendingTasks.add(wrapper);
        handler.post(wrapper);
    }

    @Override
    public String getSubtitle() {
        return AppResources.getString(AppResources.StringIds.LOADING_DATA_FAILED);
    }

    @Override
    public String getFooter() {
        return loadingText;
    }

    @Override
    public String getHeader() {
        return header != null ? header : AppResources.getString(AppResources.StringIds.NO_DATA);
    }

    public void setHeader(String header) {
        this.header = header;
    }

    /** The header shown while the rows are loading. */
    public String getLoadingHeader() {
        return loadingText;
    }

    /** Replaces the rows with the given ones; the caller notifies the listener. */
    public void setRows(RowList rows) {
        getRows().removeAllElements();
        getRows().addRows(rows);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        pendingTasks.clear();
    }

    public void clearRows() {
        getRows().removeAllElements();
    }

    public void addRow(Row rec) {
        getRows().add(rec);
        // Fires an append with the new row count, which the listener handles by refreshing all
        // rows.
        fireRangeEvent(EVENT_APPEND, getRows().size());
    }

    public void setPaused(boolean pause, boolean refresh) {
        boolean oldPause = paused;
        paused = pause;
        boolean verbose = Control.isAllowCompetition();
        if (verbose) {
            log.logWarn("setFireDataChangedEventPaused(" + oldPause + " -> " + pause + ")");
        }
        // A refresh goes out only on a change from paused to running with refresh set; pausing, or
        // resuming without refresh, sends nothing.
        if (refresh && oldPause && !pause) {
            if (verbose) {
                log.logWarn(" fireTableChanged()");
            }
            fireTableChanged();
        }
    }
}
