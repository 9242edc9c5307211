/*
 * Builds an immutable record of a study request and its computed values from a parsed message. Two
 * factories fill different subsets of fields: fromMessage reads the full detail set, and
 * fromSummary reads a shorter list, leaving the rest null. Both factories pass the raw decoded
 * text to parseStudies. That method groups study-value rows under the study row before them and
 * returns the studies sorted by id.
 */
package study;

import app.control.PriceRule;

import app.core.AppLog;

import messages.GroupedFieldMap;
import messages.MessageParser;
import messages.MessageProxy;

import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Study data parsed from a message.
 */
public class StudyData {

	private final String m_studyId;
	private final String m_studyName;
	private final Integer m_period;
	private final Integer m_barCount;
	private final String m_symbol;
	private final String m_exchange;
	private final String m_currency;
	private final String m_timeZone;
	private final String m_description;
	private final String m_label;
	private final Long   m_expiry;
	private final String m_unit;
	private final Integer m_sortOrder;
	private final Integer m_maxBars;
	/**
	 * Null unless the message carried both a price-digits value and non-empty price params.
	 */
	private final PriceRule m_studyParams;
	/**
	 * Null, not empty, when the message held no row with a study id; otherwise sorted by id as
	 * parseStudies leaves it.
	 */
	private final List<Study> m_studies;
	private final String m_timestamp;
	private final String m_type;
	/**
	 * Only fromSummary sets this; fromMessage always passes null.
	 */
	private final Long   m_lastUpdate;
	private final Integer m_version;
	
	public Integer getPeriod() {		return m_period;	}
	public Integer getBarCount() {		return m_barCount;	}
	public String getSymbol() {			return m_symbol;		}
	public String getExchange() {		return m_exchange;	}
	public String getDescription() {	return m_description;}
	public String getLabel() {			return m_label;		}
	public Long getExpiry() {			return m_expiry;		}
	public String getUnit() {			return m_unit;			}
	public Integer getMaxBars() {		return m_maxBars;		}
	public PriceRule getStudyParams() {return m_studyParams;	}
	public List<Study> getStudies() {	return m_studies;		}
	public String getTimestamp() {		return m_timestamp;	}
	public String getType() {			return m_type;			}
	public Long getLastUpdate() {		return m_lastUpdate;	}
	public Integer getVersion() {		return m_version;		}

	public StudyData( String id, String studyName, Integer period, String exchange, String currency, 
			String timeZone, String description, String symbol, String label, Long expiry, String unit,
			Integer sortOrder, Integer maxBars, Integer barCount, PriceRule priceParams, 
			List<Study> studies, String timestamp, String type, Long lastUpdate, Integer version ) {
		super();
		m_studyId = id;
		m_studyName = studyName;
		m_period = period;
		m_barCount = barCount;
		m_symbol = symbol;
		m_exchange = exchange;
		m_currency = currency;
		m_timeZone = timeZone;
		m_description = description;
		m_label = label;
		m_expiry = expiry;
		m_unit = unit;
		m_sortOrder = sortOrder;
		m_maxBars = maxBars;
		m_studyParams = priceParams;
		m_studies = studies;
		m_timestamp = timestamp;
		m_type = type;
		m_lastUpdate = lastUpdate; 
		m_version = version;
	}
	
	/**
	 * Leaves lastUpdate null, since the detail message fields read here do not include it.
	 */
	public static StudyData fromMessage( MessageProxy msg ) {
		GroupedFieldMap gm = msg.getFieldMap();
		
		String id = MessageFields.ID.get( gm );
		String studyName = MessageFields.STUDY_NAME.get( gm );
		Integer period = MessageFields.PERIOD.get( gm );
		Integer barCount = MessageFields.BAR_COUNT.get( gm );
		String exchange = MessageFields.EXCHANGE.get( gm );
		String currency = MessageFields.CURRENCY.get( gm );
		String timeZone = MessageFields.TIME_ZONE.get( gm );
		String description = MessageFields.DESCRIPTION.get( gm );
		String symbol = MessageFields.SYMBOL.get( gm );
		String label = MessageFields.LABEL.get( gm );
		// Unlike the other fields, the expiry is read as its raw field value and then converted
		// with the LONG kind's parser.
		Long expiry = MessageFields.Kind.LONG.parse( MessageFields.EXPIRY.get( gm ) );
		String unit = MessageFields.UNIT.get( gm );
		Integer sortOrder = MessageFields.SORT_ORDER.get( gm );
		Integer maxBars = MessageFields.MAX_BARS.get( gm );
		Integer priceDigits = MessageFields.PRICE_DIGITS.get( gm ); 
		String priceParams = MessageFields.PRICE_PARAMS.get( gm );
		String timestamp = MessageFields.TIMESTAMP.get( gm );
		String type = MessageFields.TYPE.get( gm );
		Integer version = MessageFields.VERSION.get( gm );
		
		// Both parts must be present: digits without params, or params that are empty, yield no
		// rule.
		PriceRule priceParamRule = priceDigits != null && AppLog.isNotEmpty( priceParams ) 
				? PriceRule.fromSettings( priceDigits, priceParams )
				: null;
				
		List<Study> studies = parseStudies( msg.getDecoded() );
		
		return new StudyData( id, studyName, period, 
				exchange, currency, timeZone, description, symbol, label, expiry, 
				unit, sortOrder, maxBars, barCount, priceParamRule, studies, timestamp,
				type, null, version );
	}
	
	/**
	 * Passes null for id, period, exchange, currency, time zone, label, expiry, bar count, price
	 * rule and version, so callers of a summary must allow for these.
	 */
	public static StudyData fromSummary( MessageProxy msg ) {
		GroupedFieldMap gm = msg.getFieldMap();
		
		String studyName = MessageFields.STUDY_NAME.get( gm );
		String description = MessageFields.DESCRIPTION.get( gm );
		String symbol = MessageFields.SYMBOL.get( gm );
		String unit = MessageFields.UNIT.get( gm );
		Integer sortOrder = MessageFields.SORT_ORDER.get( gm );
		Integer maxBars = MessageFields.MAX_BARS.get( gm );
		String timestamp = MessageFields.TIMESTAMP.get( gm );
		String type = MessageFields.TYPE.get( gm );
		Long lastUpdate = MessageFields.LAST_UPDATE.get( gm );
		
		List<Study> studies = parseStudies( msg.getDecoded() );
		
		return new StudyData( null, studyName, null, 
				null, null, null, description, symbol, null, null, 
				unit, sortOrder, maxBars, null, null, studies, timestamp,
				type, lastUpdate, null );
	}
	

	/**
	 * Field codes handed to parseFiltered so that it returns the groups for study headers and
	 * study values.
	 */
	private static final int[] FIELD_IDS = new int[] {				
		MessageFields.STUDY_ID.code(),
		MessageFields.STUDY_VALUE_ID.code()
	};
	
	protected static List<Study> parseStudies( String msg ) {
		List<GroupedFieldMap> data = MessageParser.parseFiltered( FIELD_IDS, msg );
		
		List<Study> list = null;
		Study curStudy = null;
		
		// Rows are read in message order, which matters because each value row attaches to the
		// most recent study header.
		for (int i = 0, len = data.size(); i < len; i++ ) {
			GroupedFieldMap gm = data.get( i );
			
			String studyId = gm.getString( MessageFields.STUDY_ID.code() );
			if ( AppLog.isNotEmpty( studyId ) ) {
				// start of new study
				if ( list == null ) {
					list  = new ArrayList<Study>();
				}
				
				// A study row's error is stored even when it is null, and it is logged only when
				// non-empty.
				curStudy = new Study( studyId );
				
				list.add( curStudy );
				
				String error = gm.getString( MessageFields.STUDY_ERROR.code() );
				curStudy.setError( error );
				
				if ( AppLog.isNotEmpty( error ) ) {
					AppLog.logAlert( "studyError(" + studyId + "): " + error );
				}
			} else {
				String valueId = gm.getString( MessageFields.STUDY_VALUE_ID.code() );
				// Value rows that come before any study header have no current study and are
				// dropped.
				if ( AppLog.isNotEmpty( valueId ) 
						&& curStudy != null ) {
					
					// The index may be null if the row lacks it, since it is passed on as an
					// Integer without a check.
					Integer studyIndex = gm.getInteger( MessageFields.STUDY_VALUE_INDEX.code() );
					String label = gm.getString( MessageFields.STUDY_VALUE_LABEL.code() );
					String val = gm.getString( MessageFields.STUDY_VALUE.code() );
					
					curStudy.addValue( new StudyValue( valueId, val, studyIndex, label ) );
				}
			}
		}
		
		if ( list != null ) {
			Collections.sort( list, new Comparator() {
				public int compare( Object o1, Object o2 ) {
					return compareStudies( (Study) o1 , (Study) o2 );
				}

				// Ids that both parse as integers sort numerically, so "2" comes before "10",
				// giving 2 - 10 = -8; if either fails to parse, plain string order is used and
				// "10" would come first.
				public int compareStudies( Study s1, Study s2 ) {
					String id1 = s1.getId();
					String id2 = s2.getId();
					int id1Int, id2Int;
					
					try {
						id1Int = Integer.parseInt( id1 );
						id2Int = Integer.parseInt( id2 );
					} catch ( NumberFormatException nfe ) {
						return id1.compareTo( id2 );
					}
					
					return id1Int - id2Int;
				}
			});
		}
		
		return list;
	}
}
