/*
 * Finds the activity's table view by the id a subclass supplies, accepts either a ListView or a
 * RecyclerView there, and binds or unbinds the subclass adapter to whichever one it found. The
 * lookup is lazy, on resume or on the first get, and the found view is kept afterwards.
 */
package atws.ui.table;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import atws.activity.base.TradeLaunchpadActivity;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.TableDataView;
import atws.shared.ui.table.TableHolder;

public abstract class TableListActivity<T extends BaseSubscription<?>> extends TradeLaunchpadActivity<T> {
    private ListView m_list = null;
    private RecyclerView m_recyclerView = null;

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        // Both fields null means no lookup has found a usable view yet. If the view is neither
        // type, each later resume or get repeats the lookup.
        if (m_list == null && m_recyclerView == null) {
            initList();
        }
    }


    private void initList() {
        View listView = findViewById(listId());
        if (listView instanceof ListView) {
            m_list = (ListView) listView;
        } else if (listView instanceof RecyclerView) {
            m_recyclerView = (RecyclerView) listView;
        }
    }

    protected ListView getList() {
        if (m_list == null && m_recyclerView == null) {
            initList();
        }
        return m_list;
    }

    protected RecyclerView getRecyclerView() {
        if (m_list == null && m_recyclerView == null) {
            initList();
        }
        return m_recyclerView;
    }

    /**
     * Does nothing when no view was found. The adapter must be a BaseTableAdapter for a ListView
     * or a TableDataView for a RecyclerView, or the cast in the overloads below throws
     * ClassCastException.
     */
    public void bindTable() {
        if (m_list != null) {
            bindTable(m_list, adapter());
        } else if (m_recyclerView != null) {
            bindTable(m_recyclerView, adapter());
        }
    }

    public void bindTable(ListView table, TableHolder adapter) {
        table.setAdapter((BaseTableAdapter<?>) adapter);
        adapter.bind();
    }

    public void bindTable(RecyclerView table, TableHolder adapter) {
        table.setAdapter((TableDataView) adapter);
        adapter.bind();
    }

    public void unbindTable() {
        unbindTable(adapter());
    }

    public void unbindTable(TableHolder adapter) {
        adapter.unbind();
    }

    protected abstract TableHolder adapter();

    protected abstract int listId();
}
