package atws.shared.activity.config2;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The page configuration dialog: the screen tells it which of its items (title, enabled) to show
 * as enabled. The callers name this in several ways; each of them comes to applyItemVisibility.
 */
public interface ConfigDialog {

    void applyItemVisibility(List<Pair> items);

    default void setItems(List<? extends Pair> items) {
        applyItemVisibility(new ArrayList<Pair>(items));
    }

    default void setOptions(List<? extends Pair> items) {
        applyItemVisibility(new ArrayList<Pair>(items));
    }

    default void setItemsEnabled(List<? extends Pair> items) {
        applyItemVisibility(new ArrayList<Pair>(items));
    }
}
