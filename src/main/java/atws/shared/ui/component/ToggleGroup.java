/*
 * Builds a set of toggle buttons, one per item, spread in order across one or more view groups. It
 * picks a text labeler from the first item's runtime type. Chart line, bar and candle types get
 * icon-only buttons instead of text. Each button is tagged with its item. A click checks that
 * button, unchecks the others in every group and then passes the item to the listener.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import atws.shared.R;
import atws.shared.chart.ChartDataModel;
import atws.shared.localization.AppResources;
import chart.ChartType;

import java.util.LinkedList;
import java.util.List;

/**
 * Group of toggle-enabled buttons
 */
public class ToggleGroup<T> {

    /**
     * Receives the item of a clicked button. context supplies the layout inflater while the
     * buttons are being built.
     */
    public interface ToggleListener<T> {

        public void onToggle(T item);

        public Context context();
    }

    private interface Labeler<T> {
        public String label(T value);
    }

    private final static Labeler<Integer> intLabeler = new Labeler<Integer>() {
        public String label(Integer value) {
            return AppResources.getString(value.intValue());
        }
    };

    private final static Labeler<String> stringLabeler = new Labeler<String>() {
        public String label(String value) {
            return value;
        }
    };

    private final static Labeler<ChartType> chartTypeLabeler = new Labeler<ChartType>() {
        public String label(ChartType value) {
            return value.getLabel();
        }
    };

    private final static Labeler<ChartDataModel.ChartKind> chartKindLabeler = new Labeler<ChartDataModel.ChartKind>() {
        public String label(ChartDataModel.ChartKind value) {
            return value.getLabel();
        }
    };

    private final static Labeler<ChartDataModel.ChartDataItem> chartStyleLabeler = new Labeler<ChartDataModel.ChartDataItem>() {
        public String label(ChartDataModel.ChartDataItem value) {
            return value.getLabel();
        }
    };

    private final static Labeler<Object> objectLabeler = new Labeler<Object>() {
        public String label(Object value) {
            return value.toString();
        }
    };

    private final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
    private final ToggleListener<T> callback;
    private final ViewGroup groups[];
    private final int textSize;
    private final List<T> items = new LinkedList<>();
    /**
     * Raw-typed and chosen once in the constructor. Types not matched there fall back to toString.
     */
    private Labeler labeler = objectLabeler;

    private final boolean useWhiteIcons;

    public ToggleGroup(ToggleListener<T> aCallback, int aTextSize, final ViewGroup[] aGroups, boolean aUseWhiteIcons,
            T... aItems) {
        super();
        callback = aCallback;
        groups = aGroups;
        textSize = aTextSize;
        useWhiteIcons = aUseWhiteIcons;
        if (aItems != null && aItems.length > 0) {
            // Only aItems[0] is inspected, so every item is labeled by the labeler chosen for the
            // first item's type.
            if (aItems[0] instanceof Integer) {
                labeler = intLabeler;
            } else if (aItems[0] instanceof String) {
                labeler = stringLabeler;
            } else if (aItems[0] instanceof ChartType) {
                labeler = chartTypeLabeler;
            } else if (aItems[0] instanceof ChartDataModel.ChartKind) {
                labeler = chartKindLabeler;
            } else if (aItems[0] instanceof ChartDataModel.ChartDataItem) {
                labeler = chartStyleLabeler;
            }
        }

        final LayoutInflater inflater = LayoutInflater.from(callback.context());
        int idx = 0;
        // Despite the name, this is the number of items per group, rounded up. Seven items over
        // three groups gives 3 per group, filled as 3, 3 and 1. Two items over three groups gives
        // 1 per group, and the last group stays empty.
        int groupsCount = (int) Math.ceil(aItems.length / (double) groups.length);

        for (int i = 0; i < aItems.length; i++) {
            // Moving to the next group after each full block of items is enough, because the
            // per-group count is at least 1 whenever there are items.
            if (i >= (idx + 1) * groupsCount) {
                idx++;
            }
            final ToggleButton button = createButton(inflater, aItems[i]);
            items.add(aItems[i]);
            // Every button shares one params instance with weight 1, so the buttons in a group
            // share its spare space equally.
            groups[idx].addView(button, layoutParams);
        }
    }

    public ToggleGroup(ToggleListener<T> aCallback, int aTextSize, ViewGroup aGroup, boolean aUseWhiteIcons, T... aItems) {
        this(aCallback, aTextSize, new ViewGroup[] { aGroup }, aUseWhiteIcons, aItems);
    }

    /**
     * Finds each button through its item tag, checks the button whose item equals the argument and
     * unchecks all the others. The argument must be non-null because equals is called on it.
     */
    public void select(T item) {
        for (T i : items) {
            for (ViewGroup group : groups) {
                final ToggleButton button = (ToggleButton) group.findViewWithTag(i);
                if (button != null) {
                    button.setChecked(item.equals(i));
                }
            }
        }
    }

    private ToggleButton createButton(LayoutInflater inflater, T item) {
        ToggleButton button = (ToggleButton) inflater.inflate(R.layout.toggle_button, null);
        // A chart type with no matching icon keeps the inflated layout's text, because the label
        // branch below is skipped for chart types.
        if (labeler == chartTypeLabeler) {
            final String name = ((ChartType) item).getName();
            final StateListDrawable icon;
            if (name.equals(ChartType.LINE.getName())) {
                icon = createIconStateDrawable(//
                        useWhiteIcons ? R.drawable.line_chart_white : R.drawable.line_chart_black,
                        R.drawable.line_chart_gray);
            } else if (name.equals(ChartType.BAR.getName())) {
                icon = createIconStateDrawable(//
                        useWhiteIcons ? R.drawable.bar_chart_white : R.drawable.bar_chart_black,
                        R.drawable.bar_chart_gray);
            } else if (name.equals(ChartType.CANDLE.getName())) {
                icon = createIconStateDrawable(//
                        useWhiteIcons ? R.drawable.candle_chart_white : R.drawable.candle_chart_black,
                        R.drawable.candle_chart_gray);
            } else {
                icon = null;
            }

            if (icon != null) {
                // The background, text size and on/off texts are all cleared, so only the top
                // compound icon shows. Its checked state switches the image.
                button.setBackgroundDrawable(null);
                button.setTextSize(0);
                button.setTextOn("");
                button.setTextOff("");

                button.setPadding(0, 0, 0, 0);
                button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            }
        } else {
            // A textSize of 0 or below keeps the size set by the inflated layout.
            if (textSize > 0) {
                button.setTextSize(textSize);
            }
            // The same label is used for both states, so checking a button changes its look but
            // not its text.
            button.setTextOn(labeler.label(item));
            button.setTextOff(labeler.label(item));
        }
        // The item is the tag, and both select and the click listener find or read items through
        // it.
        button.setTag(item);
        button.setOnClickListener(clickListener);
        return button;
    }

    private StateListDrawable createIconStateDrawable(int checked, int regular) {
        StateListDrawable icon = new StateListDrawable();
        Drawable checkedState = AppResources.getDrawable(checked);
        // The checked state is added first. StateListDrawable uses the first matching entry, and
        // the empty state set added last matches every state.
        icon.addState(new int[] { android.R.attr.state_checked }, checkedState);

        Drawable regularState = AppResources.getDrawable(regular);
        icon.addState(new int[] {}, regularState);
        return icon;
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @SuppressWarnings("unchecked")
        public void onClick(View v) {
            T tag = (T) v.getTag();
            // select updates every button before the listener runs, so the UI already shows the
            // new choice when onToggle is called.
            select(tag);
            callback.onToggle(tag);
        }
    };

}
