/*
 * Describes a field type by a one-character code and three display labels. The set of types is
 * closed, because both constructors are private. fromCode turns a code into its constant, the
 * predicates group the constants, and toString shows the main label. The labels are read from
 * TextTemplates once, when the class is initialised.
 */
package app.control;

import text.TextTemplates;

/**
 * Field type identified by a one-character code, with its display labels.
 */
public class MessageType {
	private final char code;
	private final String label;
	private final String shortLabel;
	private final String longLabel;


	public char getCode() { return code; }
	public String getLabel() { return label; }
	public String getShortLabel() { return  this.shortLabel; }
	public String getLongLabel() { return this.longLabel; }
	
	/**
	 * Uses the one label for the main, short and long forms.
	 */
	private MessageType(char t, String label) {
		this(t, label, label, label);
	}

	private MessageType(char t, String label, String shortLabel, String longLabel) {
		this.code = t;
		this.label = label;
		this.shortLabel = shortLabel;
		this.longLabel = longLabel;
	}



	/**
	 * fromCode returns UNKNOWN for any code not listed, including '?' itself.
	 */
	public static final MessageType UNKNOWN = new MessageType('?', "");
	/**
	 * Labels are fetched once here, so a later change in TextTemplates does not reach these
	 * constants.
	 */
	public static final MessageType BOOLEAN = new MessageType('B', TextTemplates.get( TextTemplates.BUY ), TextTemplates.get( TextTemplates.BOT ), TextTemplates.get( TextTemplates.BOUGHT ) );
	public static final MessageType STRING = new MessageType('S', TextTemplates.get( TextTemplates.SELL ), TextTemplates.get( TextTemplates.SLD ), TextTemplates.get( TextTemplates.SOLD ) );
	public static final MessageType ENUM = new MessageType('E', TextTemplates.get( TextTemplates.ENUM_LABEL ), TextTemplates.get( TextTemplates.ENUM_SHORT_LABEL ), TextTemplates.get( TextTemplates.ENUM_LABEL ) );
	public static final MessageType LIST = new MessageType('L', TextTemplates.get( TextTemplates.LIST_LABEL ) );
	public static final MessageType ARRAY = new MessageType('A', TextTemplates.get( TextTemplates.ARRAY_LABEL ), TextTemplates.get( TextTemplates.ARRAY_LABEL ), TextTemplates.get( TextTemplates.ARRAY_LABEL ) );
	public static final MessageType EXTENDED = new MessageType('X', TextTemplates.get( TextTemplates.EXTENDED_LABEL ), TextTemplates.get( TextTemplates.EXTENDED_LABEL ), TextTemplates.get( TextTemplates.EXTENDED_LABEL ) );
	public static final MessageType UNIT = new MessageType('U', TextTemplates.get( TextTemplates.UNIT_LABEL ) );
	public static final MessageType INTEGER = new MessageType('I', TextTemplates.get( TextTemplates.INTEGER_LABEL ) );
	public static final MessageType DOUBLE = new MessageType('D', TextTemplates.get( TextTemplates.DOUBLE_LABEL ) );
	public static final MessageType RECORD = new MessageType('R', TextTemplates.get( TextTemplates.RECORD_LABEL ) );

	@Override
	public String toString() { return label; }

	public boolean isBoolean() { return this==BOOLEAN;	}
	public boolean isString() { return this==STRING; }
	/**
	 * The predicates compare identity with the constants. RECORD counts as numeric, and ENUM, LIST
	 * and UNIT count as references; ARRAY, EXTENDED and UNKNOWN match none of the four predicates.
	 */
	public boolean isNumeric() { return this==INTEGER || this==DOUBLE || this==RECORD; }
	public boolean isReference() { return this==ENUM || this==LIST || this==UNIT; 	}

	/**
	 * Example: fromCode('D') gives DOUBLE and fromCode('z') gives UNKNOWN. Codes are case
	 * sensitive, so 'd' gives UNKNOWN too.
	 */
	public static MessageType fromCode(char code) {
		switch (code) {
		case 'B':
			return BOOLEAN;
		case 'S':
			return STRING;
		case 'L':
			return LIST;
		case 'E':
			return ENUM;
		case 'X':
			return EXTENDED;
		case 'A':
			return ARRAY;
		case 'U':
			return UNIT;
		case 'I':
			return INTEGER;
		case 'D':
			return DOUBLE;
		case 'R':
			return RECORD;
		default:
			return UNKNOWN;
		}
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) { return true; }
		if (object == null || getClass() != object.getClass()) { return false; }
		MessageType that = (MessageType) object;
		// Equality is by code. Each constant has a distinct code and no other instances can be
		// made, so equal objects are the same constant and the label-based hash stays consistent.
		return this.code == that.getCode();
	}

	@Override
	public int hashCode() { return label.hashCode(); }

}
