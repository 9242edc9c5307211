/*
 * Turns one raw server string of alert defaults into five typed defaults objects. The constructor
 * parses the string once into a table keyed by integer category id. Each nested defaults object
 * then takes the text stored under its own category, splits it into comma-separated KEY=value
 * pairs and loads its fields. Loading chains up the class hierarchy: the base reads STATE, the
 * range classes add MIN, MAX and STEP, and the subclasses add their own extra keys. Any missing or
 * unparsable number falls back to a per-class constant.
 */
package app.mta;

import alerts2.AlertCategory;

import app.core.AppLog;
import app.core.ExpiryData;
import app.core.ObjectList;
import app.core.StringUtils;

import com.connection.util.DelimitedTokenizer;

import java.util.Hashtable;

/**
 * function responsible for creating MTA defaults structures
 */
public class MtaDefaults {

	private final PriceDefaults priceDefaults;
	private final ValueDefaults valueDefaults;
	private final VolumeDefaults volumeDefaults;
	private final ContractDefaults contractDefaults;
	private final StateDefaults stateDefaults;

	public PriceDefaults getPriceDefaults() {
		return priceDefaults;
	}

	public ValueDefaults getValueDefaults() {
		return valueDefaults;
	}

	public VolumeDefaults getVolumeDefaults() {
		return volumeDefaults;
	}

	public ContractDefaults getContractDefaults() {
		return contractDefaults;
	}

	public StateDefaults getStateDefaults() {
		return stateDefaults;
	}

	/**
	 * All five objects read from the same parsed table and none of them modifies it, so the order
	 * of these constructions does not change the result.
	 */
	public MtaDefaults(String rawData) {
		Hashtable defaults = parse(rawData);
		priceDefaults = new PriceDefaults(defaults);
		valueDefaults = new ValueDefaults(defaults);
		volumeDefaults = new VolumeDefaults(defaults);
		contractDefaults = new ContractDefaults(defaults);
		stateDefaults = new StateDefaults(defaults);
	}

	/**
	 * parses default information from server
	 * entries are separated by '|', each entry is "type:KEY=value,KEY=value"
	 */
	private static Hashtable parse(String rawData) {
		Hashtable result = new Hashtable();

		if(AppLog.isNotEmpty(rawData)) {

			// Example: "7:MIN=-3,MAX=3|9:STATE=1" yields two entries, 7 mapped to "MIN=-3,MAX=3"
			// and 9 mapped to "STATE=1". A repeated id overwrites the earlier text in the table.
			DelimitedTokenizer entries = new DelimitedTokenizer(rawData, "|");

			while(entries.hasMoreTokens()) {
				String entry = entries.nextToken();
				// Only the first ':' splits an entry, so the value text may itself contain further
				// colons.
				int equalIndex = entry.indexOf(':');
				if(equalIndex != -1) {
					// An entry whose text before ':' is not an integer is logged and skipped.
					try {
						Integer key = Integer.valueOf(entry.substring(0, equalIndex));
						result.put(key, entry.substring(equalIndex+1));
					} catch(NumberFormatException e) {
						AppLog.logAlert("invalid mta default: '" + entry + "' - integer condition type expected");
					}
				} else {
					AppLog.logAlert("invalid mta default: '" + entry + "' - condition type expected");
				}
			}
		} else {
			// Null or empty input is only logged, and the returned table is empty.
			AppLog.logAlert("empty MTA defaults");
		}
		return result;
	}

	/**
	 * Loads only the STATE flag inherited from BaseDefaults.
	 */
	public static class StateDefaults extends BaseDefaults {

		public StateDefaults(Hashtable defaults) {
			super(defaults, AlertCategory.QUINARY);
		}
	}

	/**
	 * Range -5 to 5 with step 0.5 and DEF_MIN/DEF_MAX -2 to 2 unless the server overrides them;
	 * repeated CONID_EX and DESCR keys are also gathered into lists.
	 */
	public static class ContractDefaults extends IntRangeDefaults implements Limits {

		/**
		 * Both lists are filled from storeEntry while the superclass constructor runs, which is
		 * why they are created on first use and have no initializers. An initializer would reset
		 * them after they had been filled. Each list stays null when its key never appears.
		 */
		private ObjectList descriptions;
		private ObjectList conIds;

		/**
		 * get list of string descriptions
		 * @return list of string descriptions
		 */
		public ObjectList getDescriptions() {
			return descriptions;
		}

		/**
		 * get a list of con ids
		 * @return list of con ids
		 */
		public ObjectList getConIds() {
			return conIds;
		}

		private ContractDefaults(Hashtable defaults) {
			super(defaults, AlertCategory.SEPTENARY);
		}

		@Override
		protected void storeEntry(Hashtable blob, String key, String value) {
			// CONID_EX and DESCR may occur many times and are kept in arrival order, while every
			// other key goes into the table, where a later duplicate replaces an earlier one.
			if("CONID_EX".equals(key)) {
				if(conIds == null) {
					conIds = new ObjectList();
				}
				conIds.add(value);
			} else if("DESCR".equals(key)) {
				if(descriptions == null) {
					descriptions = new ObjectList();
				}
				descriptions.add(value);
			} else {
				blob.put(key, value);
			}
		}

		@Override
		protected float defaultStep() {
			return 0.5f;
		}

		@Override
		protected float defaultMax() {
			return 5f;
		}

		@Override
		protected float defaultMin() {
			return -5f;
		}

		@Override
		protected int intMax() {
			return 2;
		}

		@Override
		protected int intMin() {
			return -2;
		}
	}

	/***
	 * all default values functions represented by range
	 */
	public static class VolumeDefaults extends IntRangeDefaults {

		/**
		 * Range -100000 to 100000 with step 500, and DEF_MIN/DEF_MAX of -500 to 500, when the
		 * server sends no values.
		 */
		private VolumeDefaults(Hashtable defaults) {
			super(defaults, AlertCategory.MTA_ACCOUNT);
		}

		@Override
		protected float defaultStep() {
			return 500;
		}

		@Override
		protected float defaultMax() {
			return 100000;
		}

		@Override
		protected float defaultMin() {
			return -100000;
		}

		@Override
		protected int intMax() {
			return 500;
		}

		@Override
		protected int intMin() {
			return -500;
		}
	}

	public static class ValueDefaults extends RangeDefaults {

		/**
		 * Set from DEF_VAL, or 10 when that key is absent or not a number. Range 1 to 99 with step
		 * 1.
		 */
		private float value;

		public float getValue() {
			return value;
		}

		private ValueDefaults(Hashtable defaults) {
			super(defaults, AlertCategory.QUATERNARY);
		}

		@Override
		protected void load(Hashtable blob) {
			// The superclass load runs first, so STATE, MIN, MAX and STEP are already set when
			// DEF_VAL is read.
			super.load(blob);
			value = getFloat(blob, "DEF_VAL", 10);
		}

		@Override
		protected float defaultStep() {
			return 1;
		}

		@Override
		protected float defaultMax() {
			return 99;
		}

		@Override
		protected float defaultMin() {
			return 1;
		}
	}

	public static class PriceDefaults extends IntRangeDefaults {

		/**
		 * Same fallback constants as ContractDefaults: -5 to 5 with step 0.5, and DEF_MIN/DEF_MAX
		 * -2 to 2.
		 */
		private PriceDefaults(Hashtable defaults) {
			super(defaults, AlertCategory.MTA_POSITION);
		}

		@Override
		protected float defaultStep() {
			return 0.5f;
		}

		@Override
		protected float defaultMax() {
			return 5f;
		}

		@Override
		protected float defaultMin() {
			return -5f;
		}

		@Override
		protected int intMax() {
			return 2;
		}

		@Override
		protected int intMin() {
			return -2;
		}
	}

	/**
	 * default values pair, that has int range
	 * these functions has min, max, and step
	 * and additionally DEF_MIN and DEF_MAX values
	 */
	private static abstract class IntRangeDefaults extends RangeDefaults {

		/**
		 * These private fields are separate from RangeDefaults' own min and max. getMin2 and
		 * getMax2 return DEF_MIN and DEF_MAX, while getMin and getMax still return MIN and MAX.
		 */
		private float min;
		private float max;

		public float getMin2() {
			return min;
		}

		public float getMax2() {
			return max;
		}

		private IntRangeDefaults(Hashtable defaults, AlertCategory category) {
			super(defaults, category);
		}

		@Override
		protected void load(Hashtable blob) {
			super.load(blob);
			// Example: a blob without DEF_MIN in PriceDefaults gives min = intMin() = -2.
			min = getFloat(blob, "DEF_MIN", intMin());
			max = getFloat(blob, "DEF_MAX", intMax());
		}

		/**
		 * These methods and the default* ones are called from load during superclass construction,
		 * before the subclass constructor body has run, so they must return values that do not
		 * depend on instance fields.
		 */
		protected abstract int intMax();

		protected abstract int intMin();
	}

	/**
	 * default values pair, that has range
	 * it has any set of min, max, step
	 */
	private static abstract class RangeDefaults extends BaseDefaults implements Limits {

		private float min;
		private float max;
		private float step;

		@Override
		public float getMin() {
			return min;
		}

		@Override
		public float getMax() {
			return max;
		}

		@Override
		public float getStep() {
			return step;
		}

		public RangeDefaults(Hashtable defaults, AlertCategory category) {
			super(defaults, category);
		}

		@Override
		protected void load(Hashtable blob) {
			super.load(blob);
			min = getFloat(blob, "MIN", defaultMin());
			max = getFloat(blob, "MAX", defaultMax());
			step = getFloat(blob, "STEP", defaultStep());
		}

		/**
		 * gets values from strings
		 * @param blob Hashtable
		 * @param key key
		 * @param defaultValue default value
		 * @return float value or default
		 */
		public static float getFloat(Hashtable blob, String key, float defaultValue) {
			// A missing key gives null, and Float.parseFloat then throws NullPointerException.
			// That exception is caught together with NumberFormatException, so "STEP=abc" and an
			// absent STEP both yield defaultValue.
			String source = (String)blob.get(key);
			try {
				return Float.parseFloat(source);
			} catch(Exception e) {
				return defaultValue;
			}
		}

		protected abstract float defaultStep();

		protected abstract float defaultMax();

		protected abstract float defaultMin();
	}

	/**
	 * this has any default settings
	 */
	public static abstract class BaseDefaults {

		private boolean enabled;

		public boolean isEnabled() {
			return enabled;
		}

		private BaseDefaults(String rawData) {
			// Loading runs inside the constructor, so overridden storeEntry and load calls execute
			// before any subclass constructor body.
			load(parseTokens(StringUtils.split(AppLog.trim(rawData), ",")));
		}

		private BaseDefaults(Hashtable defaults, AlertCategory category) {
			this((String)defaults.get(new Integer(category.getId())));
		}

		/**
		 * Blank tokens are skipped silently. A token whose '=' split yields no key or no value,
		 * such as "MIN=" or "=3", is logged and dropped.
		 */
		private Hashtable parseTokens(ExpiryData tokens) {
			final Hashtable blob = new Hashtable();
			final int count = tokens.size();
			for(int i=0; i < count; i++) {
				final String token = tokens.getString(i);
				if(AppLog.isNotEmpty(token)) {
					final ExpiryData keyValue = StringUtils.split(token, "=");
					final String key;
					if(keyValue.size() > 0) {
						key = keyValue.getString(0);
					} else {
						key = null;
					}
					final String value;
					if(keyValue.size() > 1) {
						value = keyValue.getString(1);
					} else {
						value = null;
					}
					if(AppLog.isEmpty(key) || AppLog.isEmpty(value)) {
						AppLog.logAlert("MTA defaults has wrong token [" + token + "]");
					} else {
						storeEntry(blob, key, value);
					}
				}
			}
			return blob;
		}

		protected void storeEntry(Hashtable blob, String key, String value) {
			blob.put(key, value);
		}

		protected void load(Hashtable blob) {
			final String state = (String)blob.get("STATE");
			// Enabled only when STATE is exactly "1". An absent STATE or any other value,
			// including "true", leaves the defaults disabled.
			enabled = AppLog.isNotEmpty(state) ? "1".equals(state) : false;
		}
	}

	/**
	 * Implemented by RangeDefaults, so every range-based defaults object exposes its MIN, MAX and
	 * STEP values through this interface.
	 */
	public interface Limits {
		float getStep();
		float getMax();
		float getMin();
	}
}
