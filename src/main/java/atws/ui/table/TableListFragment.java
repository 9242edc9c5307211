/*
 * Looks up a ListView by the subclass's id on first use, binds the subclass adapter to it, and
 * forgets the view on unbind. The RecyclerView case handled by the activity base is not supported
 * here.
 */
package atws.ui.table;

import android.widget.ListView;

import atws.activity.base.BaseWithTradeLaunchpadFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.table.BaseTableAdapter;
import atws.shared.ui.table.TableHolder;

public abstract class TableListFragment<T extends BaseSubscription<?>> extends BaseWithTradeLaunchpadFragment<T> {
    private ListView m_list = null;


    private void initList() {
        m_list = (ListView) findViewById(listId());
    }

    public ListView getList() {
        if (m_list == null) {
            initList();
        }
        return m_list;
    }

    public void bindTable() {
        final ListView list = getList();
        if (list != null) {
            bindTable(list, adapter());
        }
    }

    public void bindTable(ListView table, TableHolder adapter) {
        table.setAdapter((BaseTableAdapter<?>) adapter);
        adapter.bind();
    }

    public void unbindTable() {
        // Clearing the reference before unbinding makes the next getList look the view up again,
        // so a view created after this point is the one used.
        m_list = null;
        unbindTable(adapter());
    }

    public void unbindTable(TableHolder adapter) {
        adapter.unbind();
    }


    protected abstract TableHolder adapter();

    protected abstract int listId();
}
