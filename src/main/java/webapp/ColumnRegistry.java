/*
 * Turns columns.json text into a read-only map of column definitions keyed by id, published as one
 * shared registry, and refills the shared set of excluded keys. load builds a ColumnDef for each
 * entry of "columns"; each one reads its titles, flags, attributes, fields and criteria through
 * the private read helpers, and those helpers turn a missing array into an empty list. A column
 * without "id" or a field without "fix" throws before the excluded keys or the instance are
 * touched, so the previous state stays in place. instance() returns null until a load has
 * succeeded. The excluded keys are replaced before the new registry is published.
 */
package webapp;

import android.view.Gravity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sorting.SortCriterion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The web app column definitions, by column id, read from the "columns" list of columns.json:
 * [{"id": id, "title": text, "short_titles": [texts], "type": column type, "gravity": "LEFT"|"RIGHT"|"CENTER",
 * "flags": [flags], "sort": [attributes], "display": [attributes], "server_sort_field": name,
 * "fields": [fields], "sort_fields": [fields], "request_fields": [fields], "legacy_fields": [fields]}],
 * a field being {"key": key, "fix": fix tag, "field": field id, "flags": [flags]}; and the keys of the
 * fields that are left out of a cell's text from its "excluded_keys" list. Null until the file is loaded.
 */
public class ColumnRegistry {

    /**
     * Flags of a column or of one of its fields.
     */
    public enum Flag {
        NEG_POS,
        MARKET_DATA_TYPE,
        HALTED,
        PRICE,
        ZIG_ZAG,
        PRICE_TICK,
        TIME,
        FX_CHANGE,
        IN_THE_MONEY,
        APPLY_ITALICS,
        SENSITIVE,
        FRACTIONAL,
        COMBINE,
        COMBINE_X,
        COMBINE_SLASH,
        COMBINE_ROWS
    }

    /**
     * One data field of a column: the fix tag its text is formatted from and the field id requested for it.
     */
    public static class FieldDef {
        private final String m_key;
        private final int m_fixTag;
        /**
         * Equals the fix tag when the field's JSON has no "field" entry; for example {"fix": 44}
         * gives 44 for both.
         */
        private final int m_fieldId;
        private final List<Flag> m_flags;

        public FieldDef(String key, int fixTag, int fieldId, List<Flag> flags) {
            m_key = key;
            m_fixTag = fixTag;
            m_fieldId = fieldId;
            m_flags = flags;
        }

        public String getKey() {
            return m_key;
        }

        public int getFixTag() {
            return m_fixTag;
        }

        public int getFieldId() {
            return m_fieldId;
        }

        public List<Flag> getFlags() {
            return m_flags;
        }

        @Override
        public String toString() {
            return "FieldDef[" + m_key + " fix=" + m_fixTag + " field=" + m_fieldId + "]";
        }
    }

    /**
     * One column.
     */
    public static class ColumnDef {
        private final String m_id;
        private final String m_title;
        /**
         * None of the list fields is ever null: an absent or null array is read as an empty
         * unmodifiable list.
         */
        private final List<String> m_shortTitles;
        private final String m_type;
        /**
         * One of the android Gravity constants chosen by readGravity, or NO_GRAVITY when the
         * column sets none or names an unknown value.
         */
        private final int m_gravity;
        private final List<Flag> m_flags;
        private final List<ColumnAttribute> m_sortAttributes;
        private final List<ColumnAttribute> m_displayAttributes;
        private final String m_serverSortField;
        private final List<FieldDef> m_fields;
        private final List<FieldDef> m_sortFields;
        private final List<FieldDef> m_requestFields;
        private final List<FieldDef> m_legacyFields;
        private final List<SortCriterion> m_criteria;

        /**
         * Only "id" is required, because getString throws JSONException when it is missing; every
         * other key falls back to null, an empty list or no gravity.
         */
        ColumnDef(JSONObject column) throws JSONException {
            m_id = column.getString("id");
            m_title = column.optString("title", null);
            m_shortTitles = readStrings(column.optJSONArray("short_titles"));
            m_type = column.optString("type", null);
            m_gravity = readGravity(column.optString("gravity", null));
            m_flags = readFlags(column.optJSONArray("flags"));
            m_sortAttributes = readAttributes(column.optJSONArray("sort"));
            m_displayAttributes = readAttributes(column.optJSONArray("display"));
            m_serverSortField = column.optString("server_sort_field", null);
            m_fields = readFields(column.optJSONArray("fields"));
            // the sort and request fields are the column's fields unless listed apart
            m_sortFields = column.has("sort_fields") ? readFields(column.optJSONArray("sort_fields")) : m_fields;
            // has() is also true for a key set to null or to a non-array value, and optJSONArray
            // then returns null, so that column gets an empty list rather than its "fields".
            // Without the key, the sort or request list is the same list object as m_fields.
            m_requestFields = column.has("request_fields") ? readFields(column.optJSONArray("request_fields")) : m_fields;
            m_legacyFields = readFields(column.optJSONArray("legacy_fields"));
            // Each name that matches a SortCriterion.Kind, ignoring case, adds a new criterion in
            // input order, duplicates included; unknown names are dropped.
            m_criteria = readCriteria(column.optJSONArray("criteria"));
        }

        /** The criteria of the column's sorting (e.g. SLOW_SORTING). */
        public List<SortCriterion> getCriteria() {
            return m_criteria;
        }

        public String getId() {
            return m_id;
        }

        public String getTitle() {
            return m_title;
        }

        public List<String> getShortTitles() {
            return m_shortTitles;
        }

        public String getType() {
            return m_type;
        }

        /**
         * @return the android gravity of the column, 0 when none is set
         */
        public int getGravity() {
            return m_gravity;
        }

        public List<Flag> getFlags() {
            return m_flags;
        }

        public List<ColumnAttribute> getSortAttributes() {
            return m_sortAttributes;
        }

        public List<ColumnAttribute> getDisplayAttributes() {
            return m_displayAttributes;
        }

        public String getServerSortField() {
            return m_serverSortField;
        }

        public List<FieldDef> getFields() {
            return m_fields;
        }

        public List<FieldDef> getSortFields() {
            return m_sortFields;
        }

        public List<FieldDef> getRequestFields() {
            return m_requestFields;
        }

        public List<FieldDef> getLegacyFields() {
            return m_legacyFields;
        }
    }

    /**
     * Keys of the fields whose values are left out of the text of a cell.
     */
    public static final Set<String> excludedKeys = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Volatile so that a registry published by load on one thread is seen whole by instance() on
     * another; it is replaced, never changed.
     */
    private static volatile ColumnRegistry s_instance;

    private final Map<String, ColumnDef> m_columns;

    private ColumnRegistry(Map<String, ColumnDef> columns) {
        m_columns = columns;
    }

    public static ColumnRegistry instance() {
        return s_instance;
    }

    /**
     * @return the columns by their id
     */
    public Map<String, ColumnDef> columns() {
        return m_columns;
    }

    /**
     * Replaces the columns with those of the given columns.json text.
     */
    public static void load(String json) throws JSONException {
        // Malformed text throws here, before anything shared changes.
        JSONObject file = new JSONObject(json);
        Map<String, ColumnDef> columns = new HashMap<String, ColumnDef>();
        JSONArray list = file.optJSONArray("columns");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                ColumnDef column = new ColumnDef(list.getJSONObject(i));
                // With duplicate ids the later column replaces the earlier one in the map.
                columns.put(column.getId(), column);
            }
        }
        List<String> excluded = readStrings(file.optJSONArray("excluded_keys"));
        // The set's own methods lock on the set itself, so holding that lock across clear and
        // addAll makes contains calls on other threads wait instead of seeing an empty or
        // half-filled set.
        synchronized (excludedKeys) {
            excludedKeys.clear();
            excludedKeys.addAll(excluded);
        }
        // The map is wrapped before publishing, so callers of columns() cannot change what other
        // readers see.
        s_instance = new ColumnRegistry(Collections.unmodifiableMap(columns));
    }

    private static List<String> readStrings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        // Every list built by these helpers is unmodifiable, so callers that try to change a
        // ColumnDef list get an exception.
        return Collections.unmodifiableList(list);
    }

    private static List<Flag> readFlags(JSONArray array) throws JSONException {
        // The EnumSet drops duplicates and keeps declaration order, not input order: ["ZIG_ZAG",
        // "price", "PRICE"] gives [PRICE, ZIG_ZAG]. Names that match no Flag, ignoring case, are
        // dropped.
        Set<Flag> flags = EnumSet.noneOf(Flag.class);
        for (String name : readStrings(array)) {
            for (Flag flag : Flag.values()) {
                if (flag.name().equalsIgnoreCase(name)) {
                    flags.add(flag);
                }
            }
        }
        return Collections.unmodifiableList(new ArrayList<Flag>(flags));
    }

    private static List<SortCriterion> readCriteria(JSONArray array) throws JSONException {
        List<SortCriterion> list = new ArrayList<SortCriterion>();
        for (String name : readStrings(array)) {
            for (SortCriterion.Kind kind : SortCriterion.Kind.values()) {
                if (kind.name().equalsIgnoreCase(name)) {
                    list.add(new SortCriterion(kind));
                }
            }
        }
        return Collections.unmodifiableList(list);
    }

    private static List<ColumnAttribute> readAttributes(JSONArray array) throws JSONException {
        List<ColumnAttribute> list = new ArrayList<ColumnAttribute>();
        for (String text : readStrings(array)) {
            // parse returns null for a mode it does not know, and such text is dropped instead of
            // failing the load.
            ColumnAttribute attribute = ColumnAttribute.parse(text);
            if (attribute != null) {
                list.add(attribute);
            }
        }
        return Collections.unmodifiableList(list);
    }

    private static List<FieldDef> readFields(JSONArray array) throws JSONException {
        List<FieldDef> list = new ArrayList<FieldDef>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject field = array.getJSONObject(i);
                // getInt throws when "fix" is missing, which fails the whole load; "key" may be
                // absent and is then null.
                int fixTag = field.getInt("fix");
                list.add(new FieldDef(field.optString("key", null), fixTag, field.optInt("field", fixTag),
                        readFlags(field.optJSONArray("flags"))));
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Matching ignores case, and null or any other text gives NO_GRAVITY. "CENTER" centres
     * horizontally only.
     */
    private static int readGravity(String gravity) {
        if ("LEFT".equalsIgnoreCase(gravity)) {
            return Gravity.LEFT;
        }
        if ("RIGHT".equalsIgnoreCase(gravity)) {
            return Gravity.RIGHT;
        }
        if ("CENTER".equalsIgnoreCase(gravity)) {
            return Gravity.CENTER_HORIZONTAL;
        }
        return Gravity.NO_GRAVITY;
    }
}
