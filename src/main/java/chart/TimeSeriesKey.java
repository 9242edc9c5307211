package chart;

import app.core.AppLog;
import app.prompt.ContractSpec;
import study.ChartRequest;
import study.PanDirection;

import java.util.Iterator;
import java.util.List;

/**
 * A key that identifies a set of time series data.
 */
public class TimeSeriesKey {

	private final ContractSpec source;
	private final String symbol;
	private final String label;
	private final String barCount;
	private final Boolean adjusted;
	private final String[] tags;
	private final String[] params;
	private final ChartType period;
	private final List<String> modifiers;
	private final String uniqueKey;
	private final Boolean inverse;
	private final PanDirection panMode;

	/**
	 * Builds a key for the given symbol with a default period and no tags, parameters or modifiers.
	 * 
	 * @param source contract specification
	 * @param symbol symbol code
	 * @param label caption label
	 * @param inverse if true, the data series is inverted
	 */
	public TimeSeriesKey(ContractSpec source, String symbol, String label, Boolean inverse) {
		this(source, symbol, inverse, label, null, null, ChartType.LINE, new String[0], new String[0], null, null);
	}

	/**
	 * Builds a new key that identifies a set of time series data.
	 * 
	 * @param source contract specification
	 * @param symbol symbol code
	 * @param label caption label
	 * @param barCount number of bars requested
	 * @param period the requested interval
	 * @param tags charting request tags
	 * @param params charting request parameters
	 * @param modifiers list of modifier tags
	 * @param adjusted if true, the data is adjusted
	 * @param inverse if true, the data series is inverted
	 * @param panMode pan adjustment; none if null
	 */
	public TimeSeriesKey(ContractSpec source, String symbol, String label, String barCount, 
					ChartType period, String[] tags, String[] params, List<String> modifiers, Boolean adjusted, Boolean inverse, PanDirection panMode) {
		// The stored symbol is the replay id built from the symbol, period, tags and parameters,
		// so two requests differing only in those get different symbols and therefore different
		// unique keys.
		this(source, ChartRequest.buildReplayId(symbol, ChartType.isKnownType(period), tags, params), inverse, label, adjusted, barCount, period, tags, params, modifiers, panMode);
	}

	private TimeSeriesKey(ContractSpec source, String symbol, Boolean inverse, String label, Boolean adjusted, String barCount, ChartType period, String[] tags, String[] params,
					List<String> modifiers, PanDirection panMode) {
		// The unique key is computed once here from the final field values; equals and hashCode
		// rely only on it.
		this(source, symbol, inverse, label, adjusted, barCount, period, tags, params, modifiers, buildKey(source, symbol, label, barCount, adjusted, modifiers, inverse, panMode == null ? PanDirection.NONE : panMode), panMode);
	}

	private TimeSeriesKey(ContractSpec source, String symbol, Boolean inverse, String label, Boolean adjusted, String barCount, ChartType period, String[] tags, String[] params,
					List<String> modifiers, String uniqueKey, PanDirection panMode) {

		this.source = source;
		this.symbol = symbol;
		this.label = label;
		this.barCount = barCount;
		this.adjusted = adjusted;
		this.tags = tags;
		this.params = params;
		this.modifiers = modifiers;
		this.period = period;
		this.uniqueKey = uniqueKey;
		this.inverse = inverse;
		// A null pan mode is stored as NONE so toString can call isActive without a null check.
		this.panMode = panMode == null ? PanDirection.NONE : panMode;
	}

	/**
	 * Returns a copy of this key with the given label, bar count and pan mode.
	 * @return the new key
	 */
	public TimeSeriesKey withLabels(String label, String barCount, PanDirection panMode) {
		// The pan mode and labels are part of the unique key, so the key is rebuilt here rather
		// than reusing this key's value; copying it would make keys with different labels compare
		// equal.
		String key = buildKey(source, symbol, label, barCount, adjusted, modifiers, inverse, panMode);
		return new TimeSeriesKey(source, symbol, inverse, label, adjusted, barCount, period, tags, params, modifiers, key, panMode);
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	public ContractSpec getSource() {
		return source;
	}

	public String getSymbol() {
		return symbol;
	}

	public String getLabel() {
		return label;
	}

	public String getBarCount() {
		return barCount;
	}

	public Boolean getAdjusted() {
		return adjusted;
	}

	public String[] getTags() {
		return tags;
	}

	public String[] getParams() {
		return params;
	}

	public ChartType getPeriod() {
		return period;
	}

	public List<String> getModifiers() {
		return modifiers;
	}

	public PanDirection getPanMode() {
		return panMode;
	}

	/**
	 * Label wins; otherwise the bar count with a " bars" suffix, e.g. "200" gives "200 bars"; null
	 * when both are null.
	 */
	public String displayLabel() {
		return label != null ? label : (barCount != null ? barCount + " bars" : null);
	}

	public String fallbackLabel() {
		// Same precedence as displayLabel but the bar count is returned bare.
		return label != null ? label : (barCount != null ? barCount : null);
	}

	/**
	 * Returns true if the specified object is a key of the same class with an equal unique key.
	 */
	@Override
	public boolean equals(Object o) {

		// Exact class match rather than instanceof, so a subclass key never equals a base key.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		TimeSeriesKey other = (TimeSeriesKey) o;
		return (AppLog.areEqual(uniqueKey, other.uniqueKey));
	}

	@Override
	public int hashCode() {
		// Consistent with equals, which compares only the unique key.
		return (uniqueKey.hashCode());
	}

	private static String buildKey(ContractSpec source, String symbol, String label, String barCount, Boolean adjusted, List<String> modifiers, Boolean inverse, PanDirection panMode) {
		StringBuilder uniqueID = new StringBuilder();

		String spec = source.getSpecString();
		// When the spec string is null, or both label and bar count are null, the key is the empty
		// string, so all such keys compare equal and share one hash.
		if (spec != null && (label != null || barCount != null)) {
			uniqueID.append(spec);
			uniqueID.append(":");
			if (label != null) {
				uniqueID.append(label);
			}
			uniqueID.append(":");
			if (barCount != null) {
				uniqueID.append(barCount);
			}
			uniqueID.append(":");
			uniqueID.append(symbol);
			uniqueID.append(":");
			// Null adjusted is written as '-', the same as false, so null and false give the same
			// key.
			uniqueID.append((adjusted != null && adjusted.booleanValue()) ? '+' : '-');
			uniqueID.append(":");

			if (modifiers != null) {
				Iterator<String> it = modifiers.iterator();
				while (it.hasNext()) {
					uniqueID.append(it.next());
					uniqueID.append(";");
				}
			}
			// Modifiers are written in list order with a trailing ';' each, so the same modifiers
			// in another order give a different key.
			uniqueID.append((inverse != null && inverse.booleanValue()) ? "fx_p_on" : "fx_p_off");
			if (panMode != null) {
				uniqueID.append(panMode);
			}
		}
		return (uniqueID.toString());
	}
	
	@Override
	public String toString() {
		return ("TimeSeriesKey[key=" + uniqueKey + (panMode.isActive() ? ("; pan=" + panMode) : "") + "]");
	}

	public boolean isBidAsk() {
		// Only the symbol is checked, which after the long constructor is the replay id.
		return symbol.contains("#YIELD_BID_ASK") || symbol.contains("#BID_ASK");
	}
}
