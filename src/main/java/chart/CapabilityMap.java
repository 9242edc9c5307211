package chart;

import app.core.AppLog;
import app.core.ExpiryData;
import app.core.InsertionOrderMap;
import app.core.ObjectList;
import app.core.StringUtils;
import messages.FieldMap;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Parses and caches capability definitions from a capabilities string.
 */
public class CapabilityMap {

    /**
     * One parsed record: an optional name and a list of comma-split value groups, taken from the
     * colon-separated parts.
     */
    private static class CapabilityRecord {

        private final String name;

        private final ObjectList groups;

        /**
         * Returns the record name.
         */
        private String getName() {
            return name;
        }

        /**
         * Creates a record with the given name and value groups.
         */
        private CapabilityRecord(String name, ObjectList groups) {
            this.name = name;
            this.groups = groups;
        }

        /**
         * Returns the value.
         */
        private String valueAt(int typeIndex, int valueIndex) {

            // Out-of-range indexes give null rather than throwing.
            if (groups.size() > typeIndex) {

                ExpiryData values = (ExpiryData) groups.get(typeIndex);

                if (values.size() > valueIndex) {
                    return (values.getString(valueIndex));
                }
            }
            return (null);
        }

        /**
         * Returns the requested group.
         * @param typeIndex the order of the requested group
         */
        private ExpiryData groupAt(int typeIndex) {

            if (groups.size() > typeIndex) {
                return ((ExpiryData) groups.get(typeIndex));
            }
            // A missing group is returned as a new empty list, never null, so callers can test
            // contains directly.
            return (new ExpiryData());
        }

        @Override
        public String toString() {
            return ("CapabilityRecord[" + name + "]=" + groups);
        }
    }

	// prefixes for configuration categories  
    private static String typeKey = "#T";
	private static String scopeKey = "#S";
	private static String propertyKey = "#P";
	private static String roleKey = "#R";
	private static String instanceKey = "#I";
	private static String attributeKey = "#A";
	private static String defaultKey = "#D";

	/**
	 * Maps a '#' category prefix to the list of records that followed it; the index fields below
	 * are lazily derived from it and are never reset.
	 */
	private final Hashtable entries = new Hashtable();
	private ExpiryData cachedNames;
	private ExpiryData cachedValues;
	private InsertionOrderMap typeIndex;
	private InsertionOrderMap scopeIndex;
	private Hashtable propertyIndex;
	private Hashtable instanceIndex;
	private Hashtable attributeIndex;
	private Boolean cachedFlag;
	private ExpiryData deniedNames;

	/**
	 * Returns the number of cached first names; zero until they have been computed.
	 */
	public int cachedNameCount() {
		ExpiryData names = this.cachedNames;
		return names != null ? names.size() : 0;
	}

	/**
	 * Constructor; derives all instances from the specified definition
	 *  
	 * @param capString the raw capabilities string
	 */
    public CapabilityMap(String capString) {
        this(null, capString);
    }

    /**
     * Constructor; copies the definitions of another map and adds those of the specified definition
     * 
     * @param capMap the capability definitions
     * @param capString the raw capabilities string 
     */
    public CapabilityMap(CapabilityMap capMap, String capString) {

        if (capMap != null) {
            // Copies only the raw entries; the derived indexes are rebuilt lazily, and records
            // parsed later replace a whole category of the same prefix.
            entries.putAll(capMap.entries);
        }
        if (!AppLog.isEmpty((CharSequence) capString)) {
            parseInto(entries, capString);
        }
    }

    /**
	 * Combines all names separated with a comma (,).
	 * 
	 * @param propertyName the category name that will be searched in the definition
	 * @param values the set of values that will be searched in the definition.
	 * @return String value
	 */
    public String joinNames(String propertyName, ObjectList values) {

        ExpiryData names = namesFor(propertyName);
        StringBuffer s = new StringBuffer();
        int count = 0;

        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);

            if (values == null || values.contains(name)) {
                if (count != 0) {
                    s.append(",");
                }
                s.append(names.get(i));
                count++;
            }
        }
        return (s.toString());
    }

    /**
	 * Returns the list of names with the same scope as the primary name of the category.
	 * 
	 * @param propertyName the category name that will be searched in the definition
	 * @return {@link ExpiryData} value
	 */
    public ExpiryData namesFor(String propertyName) {
        return (filterByScope(propertyName, primaryName(propertyName)));
    }

    /**
	 * Returns true if the category has any supported value other than a single 'l'.
	 * 
	 * @param name the category name that will be searched in the definition
	 * @param scopeName the unique name that identifies a set of value searched in the definition
	 * @return true/false
	 */
    public boolean hasCapability(String name, String scopeName) {
        final ExpiryData names = collectNames(name, scopeName, primaryName(name), false);

        // A lone "l" counts as no capability; for example ["l"] gives false while ["l","x"] gives
        // true.
        return ((names.size() > 1 || (names.size() == 1 && !names.contains("l"))) ? true : false);
    }

	/**
	 * Returns the last name of this category that has a capability.
	 * 
	 * @param name the category name that will be searched in the definition
	 * @return String value; null if no name has a capability
	 */
    public String lastCapability(String name) {
        final ExpiryData names = namesFor(name);
        String last = null;

        for (int i = 0; i < names.size(); i++) {

            final String supported = names.getString(i);

            // Every name is tested and the last passing one kept, so order follows namesFor.
            if (hasCapability(name, supported)) {
                last = supported;
            }
        }

        return (last);
    }

	/**
	 * Returns the list of names with the same scope as the primary name, leaving out 'l' entries.
	 *
	 * @param name the category name that will be searched in the definition
	 * @return {@link ExpiryData}
	 */
    public ExpiryData namesWithoutLocal(String name) {
        return (collectNames(name, null, primaryName(name), true));
    }

    /*
     * Returns the primary name for this instance.
     */
    public String primaryName(String name) {

        final CapabilityRecord propertyRecord = (name == null ? null : (CapabilityRecord) propertyRecords().get(name));
        String primaryName = propertyRecord == null ? null : propertyRecord.valueAt(0, 0);

		// no name or '*': choose the first scope
        if (primaryName == null || "*".equals(primaryName)) {

            Enumeration scopes = scopeRecords().keys();

            if (scopes.hasMoreElements()) {
                primaryName = (String) scopes.nextElement();
            }
        }
        return (primaryName);
    }

	/**
	 * Returns a collection of unique supported attributes; see configuration tag: '#A'
	 * 
	 * @return the attribute names
	 */
    public ExpiryData attributeNames() {
        ExpiryData attributes = new ExpiryData();
        Enumeration en = attributeRecords().keys();

        while (en.hasMoreElements()) {
            attributes.add((String) en.nextElement());
        }
        return (attributes);
    }

    /*
     * Returns true if this instance IS visible.
     */
    public boolean isVisible(String name) {
        final ExpiryData names = matchingNames(name);
        // Either "v" or the wildcard "*" makes a name visible.
        return ((names.contains("v") || names.contains("*") ? true : false));
    }

    /*
     * Returns the bundle of values that matches this property record.
     */
    public ExpiryData matchingNames(String name) {
        return (keysMatching(name, primaryName(name)));
    }

    /**
     * Returns the flag of the single '#R' record; false if there is none.
     * 
     */
    public boolean isRoot() {

        // The cached flag stays null when there is not exactly one '#R' record, so the lookup
        // repeats on each call and the result is false.
        if (cachedFlag == null) {

            final ObjectList roles = (ObjectList) entries.get(roleKey);

            if (roles != null && roles.size() == 1) {
                CapabilityRecord record = (CapabilityRecord) roles.get(0);
                cachedFlag = FieldMap.toBoolean((record.valueAt(0, 0)));
            }
        }

        return ((cachedFlag == null ? false : cachedFlag.booleanValue()));
    }

    /**
     * Returns true if configuration allows local results...
     */
    public boolean isLocal(String name) {
        final ExpiryData names = collectNames(name, null, primaryName(name), false);

        // A lone "*" counts as local; otherwise an explicit "l" is required.
        return (((names.size() == 1 && "*".equals(names.get(0))) ? true : names.contains("l")));
    }

	/**
	 * Filters all types to those with an instance of scope.
	 * 
	 * @param name the category name that will be searched in the definition
	 * @param scopeName the unique name that identifies a set of value searched in the definition
	 */
    private ExpiryData filterByScope(String name, String scopeName) {
        CapabilityRecord propertyRecord = (AppLog.isEmpty((CharSequence) name) ? null : (CapabilityRecord) propertyRecords().get(name));

        ExpiryData scopes = null;
        ExpiryData allScopes = propertyRecord == null ? null : propertyRecord.groupAt(1);

		// a single '*' is treated like a missing type (i.e. search all types)
        if (allScopes != null && allScopes.size() == 1 && "*".equals(allScopes.get(0))) {
            allScopes = null;
        }
        if (allScopes == null) {
            allScopes = allFirstNames();
        }

        ExpiryData filteredList = new ExpiryData();

        if (allScopes != null) {

            final CapabilityRecord scopeRecord = (AppLog.isEmpty((CharSequence) scopeName) ? null : (CapabilityRecord) scopeRecords().get(scopeName));

            final ExpiryData allowedNames = scopeRecord == null ? null : scopeRecord.groupAt(1);

            for (int i = 0; i < allScopes.size(); i++) {

                final String proposedName = allScopes.get(i);
                final CapabilityRecord typeRecord = findRecordByValue(proposedName);

                if (typeRecord == null) {
                    continue;
                }

				// matched if no scope or name matches a supported scope;

                if (allowedNames == null || allowedNames.contains(typeRecord.getName())) {
                    filteredList.add(proposedName);
                }
            }
        }
        return (filteredList);
    }

    /**
     * Locates all names that match this name.
     * 
     * @param name the category name that will be searched in the definition
     * @param scopeName the unique name that identifies a set of value searched in the definition
     * @param primaryName the scope name whose types constrain the result
     * @param excludeLocal if true, 'l' entries are left out
     * @return a list of names which match the desired group and scope
     */
    private ExpiryData collectNames(String name, String scopeName, String primaryName, boolean excludeLocal) {

        final CapabilityRecord propertyRecord = (AppLog.isEmpty((CharSequence) name) ? null : (CapabilityRecord) propertyRecords().get(name));

        ExpiryData allValues = propertyRecord == null ? null : propertyRecord.groupAt(2);

		// a single '*' is treated like a missing type ('all values').
        if (allValues != null && allValues.size() == 1 && "*".equals(allValues.get(0))) {
            allValues = null;
        }
        if (allValues == null) {
            allValues = allValues();
        }

		// constrain allValues to scope of specified parent name

        final CapabilityRecord requestName = AppLog.isEmpty((CharSequence) scopeName) ? null : findRecordByValue(scopeName);

        ExpiryData optionalScopes = (requestName == null ? null : requestName.groupAt(1));

        final CapabilityRecord requestValue = (AppLog.isEmpty((CharSequence) primaryName) ? null : (CapabilityRecord) scopeRecords().get(primaryName));

        ExpiryData defaultList = (requestValue == null ? null : requestValue.groupAt(1));

        // '*' allows all scopes
        if (optionalScopes != null && optionalScopes.contains("*")) {
            optionalScopes = null;
        }

        ExpiryData results = new ExpiryData();

        for (int i = 0; i < allValues.size(); i++) {

        	final String proposedScope = allValues.getString(i);

            // A value must pass both the requested type's scopes and at least one type listed by
            // the primary scope record.
            if ((optionalScopes == null || optionalScopes.contains(proposedScope)) && (defaultList == null || matchesAny(proposedScope, defaultList))) {
                if (!excludeLocal || !"l".equals(proposedScope)) {
                    results.add(proposedScope);
                }
            }
        }
        return (results);
    }

    private boolean matchesAny(String scope, ExpiryData proposed) {
        for (int i = 0; i < proposed.size(); i++) {
            // Entries in the default list are type record names; a value matches when one of those
            // types lists it in group 1.
            CapabilityRecord record = (CapabilityRecord) typeRecords().get(proposed.get(i));
            if (record != null && (record.groupAt(1).contains(scope))) {
                return (true);
            }
        }
        return (false);
    }

    /**
     * Locates the type record with the specified first value.
     * 
     * @param name the unique name that identifies a set of value searched in the definition
     */
    private CapabilityRecord findRecordByValue(String name) {

        Enumeration en = typeRecords().keys();
        CapabilityRecord record;

        while (en.hasMoreElements()) {

            String key = (String) en.nextElement();

            record = (CapabilityRecord) typeRecords().get(key);

            String v = record.valueAt(0, 0);

            // A type record with no first value would make v null and throw here.
            if (v.equals(name)) {
                return (record);
            }
        }
        return (null);
    }

    /*
     * Returns the instance names allowed by both the property record and the primary scope record.
     */
    private ExpiryData keysMatching(String name, String primaryName) {

        final CapabilityRecord propertyRecord = (name == null ? null : (CapabilityRecord) propertyRecords().get(name));

        final CapabilityRecord primaryRecord = (primaryName == null ? null : (CapabilityRecord) scopeRecords().get(primaryName));

        ExpiryData requests = propertyRecord == null ? null : propertyRecord.groupAt(3);

        ExpiryData primary = primaryRecord == null ? null : primaryRecord.groupAt(2);

        // Any "*" in either list means no restriction from that list.
        if (requests != null && requests.contains("*")) {
            requests = null;
        }
        if (primary != null && primary.contains("*")) {
            primary = null;
        }

        ExpiryData results = new ExpiryData();

        Enumeration en = instanceRecords().keys();

        while (en.hasMoreElements()) {
            String key = (String) en.nextElement();

            if ((requests != null && !requests.contains(key))) {
                continue;
            }
            if ((primary != null && !primary.contains(key))) {
                continue;
            }

            results.add(key);
        }
        return (results);
    }

    private ExpiryData allValues() {

        // Cached for the life of the map; the union keeps first-seen order and drops duplicates.
        if (cachedValues == null) {

            Enumeration en = typeRecords().keys();
            ExpiryData result = new ExpiryData();

            while (en.hasMoreElements()) {

                String key = (String) en.nextElement();

                CapabilityRecord record = (CapabilityRecord) typeRecords().get(key);

                ExpiryData group = record.groupAt(1);

                if (group != null) {

                    for (int i = 0; i < group.size(); i++) {

                        String name = group.getString(i);

                        if (!result.contains(name)) {
                            result.add(name);
                        }
                    }
                }
            }
            cachedValues = result;
        }
        return (cachedValues);
    }

    private ExpiryData allFirstNames() {

        if (cachedNames == null) {

            ExpiryData result = new ExpiryData();
            Enumeration en = typeRecords().keys();

            while (en.hasMoreElements()) {

                String key = (String) en.nextElement();

                CapabilityRecord record = (CapabilityRecord) typeRecords().get(key);

                String name = record.valueAt(0, 0);

                if (!result.contains(name)) {
                    result.add(name);
                }
            }
            cachedNames = result;
        }
        return (cachedNames);
    }

    private InsertionOrderMap typeRecords() {

        if (typeIndex == null) {
            typeIndex = buildIndex(entries, typeKey);
        }
        return (typeIndex);
    }

    private InsertionOrderMap scopeRecords() {

        if (scopeIndex == null) {
            scopeIndex = buildIndex(entries, scopeKey);
        }
        return (scopeIndex);
    }

    private Hashtable propertyRecords() {

        if (propertyIndex == null) {
            propertyIndex = indexRecords(entries, propertyKey);
        }
        return (propertyIndex);
    }

    private Hashtable instanceRecords() {

        if (instanceIndex == null) {
            instanceIndex = indexRecords(entries, instanceKey);
        }
        return (instanceIndex);
    }

    private Hashtable attributeRecords() {

        if (attributeIndex == null) {
            attributeIndex = indexRecords(entries, attributeKey);
        }
        return (attributeIndex);
    }

    /**
     * Records with the same name overwrite earlier ones, so the last one wins; a missing category
     * gives an empty table.
     */
    private static Hashtable indexRecords(Hashtable records, String name) {

        Hashtable result = new Hashtable();

        ObjectList members = (ObjectList) records.get(name);

        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                CapabilityRecord record = (CapabilityRecord) members.get(i);
                result.put(record.getName(), record);
            }
        }
        return (result);
    }

    private static InsertionOrderMap buildIndex(Hashtable records, String name) {

        InsertionOrderMap result = new InsertionOrderMap();

        final ObjectList members = (ObjectList) records.get(name);

        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                CapabilityRecord record = (CapabilityRecord) members.get(i);
                result.put(record.getName(), record);
            }
        }
        return (result);
    }

    /*
     * Parses a record of the form: {name}={g1,..,gN}:{g1,...gN}; the name part is optional.
     */
    private static CapabilityRecord parseRecord(String expression) {

        String name = null;
        ObjectList members = new ObjectList();
        String value;
        // Text before '=' is the name and text after it the value; without '=' the name stays
        // null. Empty colon parts are skipped, so "a=x,y::z" gives groups [x,y] and [z].
        ExpiryData pair = StringUtils.split(expression, "=");

        if (pair.size() > 1) {
            name = (pair.getString(0)).trim();
            value = (pair.getString(1)).trim();
        } else {
            value = (pair.getString(0)).trim();
        }
        ExpiryData types = StringUtils.split(value, ":");

        for (int i = 0; i < types.size(); i++) {
            String type = types.getString(i);
            if (AppLog.isNotEmpty((CharSequence) type)) {
                members.add(StringUtils.split(type, ","));
            }
        }
        return (new CapabilityRecord(name, members));
    }

    /*
     * Loads all capability entries from the specified definition.
     */
    private static void parseInto(Hashtable m_entries, String m_def) {
        final String entry = m_def;

        if (!AppLog.isEmpty((CharSequence) entry)) {

            ExpiryData options = StringUtils.split(entry, "|");

            ObjectList currentType = null;

            for (int i = 0; i < options.size(); i++) {
                String option = options.getString(i);

                // A '#' option starts a new category and replaces any earlier list for the same
                // prefix; options before the first '#' are ignored.
                if (option.startsWith("#")) {
                    // start new type
                    currentType = new ObjectList();
                    m_entries.put(option, currentType);
                }
				// part of current record
                else if (currentType != null) {
                    currentType.add(parseRecord(option));
                }
            }
        }
    }

    /**
     * Returns true if specified name IS denied ... checks ALL values of defaults ...
     */
    public boolean isDenied(String name) {

        // The denied set is built from the defaults on the first call with a name; a call with an
        // empty name leaves it empty and the next one builds it.
        if (deniedNames == null || deniedNames.isEmpty()) {
            deniedNames = new ExpiryData();
            if (AppLog.isNotEmpty((CharSequence) name)) {
                ObjectList group = (ObjectList) entries.get(defaultKey);
                if (group != null) {
                    for (CapabilityRecord next : (Iterable<CapabilityRecord>) group) {
                        ExpiryData types = next.groupAt(0);
                        deniedNames.addAll(types);
                    }
                }
            }
        }
        return (deniedNames.contains(name));
    }
} // class
