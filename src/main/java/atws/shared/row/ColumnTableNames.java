package atws.shared.row;

import java.util.Locale;

import atws.shared.ui.table.LayoutType;

/**
 * Names under which the web app's column chooser knows the tables of the column layouts.
 */
public class ColumnTableNames {
    private static final ColumnTableNames s_instance = new ColumnTableNames();

    public static ColumnTableNames getInstance() {
        return s_instance;
    }

    /**
     * The table name of a registered layout type is its type id in lower case; an unknown or empty
     * type has none and gives null.
     */
    public String get(String layoutType) {
        LayoutType type = LayoutType.findByTypeId(layoutType);
        if (type == null || type == LayoutType.EMPTY) {
            return null;
        }
        return type.getTypeId().toLowerCase(Locale.US);
    }
}
