package atws.shared.ui.table;

import java.util.List;

/**
 * A column whose cells need market data fields besides those of its own column; the table asks for them too.
 * Integer.MAX_VALUE stands for no field.
 */
public interface SecondFactorType {
    List<Integer> getColumnIds();
}
