/*
 * A FieldMap that loads from and encodes to a separator-delimited list of key=value pairs. Parsing
 * goes through getPairParser and getSeparator, which subclasses may override. The default parser
 * stores integer keys through setValue, while plainParser and trimmedParser keep string keys.
 * encode writes each entry back as key=value joined by the separator, and load clears the map
 * before parsing.
 */
package app.params;

import app.core.AppLog;
import com.connection.util.DelimitedTokenizer;
import messages.FieldMap;

import java.util.Enumeration;

public class ParamMap extends FieldMap implements Loadable, Encodable {
	/**
	 * Public, static and mutable: changing it affects every ParamMap that does not override
	 * getSeparator.
	 */
	public static String separator = "\ufffc";

	public interface ParamParser {
		void parse(String code, FieldMap map, String separator);
	}

	protected ParamParser getPairParser() {
		return pairParser;
	}

	private static ParamParser pairParser = new ParamParser() {
		@Override
		public void parse(String code, FieldMap map, String separator) {
			DelimitedTokenizer tokenizer = new DelimitedTokenizer(code, separator);
			while (tokenizer.hasMoreTokens()) {
				String s = tokenizer.nextToken();
				int index = s.indexOf('=');
				// Tokens without '=' or with an empty key are skipped; a key that is not an
				// integer makes Integer.parseInt throw, which ends the parse; "5=abc" becomes
				// setValue(5, "abc").
				if (index > 0) {
					int contextIndex = Integer.parseInt(s.substring(0, index));
					String value = s.substring(index + 1);
					map.setValue(contextIndex, value);
				}
			}

		}
	};

	protected static ParamParser plainParser = new ParamParser() {
		@Override
		public void parse(String code, FieldMap map, String separator) {
			DelimitedTokenizer tokenizer = new DelimitedTokenizer(code, separator);
			while (tokenizer.hasMoreTokens()) {
				String s = tokenizer.nextToken();
				int index = s.indexOf('=');
				if (index > 0) {
					String key = s.substring(0, index);
					String value = s.substring(index + 1);
					map.put(key, value);
				}
			}

		}
	};

	protected static ParamParser trimmedParser = new ParamParser() {
		@Override
		public void parse(String code, FieldMap map, String separator) {
			DelimitedTokenizer tokenizer = new DelimitedTokenizer(code, separator);
			while (tokenizer.hasMoreTokens()) {
				// The whole token is trimmed before splitting, so " a=b " gives key a and value b,
				// but spaces around '=' stay.
				String s = tokenizer.nextToken().trim();
				int index = s.indexOf('=');
				if (index > 0) {
					String key = s.substring(0, index);
					String value = s.substring(index + 1);
					map.put(key, value);
				}
			}
		}
	};

	public ParamMap() {
		// A null code skips parsing, leaving an empty map.
		this(null);
	}

	public ParamMap(String code) {
		if (AppLog.isNotEmpty(code)) {
			// This runs during construction, so subclass overrides of getPairParser and
			// getSeparator must not rely on subclass instance fields, which are not yet set.
			parseFields(code);
		}
	}

	protected String getSeparator() {
		return separator;
	}

	@Override
	protected void parseFields(String code) {
		getPairParser().parse(code, this, getSeparator());
	}

	@Override
	public String encode() {
		StringBuffer sb = new StringBuffer();
		Enumeration elements = keys();
		while (elements.hasMoreElements()) {
			Object key = elements.nextElement();
			Object value = get(key);
			sb.append(key);
			sb.append("=");
			// A null value is logged with a stack trace and still written, as the text "null".
			if (value == null) {
				AppLog.logError("attempt to encode null value: " + this, new Exception("trace"));
			}
			sb.append(value);
			// Separators go only between entries, so {1=a, 2=b} encodes as "1=a", separator,
			// "2=b", with none at the end.
			if (elements.hasMoreElements()) {
				sb.append(getSeparator());
			}
		}
		return sb.toString();
	}

	@Override
	public void load(String code) {
		// Clearing first means keys missing from code do not survive a reload.
		clear();
		parseFields(code);
	}

	@Override
	public synchronized Object setValue(int contextIndex, Object value) {
		// A null value is ignored and returns null, leaving any existing value for that index in
		// place.
		if (value != null) {
			return super.setValue(contextIndex, value);
		}
		return null;
	}

	public void setString(int key, String value) {
		setValue(key, value);
	}

	public void setBoolean(int key, boolean value) {
		put(key, value);
	}

	public void setInt(Integer key, int value) {
		// Stored widened to long, so later reads of this key see a Long.
		put(key, (long) value);
	}

	public void setLong(int key, long value) {
		put(key, value);
	}

	public boolean isExpanded(int key) {
		return isTrue(key);
	}

	public void setExpanded(int key, boolean expanded) {
		put(key, expanded);
	}
}
