/*
 * Tests ColumnRegistry as the layout manager. Platform start installs it. The user's storage saves
 * and reloads column layouts across a simulated restart. When serialized layouts are loaded,
 * unknown column ids and unknown layout types are dropped, and uniqueLayoutName gives a name that
 * is taken a numbered suffix.
 */
package atws.ui.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.params.ParamMap;
import atws.activity.launcher.LauncherActivity;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.BaseLayoutManager;
import atws.shared.ui.table.ColumnLayout;
import atws.shared.ui.table.TableColumn;
import messages.BaseMessage;

@RunWith(RobolectricTestRunner.class)
public class ColumnRegistryTest {

    /**
     * Maps columns to their keys, so that layouts can be compared by column id and order.
     */
    private static List<String> keys(List<TableColumn> columns) {
        List<String> res = new ArrayList<>();
        for (TableColumn c : columns) {
            res.add(c.getKey());
        }
        return res;
    }

    @Test
    public void platformStartInstallsRegistryAndUserLayoutsSurviveRestart() {
        // Starting the launcher runs the platform start that installs the registry as
        // BaseLayoutManager's instance.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertTrue(BaseLayoutManager.getInstance() instanceof ColumnRegistry);
        UserPersistentStorage.init("user1", RuntimeEnvironment.getApplication());

        ColumnLayout trades = ColumnRegistry.tradesLayout();
        // The trades layout is cached: repeated calls return the same object.
        assertSame(trades, ColumnRegistry.tradesLayout());
        List<TableColumn> columns = new ArrayList<TableColumn>(trades.getColumns());
        assertTrue(columns.size() > 1);
        // Dropping the first column makes the saved layout differ from the default.
        columns.remove(0);
        trades.setColumns(columns);
        List<String> expected = keys(columns);
        // The orders keys are recorded now, to show later that an untouched layout also
        // round-trips.
        List<String> orders = keys(ColumnRegistry.ordersLayout().getColumns());
        UserPersistentStorage.getInstance().saveLayouts();

        // a new process: the registry is installed again, then the user's storage loads the layouts
        ColumnRegistry.clearLayouts();
        // After clearLayouts, without a reload from user storage, the trades layout is the default
        // again, one column longer than the saved one.
        assertEquals(expected.size() + 1, keys(ColumnRegistry.tradesLayout().getColumns()).size());
        ColumnRegistry.clearLayouts();
        // A new init for the same user loads the saved layouts into the registry.
        UserPersistentStorage.init("user1", RuntimeEnvironment.getApplication());
        ColumnLayout restored = ColumnRegistry.tradesLayout();
        // A new layout object whose columns match the saved ones.
        assertNotSame(trades, restored);
        assertEquals(expected, keys(restored.getColumns()));
        assertEquals(orders, keys(ColumnRegistry.ordersLayout().getColumns()));
    }

    @Test
    public void registryMapsPrefixedIdsAndDropsUnknownOnes() {
        // Starts from the default layouts, whatever the test before left.
        ColumnRegistry.clearLayouts();
        BaseLayoutManager manager = BaseLayoutManager.getInstance();
        ColumnLayout orders = ColumnRegistry.ordersLayout();
        String serialized = manager.serializeLayouts();
        assertTrue(serialized.contains("ORDERS"));

        // an unknown column id is dropped, an unknown layout type is skipped
        String first = ((TableColumn) orders.getColumns().get(0)).getKey();
        String sep = ParamMap.separator;
        // The first orders column id is replaced by an unknown one, and a record for an unknown
        // layout type named "X" is appended, built with the same separators the serializer uses.
        String bad = serialized.replace(first, "zz.unknown")
                + sep + sep + sep + sep + "X" + sep + sep + sep + "NO_SUCH_TYPE" + sep + sep + sep + "-" + BaseMessage.RS + "-";
        BaseLayoutManager.loadLayouts(bad);
        List<String> restored = keys(ColumnRegistry.ordersLayout().getColumns());
        // One column fewer: the unknown id was dropped and the other columns loaded.
        assertEquals(keys(orders.getColumns()).size() - 1, restored.size());
        assertTrue(!restored.contains("zz.unknown"));

        // The record with the unknown type was skipped, so no such layout exists.
        assertNull(manager.getLayout("NO_SUCH_TYPE", "X"));
        // "ORDERS" is already taken, so a numbered suffix is added; "Other" is free and comes back
        // unchanged.
        assertEquals("ORDERS(1)", manager.uniqueLayoutName(TableTypes.orders, "ORDERS"));
        assertEquals("Other", manager.uniqueLayoutName(TableTypes.orders, "Other"));
    }
}
