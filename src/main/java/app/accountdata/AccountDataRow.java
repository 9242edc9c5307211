/*
 * One fixed name and value pair shown as a table row: getValue hands back the value, column 0
 * shows the name, and toString joins the two.
 */
package app.accountdata;

import app.table.RowBase;
import atws.shared.row.ToggleState;

/**
 * Одна строка данных аккаунта: имя поля и его значение.
 */
public class AccountDataRow extends RowBase {

    private final String name;
    private final String value;

    public AccountDataRow(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    @Override
    public Object getValue() {
        return value;
    }

    /** Колонка 0 - имя, остальные - значение. */
    @Override
    public String formatTitle(int col, ToggleState ts) {
        return col == 0 ? name : value;
    }

    @Override
    public String toString() {
        // For example, name Cash and value 100 give Cash=100; a null value prints as null.
        return name + "=" + value;
    }
}
