/*
 * Defines a fixed set of security types keyed by short codes. Each type registers itself in a
 * shared code table as it is constructed, so forCode can map a code string back to its instance,
 * with UNKNOWN for empty or unregistered codes. Static lists group the types for selection and
 * membership checks, and parseList and joinCodes convert between such lists and
 * semicolon-separated code strings. isAllowedFor combines the type with a contract record and the
 * global restricted-mode setting.
 */
package app.prompt;

import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;

import text.TextTemplates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class SecType {
	/** mapping of codes to sec types */
	private static final Hashtable typesByName = new Hashtable(); 

	/**
	 * Registered under "UNK" like the others, so forCode("UNK") also returns it, but it is not in
	 * allTypes and so isKnownType is false for it.
	 */
	public static final SecType UNKNOWN = new SecType("UNK",  "Unknown"); 
	public static final SecType STOCK   = new SecType("STK",  "Stock", TextTemplates.getText(TextTemplates.STOCK)); 
	public static final SecType FUTURE  = new SecType("FUT",  "Futures", TextTemplates.getText(TextTemplates.FUTURES)); 
	public static final SecType OPTION  = new SecType("OPT",  "Options", TextTemplates.getText(TextTemplates.OPTIONS));
	public static final SecType INDEX   = new SecType("IND",  "Index", TextTemplates.getText(TextTemplates.INDEX));
	public static final SecType FUTURES_OPTION= new SecType("FOP",  "Futures Options", TextTemplates.getText(TextTemplates.FUTURES_OPTIONS));
	public static final SecType WARRANT = new SecType("WAR",  "Warrant", TextTemplates.getText(TextTemplates.WARRANT));
	public static final SecType FOREX   = new SecType("CASH", "Forex", TextTemplates.getText(TextTemplates.FOREX));
	public static final SecType COMMODITY = new SecType("CMDTY", "Commodity");
	public static final SecType BOND = new SecType("BOND", "Bond");
	public static final SecType BILL = new SecType("BILL", "Bill");
	public static final SecType FIXED = new SecType("FIXED","Fixed");
	public static final SecType FUND = new SecType("FUND","Fund");
	public static final SecType BAG	= new SecType("BAG", "BAG", TextTemplates.getText(TextTemplates.BAG));
	/**
	 * Uses the two-argument constructor, so its localized text serves as both label and short
	 * label.
	 */
	public static final SecType INDEX_OPTION = new SecType("IOPT", TextTemplates.getText(TextTemplates.INDEX_OPTION));
	public static final SecType FORWARD = new SecType("FWD", "Forward");
	/**
	 * The code contains a space; codes are matched exactly, including that space.
	 */
	public static final SecType INT_BAG = new SecType("Int BAG", "Int Comb");
	public static final SecType SBL = new SecType("SLB", "SBL");

	public static final SecType CFD = new SecType("CFD", "CFD");
	
	/**
	 * Excludes UNKNOWN, FORWARD, INT_BAG and SBL, so isKnownType is false for those and
	 * withoutCodes never returns them. The Arrays.asList lists are fixed-size and the getters
	 * return them directly, so callers cannot add or remove elements.
	 */
	private static final List<SecType> allTypes =     Arrays.asList(new SecType[] { STOCK, FUTURE, OPTION, INDEX, FUTURES_OPTION, WARRANT, FOREX, COMMODITY, CFD, BAG, INDEX_OPTION, BOND, BILL, FIXED, FUND });

	private static final List<SecType> stockTypes =   Arrays.asList(new SecType[] { STOCK, INDEX, OPTION, FUTURE, FUTURES_OPTION, COMMODITY, CFD, WARRANT, BOND, FUND });
	private static final List<SecType> optionTypes =  Arrays.asList(new SecType[] { STOCK, OPTION, FUTURE, COMMODITY, CFD, WARRANT, BOND, BILL, FIXED, FUND });
	private static final List<SecType> basicTypes =   Arrays.asList(new SecType[] { STOCK, OPTION, FUTURE, COMMODITY, CFD, WARRANT });
	/**
	 * Read only by isInFutureGroup; unlike the other lists it has no getter.
	 */
	private static final List<SecType> futureTypes = Arrays.asList(new SecType[] { FUTURE, OPTION, WARRANT, INDEX_OPTION, FUTURES_OPTION, CFD, FORWARD, SBL });

	private final String code; 
	private final String label;
	private final String shortLabel;


	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	public String getShortLabel() {
		return shortLabel;
	}

	private SecType(String code, String label) {
		this(code, label, label);
	}

	private SecType(String code, String label, String shortLabel) {
		this.code = code;
		this.label = label;
		this.shortLabel = shortLabel; 
		// Registration happens here, and the constructors are private, so only the constants above
		// ever enter the table.
		typesByName.put(code, this);
	}

	/**
	 * Never returns null: an empty code or one with no registered type yields UNKNOWN. Lookup is
	 * case-sensitive, so "stk" gives UNKNOWN.
	 */
	public static SecType forCode(String code) {
		if (AppLog.isEmpty(code)) {
			return SecType.UNKNOWN;
		}
		SecType secType = (SecType) typesByName.get(code);
		if (secType == null) {
			secType = UNKNOWN;
		}
		return secType; 
	}

	@Override
	public String toString() {
		return code;
	}

	/**
	 * In restricted mode a type is allowed only for a non-null record whose restricted flag reads
	 * true, and only if the type is in allTypes. Otherwise every type except INDEX is allowed,
	 * whatever the record.
	 */
	public boolean isAllowedFor(ContractRecord cr) {
		if (Control.getInstance().getConfig().isRestrictedMode()) {
			return cr != null && AppLog.orDefaultBoolean(cr.getRestricted(), false) && isKnownType(this);
		} else {
			return this != INDEX;
		}
	}

	public boolean isBag() {
		return BAG.equals(this);
	}

	public boolean isOptionLike() {
		return OPTION.equals(this) ||
				WARRANT.equals(this) ||
				FUTURES_OPTION.equals(this); 
	}

	public boolean isFutureOption() {
		return OPTION.equals(this) ||
				FUTURES_OPTION.equals(this) ||
				WARRANT.equals(this); 
	}
	/**
	 * Exact, case-sensitive comparison with the raw tag string; a null argument gives false.
	 */
	public boolean matchesCode(final String tagSecType) {
		return code.equals(tagSecType);
	}
	
	public static boolean isKnownType(SecType type) {
	  return allTypes.contains(type);
	}

	public static List<SecType> getAllTypes() {
		return allTypes;
	}
	public static List<SecType> getStockTypes() {
    return stockTypes;
  }

  public static List<SecType> getOptionTypes() {
    return optionTypes;
  }
  
  public static List<SecType> getBasicTypes() {
    return basicTypes;
  }

	/**
	 * Splits on semicolons and maps each token with forCode, so unknown or empty interior tokens
	 * become UNKNOWN entries rather than being dropped; a null input yields an empty list.
	 * Example: "STK;XYZ;BOND" gives [STOCK, UNKNOWN, BOND].
	 */
	public static List<SecType> parseList(String value) {
    ArrayList<SecType> l = new ArrayList<SecType>();
    if (value == null) {
      return l;
    }
    String [] ruleTokens = value.split(";"); 
    for (int j = 0; j < ruleTokens.length; j++) {
      SecType st = SecType.forCode(ruleTokens[j]);
      if (st != null) {
        l.add(st);
      }
    }
    return l;
	}
	
	/**
	 * Inverse of parseList for known codes: [STOCK, BOND] becomes "STK;BOND", and an empty list
	 * gives an empty string.
	 */
	public static String joinCodes(List<SecType> l) {
	  StringBuilder b = new StringBuilder();
    for (int j = 0; j < l.size(); j++) {
      if (j > 0) {
        b.append(";");
      }
      SecType secType = l.get(j);
      b.append(secType.getCode());
    }
    return b.toString();
	}

	/**
	 * Starts from allTypes, removes the type for each given code, and returns the codes of what
	 * remains in allTypes order. Unknown codes map to UNKNOWN, which is not in the list, so they
	 * remove nothing. Example: {"STK","OPT"} returns the other 13 codes, starting with "FUT".
	 */
	public static String[] withoutCodes(String[] codes) {
		List allMinusActive = new ArrayList(SecType.getAllTypes());
		
		for (int i = 0; i < codes.length; i++) {
			SecType st;
			st = SecType.forCode(codes[i]);
			allMinusActive.remove(st);
		}

		String[] items = new String[allMinusActive.size()];
		for (int i = 0; i < allMinusActive.size(); i++) {
			items[i] = allMinusActive.get(i).toString();
		}

		return items;
	}

  /**
   * Compares by code through AppLog.equalsIgnoreEmpty, and the list lookups above (contains,
   * remove, indexOf) rely on this.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    SecType city = (SecType) o;
    return AppLog.equalsIgnoreEmpty(code, city.code);
  }

  public static boolean isBondType(SecType secType) {
    return BOND.equals(secType) || BILL.equals(secType);
  }

  public static boolean isBondRecord(ContractRecord record) {
    return record != null && isBondType(forCode(record.getSecType()));
  }

	/**
	 * Whether the contract's issuer type is municipal.
	 */
	public static boolean isMuni(ContractRecord contractRecord) {
		// Reads issuer_type from the record's fixed_data and compares it exactly with "MUNI"; the
		// record is dereferenced, so it must not be null.
		return "MUNI".equals(contractRecord.formatValues("fixed_data", "issuer_type"));
	}


    /**
     * True for BOND, BILL and FUND by identity, whereas isBondType covers only BOND and BILL.
     */
    public boolean isBondLike() {
      return BOND == this || BILL == this || FUND == this;
    }

    /**
     * True only for STOCK.
     */
    public boolean isCommodityOrDefault() {
        return STOCK == this;
    }

    public boolean isInFutureGroup() {
        return futureTypes.contains(this);
    }

  public static boolean isFund(SecType secType) {
    return FUND == secType;
  }

  /**
   * Treats null the same as UNKNOWN.
   */
  public static boolean isUnknown(SecType secType) {
	  return secType == null || secType == SecType.UNKNOWN;
  }

  /**
   * Works on the raw code, so an unregistered code such as "XYZ" is not unknown here even though
   * forCode maps it to UNKNOWN.
   */
  public static boolean isUnknownCode(String secTypeStr) {
	  return AppLog.isEmpty(secTypeStr) || SecType.UNKNOWN.getCode().equals(secTypeStr);
  }
}
