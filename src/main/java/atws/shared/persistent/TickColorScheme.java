/*
 * Lists the two tick color schemes. Each has a fixed label and its own override that reads a
 * schema string from localized resources. fromLabel scans the values in declaration order and
 * returns the first one whose label equals the argument exactly, or null when none matches,
 * including for a null label.
 */
package atws.shared.persistent;

import atws.shared.ResourceIds;
import atws.shared.localization.AppResources;

public enum TickColorScheme {
    REGULAR("Regular") {
        @Override
        public String getTickColorsSchema() {
            return AppResources.getString(ResourceIds.StringIds.REGULAR_TICK_COLORS_SCHEMA);
        }
    },
    INVERSE("Inverse") {
        @Override
        public String getTickColorsSchema() {
            return AppResources.getString(ResourceIds.StringIds.REVERSE_TICK_COLORS_SCHEMA);
        }
    };

    private final String label;

    public static TickColorScheme fromLabel(String label) {
        for (TickColorScheme e : values()) {
            if (e.getLabel().equals(label))
                return e;
        }
        return null;
    }

    public String getLabel() {
        return label;
    }

    TickColorScheme(String label) {
        this.label = label;
    }

    public abstract String getTickColorsSchema();

}
