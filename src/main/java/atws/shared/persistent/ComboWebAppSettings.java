/*
 * Stores a list of string pairs for the Combo web app through PersistentList, which calls toFields
 * and fromFields to turn each pair into two fields and back, under the data name
 * ComboWebAppSettings.
 */
package atws.shared.persistent;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// store settings for Combo WebApp
public class ComboWebAppSettings extends PersistentList {
    @Override
    protected String getDataName() {
        return "ComboWebAppSettings";
    }

    @Override
    protected List toFields(Object obj) {
        return toStringList((ComboWebAppPair) obj);
    }

    @Override
    protected Object fromFields(List fields) {
        return toPair(fields);
    }

    protected List<String> toStringList(ComboWebAppPair pair) {
        return new ArrayList<String>(Arrays.asList(pair.getFirst(), pair.getSecond()));
    }

    /**
     * Accepts short field lists: [] gives (null, null) and ["a"] gives ("a", null); any fields
     * after the second are ignored.
     */
    protected ComboWebAppPair toPair(List<String> fields) {
        int fieldsCount = fields.size();
        return new ComboWebAppPair(fieldsCount > 0 ? fields.get(0) : null, fieldsCount > 1 ? fields.get(1) : null);
    }

    public static class ComboWebAppPair {
        private final String first;
        private final String second;

        public String getFirst() {
            return first;
        }

        public String getSecond() {
            return second;
        }

        public ComboWebAppPair(String first, String second) {
            this.first = first;
            this.second = second;
        }

        /**
         * Equality looks only at first, through AppLog.equalsIgnoreEmpty; second plays no part.
         */
        @Override
        public boolean equals(Object o) {
            if(o == this) {
                return true;
            }
            if(!(o instanceof ComboWebAppPair)) {
                return false;
            }
            return AppLog.equalsIgnoreEmpty(first, ((ComboWebAppPair) o).getFirst());
        }

        @Override
        public String toString() {
            return String.format("{%s}:%s", first, second);
        }
    }
}
