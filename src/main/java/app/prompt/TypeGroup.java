/*
 * Builds a group section from one message. Its scalar fields give three keys, a description and up
 * to three filter rules, and each repeating item group in the decoded message becomes a
 * ContractDescription in items. parseStringValues turns each filter rule into a list of values
 * with at most one default. It returns null when a rule is empty, so the filter getters can return
 * null.
 */
package app.prompt;

import app.core.AppLog;
import app.core.ObjectList;
import app.core.StringUtils;

import messages.BaseMessage;
import messages.GroupedFieldMap;
import messages.MessageParser;
import messages.MessageProxy;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.List;

/**
 * A type group section with its contract descriptions and filter values.
 */
public class TypeGroup {
	private final ObjectList items = new ObjectList();
	private final String symbolKey;
	private final String typeKey;
	private final String groupKey;
	private final ValuesWithDefault<String> filters;
	private final ValuesWithDefault<String> secondFilters;
 	private final ValuesWithDefault<String> thirdFilters;
	private final String description;
	
	public ObjectList getItems() {
		return items;
	}

	public String getDescription() {
		return description;
	}

	public ValuesWithDefault<String> getFilters() {
		return filters;
	}

	public ValuesWithDefault<String> getSecondFilters() {
		return secondFilters;
	}

	public ValuesWithDefault<String> getThirdFilters() {
		return thirdFilters;
	}
	
	/**
	 * Only the item group tag is passed to parseFiltered, so only those repeating groups become
	 * contract descriptions.
	 */
	private static final int tagIds[] = {
		MessageFields.ITEM_GROUP.tagNumber()
	};

	/**
	 * Constructor.
	 */
	public TypeGroup(MessageProxy message) {
		GroupedFieldMap fieldMap = message.getFieldMap();
		symbolKey = MessageFields.SYMBOL_KEY.read(fieldMap);
		typeKey = MessageFields.TYPE_KEY.read(fieldMap);
		groupKey = MessageFields.GROUP_KEY.read(fieldMap);
		filters = parseStringValues(MessageFields.FILTERS.read(fieldMap));
		secondFilters = parseStringValues(MessageFields.SECOND_FILTERS.read(fieldMap));
		thirdFilters = parseStringValues(MessageFields.THIRD_FILTERS.read(fieldMap));
		description = MessageFields.DESCRIPTION.read(fieldMap);
		
		ObjectList groups = MessageParser.parseFiltered(tagIds, message.getDecoded());

		// One contract description per repeating group
		for (int i = 0, cnt = groups.size(); i < cnt; i++) {
			GroupedFieldMap gfm = (GroupedFieldMap) groups.get(i);
			items.add(new ContractDescription(gfm));
		}
	}
	
	public int size() {
		return items.size();
	}
	
	/**
	 * Call only when size() is above zero.
	 */
	public ContractDescription first() {
		return (ContractDescription) items.get(0);	
	}

	/**
	 * Splits the rule into entries on BaseMessage.LIST_SEPARATOR, then splits each entry on ';'
	 * into a value and an optional modifier. The first modifier equal to "true" marks its value as
	 * the default; a different first modifier is logged and ignored. Once a default is set, any
	 * later modifier is logged as a second default and ignored. Every value is kept either way.
	 * Example: "A", "B;true", "C;true" give values A, B, C with default B.
	 */
	public static ValuesWithDefault<String> parseStringValues(String rule) {
		if (AppLog.isEmpty(rule)) {
			return null;
		}
		List<String> values = new ArrayList<String>(2);
		String defValue = null;
		List<String> list = StringUtils.splitToList(rule, BaseMessage.LIST_SEPARATOR);
		for (String value1 : list) {
			List<String> value = StringUtils.splitToList(value1, ";");
			if (!AppLog.isEmptyList(value)) {
				String v = value.get(0);
				values.add(v);
				if (value.size() > 1) {
					if (defValue == null) {
						if (AppLog.equalsIgnoreEmpty(value.get(1), "true")) {
							defValue = v;
						} else {
							AppLog.logAlert(String.format("TypeGroupSection.parseStringValues: default value modifier '%s' is unexpected in '%s'", value.get(1), rule));
						}
					} else {
						AppLog.logAlert(String.format("TypeGroupSection.parseStringValues: more than one default values in '%s'", rule));
					}
				}
			}
		}
		return new ValuesWithDefault<String>(values, defValue);
	}

	/**
	 * A list of values with an optional default value.
	 */
	public static class ValuesWithDefault<T> {
	  /**
	   * Values are copied in, so the caller's list can change afterwards without affecting this
	   * object.
	   */
	  private final List<T> values = new ArrayList<T>();
	  private final T defaultValue;

		/**
		 * Constructor.
		 */
		public ValuesWithDefault(List<T> _values) {
			this(_values, null);
		}

		/**
		 * Constructor.
		 */
		public ValuesWithDefault(List<T> _values, T _defaultValue) {
		  values.addAll(_values);
		  defaultValue = _defaultValue;
		}

		public List<T> getValues() {
			return values;
		}

		public T getDefaultValue() {
			return defaultValue;
		}

		/**
		 * Same as getValues; both return the internal list itself.
		 */
		public List<T> values() {
			return values;
		}

		public T defaultValue() {
			return defaultValue;
		}
	}
}
