package atws.activity.contractdetails2;

import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the legs of a combo from the record's legs description, "ratio*conidEx" per leg joined by
 * ';' (e.g. "1*265598@SMART;-1*272093@SMART"): a row per leg, in the buy colour for a positive
 * ratio and in the sell colour for a negative one.
 */
public final class LegsDescriptionHelper {

    private LegsDescriptionHelper() {
    }

    /**
     * @return per leg its ratio and, when given, its contract
     */
    public static List<List<String>> parseLegs(String description) {
        List<List<String>> legs = new ArrayList<List<String>>();
        if (description == null) {
            return legs;
        }
        for (String leg : description.split(";")) {
            String trimmed = leg.trim();
            if (trimmed.length() > 0) {
                legs.add(Arrays.asList(trimmed.split("\\*", 2)));
            }
        }
        return legs;
    }

    public static void fillLegs(ViewGroup container, List<List<String>> legs, int buyColor, int sellColor) {
        container.removeAllViews();
        for (List<String> leg : legs) {
            String ratio = leg.get(0);
            TextView row = new TextView(container.getContext());
            row.setText(leg.size() > 1 ? ratio + " " + leg.get(1) : ratio);
            row.setTextColor(ratio.startsWith("-") ? sellColor : buyColor);
            container.addView(row);
        }
    }
}
