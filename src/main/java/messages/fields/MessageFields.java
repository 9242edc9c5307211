/*
 * Defines the typed message fields: each Field pairs a tag number and a name with a Kind that
 * converts between wire text, Java values and FixTag objects. Every Field built through a public
 * constructor registers itself in the shared BY_TAG map while the class initialises, and the
 * static lookups read that map to find a field by its tag. Reading goes from a FieldMap, Message2
 * or MessageProxy through Kind.convert into the field's value type, and an absent field gives
 * null. Writing goes from text through Kind.parse, or from any object through Kind.convert, and
 * then through Kind.toTag into a FixTag. The many same-bodied accessors all funnel into a few core
 * methods (get, stringFrom, parse, create), so a change there changes every alias.
 */
package messages.fields;

import app.core.AppLog;

import java.util.HashMap;
import java.util.Map;

import messages.FieldMap;
import messages.Message2;
import messages.MessageProxy;

/**
 * The field tags that requests and replies carry. Each field has its own tag number and a kind
 * that turns the text on the wire into the value its callers read (String, Integer, Long, ...)
 * and back into a typed FixTag.
 */
public class MessageFields {

    /**
     * Keyed by tag number and filled by the Field constructor as each constant below is created.
     * It must stay declared above every Field constant, because static initialisers run in textual
     * order. A constant placed earlier would call put on a map that is still null and fail class
     * initialisation. If two fields were given the same tag, HashMap.put would keep only the later
     * one.
     */
    private static final Map<Integer, Field<?>> BY_TAG = new HashMap<Integer, Field<?>>();

    /**
     * The definition of a field: its tag and how its text becomes a FixTag.
     */
    public interface FieldValueParser {
        /**
         * In Field, getTag, tagNumber, getId and tagId all return the same tag number, so a caller
         * holding only this interface can use any of them.
         */
        int getTag();

        int tagNumber();

        /**
         * The name given at construction; for a field that fieldFor makes for an unknown tag it is
         * TAG_ followed by the number, e.g. TAG_9000.
         */
        String name();

        /**
         * Field answers with its Kind code, from 1 for STRING to 8 for BYTES, or with 16 when the
         * field starts a repeating group, whatever its kind.
         */
        int getType();

        boolean getUsageFlag();

        /** 0x1 for a field that starts a repeating group, 0x2 for a field of the account details. */
        int getFlags();

        /**
         * In Field, parseValue(String) and create(String) both delegate to this method, so all
         * three give the same tag for the same text.
         */
        FixTag parse(String text);

        FixTag parseValue(String text);

        FixTag create(String text);

        int getId();

        int tagId();

        /**
         * Field returns true only when the map is non-null and reports the tag present.
         */
        boolean isPresent(FieldMap map);

        /**
         * Field builds a new FixTag from the map's value, and gives a tag holding null when the
         * map lacks the field.
         */
        FixTag fromFields(FieldMap map);
    }

    /**
     * Turns a field's text into a FixTag and reads the field of a message as text.
     */
    public interface FieldValueFormatter {
        /**
         * In Field this is the same call as parse(String).
         */
        FixTag create(String text);

        /**
         * Field converts the message's value through its kind and formats it back to text, giving
         * null when the message lacks the field.
         */
        String getString(Message2 message);
    }

    /**
     * How the text of a field maps to its value type and to its FixTag class.
     */
    public abstract static class Kind<T> {
        /**
         * The text passes through unchanged, so convert turns a number into its toString text (42
         * becomes "42") and a boolean into "1" or "0".
         */
        public static final Kind<String> STRING = new Kind<String>(1) {
            @Override
            public String parse(String text) {
                // No trimming happens here, so " A " stays " A ", unlike the numeric kinds, which
                // trim before parsing.
                return text;
            }

            @Override
            public FixTag toTag(FieldValueParser def, String value) {
                return new StringRangeTag(def, value);
            }
        };
        /**
         * Kind code 2; Field.getType reports it for every INTEGER field that doesn't start a
         * group.
         */
        public static final Kind<Integer> INTEGER = new Kind<Integer>(2) {
            @Override
            public Integer parse(String text) {
                try {
                    // Blanks around the number are trimmed first, so " 12 " gives 12. Text that
                    // AppLog.isEmpty reports empty gives null. So does text that Integer.valueOf
                    // rejects, such as "12.5" or "3000000000", which is beyond int range. Neither
                    // case throws.
                    return AppLog.isEmpty(text) ? null : Integer.valueOf(text.trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }

            @Override
            protected Integer fromNumber(Number value) {
                // Narrows by Number.intValue, which drops fractions and wraps large longs: 3.9
                // gives 3, and the Long 4294967297 gives 1.
                return value.intValue();
            }

            @Override
            public FixTag toTag(FieldValueParser def, Integer value) {
                return new IntegerTag(def, value);
            }
        };
        public static final Kind<Long> LONG = new Kind<Long>(3) {
            @Override
            public Long parse(String text) {
                try {
                    // Long.valueOf takes whole numbers only, so "7.0" gives null, while " 7 "
                    // gives 7 after trimming.
                    return AppLog.isEmpty(text) ? null : Long.valueOf(text.trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }

            @Override
            protected Long fromNumber(Number value) {
                // longValue drops the fraction, so 2.99 gives 2; an Integer widens exactly.
                return value.longValue();
            }

            @Override
            public FixTag toTag(FieldValueParser def, Long value) {
                return new LongTag(def, value);
            }
        };
        public static final Kind<Double> DOUBLE = new Kind<Double>(4) {
            @Override
            public Double parse(String text) {
                try {
                    // Double.valueOf also takes exponent forms and the words it knows, e.g. "1e3"
                    // gives 1000.0; text it rejects gives null.
                    return AppLog.isEmpty(text) ? null : Double.valueOf(text.trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }

            @Override
            protected Double fromNumber(Number value) {
                // doubleValue widens any Number; a long above 2^53 can land on the nearest double
                // rather than its exact value.
                return value.doubleValue();
            }

            @Override
            public FixTag toTag(FieldValueParser def, Double value) {
                return new DoubleTag(def, value);
            }
        };
        public static final Kind<Boolean> BOOLEAN = new Kind<Boolean>(5) {
            @Override
            public Boolean parse(String text) {
                // Which texts count as true is left to FieldMap.toBoolean; this kind adds no rule
                // of its own for text.
                return FieldMap.toBoolean(text);
            }

            @Override
            protected Boolean fromNumber(Number value) {
                // Any non-zero whole part is true: 2 gives true and 0 gives false. 0.5 also gives
                // false, because intValue drops the fraction before the test.
                return value.intValue() != 0;
            }

            @Override
            public FixTag toTag(FieldValueParser def, Boolean value) {
                return new BooleanTag(def, value);
            }
        };
        public static final Kind<Character> CHARACTER = new Kind<Character>(6) {
            @Override
            public Character parse(String text) {
                // CHARACTER keeps the default fromNumber, so a number is first turned into its
                // text (7 becomes "7") before FieldMap.toCharacter sees it.
                return FieldMap.toCharacter(text);
            }

            @Override
            public FixTag toTag(FieldValueParser def, Character value) {
                return new CharacterTag(def, value);
            }
        };
        public static final Kind<Number> NUMBER = new Kind<Number>(7) {
            @Override
            public Number parse(String text) {
                // Parsing is left to NumericTag: a throwaway tag with no definition is built from
                // the text and its value taken, so this kind reads numbers exactly as NumericTag
                // does.
                return new NumericTag(null, text).getValue();
            }

            @Override
            protected Number fromNumber(Number value) {
                // A Number is kept as it is, whatever its subclass, so an Integer stays an Integer
                // and a Double stays a Double.
                return value;
            }

            @Override
            public FixTag toTag(FieldValueParser def, Number value) {
                // The tag's text is rebuilt from value.toString(), so a number that reaches this
                // method through create(Object) loses the spelling it had on the wire. Field.parse
                // avoids this for NUMBER fields by building the NumericTag straight from the text.
                return new NumericTag(def, value, value == null ? null : value.toString());
            }
        };
        public static final Kind<byte[]> BYTES = new Kind<byte[]>(8) {
            @Override
            public byte[] parse(String text) {
                // Text becomes bytes through ByteArrayTag.encodeBytes, and format reverses it
                // through ByteArrayTag.getStringValue, so the text form of a byte field is
                // whatever that pair defines.
                return ByteArrayTag.encodeBytes(text);
            }

            @Override
            public FixTag toTag(FieldValueParser def, byte[] value) {
                return new ByteArrayTag(def, value);
            }

            @Override
            public String format(byte[] value) {
                // Overrides the default format, which would use the array's toString and so give
                // its identity text rather than its content.
                return value == null ? null : new ByteArrayTag(null, value).getStringValue();
            }
        };

        /**
         * The kind's number, 1 to 8 for the constants above; Field.getType reports it unless the
         * field starts a group.
         */
        private final int m_code;

        /**
         * Protected, so kinds are made only by subclassing, as each constant above does with an
         * anonymous class.
         */
        protected Kind(int code) {
            m_code = code;
        }

        public int getCode() {
            return m_code;
        }

        /**
         * Turns wire text into the kind's value type; the numeric kinds give null rather than
         * throwing on text they can't read.
         */
        public abstract T parse(String text);

        /**
         * Wraps a value of the kind's type in the matching FixTag class; def is the field that the
         * tag will report as its definition.
         */
        public abstract FixTag toTag(FieldValueParser def, T value);

        /**
         * The default for kinds with no numeric rule of their own (STRING, CHARACTER, BYTES): the
         * number's toString text goes through parse, so 5 becomes "5" under STRING.
         */
        protected T fromNumber(Number value) {
            return parse(value.toString());
        }

        /**
         * Turns a value of any type into this kind: text is parsed, numbers are converted, a
         * boolean counts as 1 or 0.
         */
        @SuppressWarnings("unchecked")
        public T convert(Object value) {
            // Null passes through for every kind, which is how an absent field ends up reading as
            // null.
            if (value == null) {
                return null;
            }
            // Text is tested first, so a String always goes through parse, even under the STRING
            // kind, where parse returns it unchanged.
            if (value instanceof String) {
                return parse((String) value);
            }
            // A Boolean becomes "1" or "0" and is converted again as text, so INTEGER gives 1 or 0
            // and STRING gives "1" or "0". Under BOOLEAN this test is skipped and the value falls
            // through to the final cast unchanged.
            if (value instanceof Boolean && this != BOOLEAN) {
                return convert(((Boolean) value) ? "1" : "0");
            }
            // Every kind, NUMBER included, sends a Number to its fromNumber; NUMBER's fromNumber
            // returns it untouched.
            if (value instanceof Number) {
                return fromNumber((Number) value);
            }
            // A Character under any other kind is reparsed from its one-letter text, e.g. '5'
            // gives 5 under INTEGER; under CHARACTER it reaches the final cast unchanged.
            if (value instanceof Character && this != CHARACTER) {
                return parse(value.toString());
            }
            if (value instanceof byte[] && this != BYTES) {
                // For a kind other than BYTES, the bytes are decoded with the platform default
                // charset by new String(byte[]) and then parsed as text.
                return parse(new String((byte[]) value));
            }
            // Everything else, including a value already of the kind's type, is returned through
            // an unchecked cast. Because T is erased, nothing is checked at this point, so a value
            // of some other type reaches the caller unconverted.
            return (T) value;
        }

        public String format(T value) {
            if (value == null) {
                return null;
            }
            // Booleans use FixTag.toFlag instead of "true" or "false", so they format the same way
            // they go on the wire. Every other value uses toString, e.g. 2.5 gives "2.5".
            if (value instanceof Boolean) {
                return FixTag.toFlag((Boolean) value);
            }
            return value.toString();
        }
    }

    /**
     * One field: its tag number, its name and its kind. Reading a field of a map, a message or a
     * message proxy gives the value of the kind, or null when the field is absent.
     */
    public static class Field<T> implements FieldValueParser, FieldValueFormatter {
        /**
         * The tag number; every int accessor of the definition section returns this same value.
         */
        private final int m_tag;
        /**
         * Returned by name, getName and getKey, and shown by toString as NAME(tag).
         */
        private final String m_name;
        /**
         * Decides every conversion the field makes, both when reading values and when creating
         * tags.
         */
        private final Kind<T> m_kind;
        /**
         * Sets bit 0x1 in getFlags and makes getType report 16 instead of the kind's code.
         */
        private final boolean m_group;
        /**
         * Sets bit 0x2 in getFlags; getUsageFlag returns it directly.
         */
        private final boolean m_usage;

        public Field(int tag, String name, Kind<T> kind) {
            // A plain field, neither a group start nor an account detail; like every public
            // construction it is registered in BY_TAG.
            this(tag, name, kind, false, false);
        }

        /**
         * @param group true for a field that starts a repeating group
         * @param usage true for a field of the account details, false for the contract and
         *     market data fields
         */
        public Field(int tag, String name, Kind<T> kind, boolean group, boolean usage) {
            // Both public constructors register; only fieldFor uses the private constructor with
            // register false.
            this(tag, name, kind, group, usage, true);
        }

        private Field(int tag, String name, Kind<T> kind, boolean group, boolean usage, boolean register) {
            m_tag = tag;
            m_name = name;
            m_kind = kind;
            m_group = group;
            m_usage = usage;
            // Registration happens inside the constructor, so the map holds the object as soon as
            // it exists. For the anonymous subclasses below, that means the subclass instance,
            // with its override, is the one stored. Fields that fieldFor builds for unknown tags
            // never reach the map.
            if (register) {
                BY_TAG.put(tag, this);
            }
        }

        // definition

        @Override
        public int getTag() {
            return m_tag;
        }

        @Override
        public int tagNumber() {
            return m_tag;
        }

        /**
         * Like the other int accessors of this section, this gives the tag number and nothing
         * else.
         */
        public int getId() {
            return m_tag;
        }

        public int tag() {
            return m_tag;
        }

        public int code() {
            return m_tag;
        }

        public int key() {
            return m_tag;
        }

        /**
         * The field's name, which also serves as its text key.
         */
        public String getKey() {
            return m_name;
        }

        public int getFixTagId() {
            return m_tag;
        }

        public int fieldId() {
            return m_tag;
        }

        public int tagId() {
            return m_tag;
        }

        public int getDefinition() {
            return m_tag;
        }

        /**
         * Despite the name, returns the tag number; a field's value in a map or message comes from
         * the getValue overloads that take one.
         */
        public int getValue() {
            return m_tag;
        }

        @Override
        public String name() {
            return m_name;
        }

        public String getName() {
            return m_name;
        }

        /**
         * The kind code; 16 marks a field that starts a repeating group.
         */
        @Override
        public int getType() {
            return m_group ? 16 : m_kind.getCode();
        }

        /**
         * @return true for a field of the account details
         */
        @Override
        public boolean getUsageFlag() {
            return m_usage;
        }

        @Override
        public int getFlags() {
            // Combines both markers: GROUP_START_TAG gives 0x1, ADDRESS gives 0x2, and a field
            // with both would give 0x3.
            return (m_group ? 0x1 : 0) | (m_usage ? 0x2 : 0);
        }

        @Override
        public String toString() {
            // e.g. ACCOUNT prints as ACCOUNT(6001).
            return m_name + "(" + m_tag + ")";
        }

        // reading

        private T valueOf(Object raw) {
            // Every read passes its raw value through the kind, so a map's text and a message
            // field's typed value both end up as the same type T.
            return m_kind.convert(raw);
        }

        private static FixTag tagOf(Message2 message, int tag) {
            if (message == null) {
                return null;
            }
            // A linear scan of the message's field list that returns the first match. A tag that
            // appears twice therefore reads as its first occurrence, and null entries in the list
            // are skipped.
            for (FixTag field : message.getFieldList()) {
                if (field != null && field.getTagNumber() == tag) {
                    return field;
                }
            }
            return null;
        }

        private static Object rawOf(Message2 message, int tag) {
            FixTag field = tagOf(message, tag);
            // An absent field gives null, which convert then passes through unchanged.
            return field != null ? field.getValue() : null;
        }

        public T get(FieldMap map) {
            // Takes the map's text for the tag and converts it; a null map reads as absent.
            return map == null ? null : valueOf(map.getString(m_tag));
        }

        public T get(Message2 message) {
            // Unlike the other two overloads, this one handles a null message in tagOf rather than
            // here. BOND_LEVEL and CLOSE_STATE override only this overload.
            return valueOf(rawOf(message, m_tag));
        }

        public T get(MessageProxy message) {
            // The proxy's raw object goes through the kind like any other value, so it may be text
            // or an already typed value.
            return message == null ? null : valueOf(message.getField(m_tag));
        }

        /**
         * read, getValue, valueFrom, getFrom, readValue, readFrom, extract, decode, find, lookup
         * and parseStatus below all return get(...) unchanged, so an override of get changes them
         * too.
         */
        public T read(FieldMap map) {
            return get(map);
        }

        public T read(Message2 message) {
            return get(message);
        }

        public T read(MessageProxy message) {
            return get(message);
        }

        public T getValue(FieldMap map) {
            return get(map);
        }

        public T getValue(Message2 message) {
            return get(message);
        }

        public T getValue(MessageProxy message) {
            return get(message);
        }

        public T valueFrom(FieldMap map) {
            return get(map);
        }

        public T valueFrom(Message2 message) {
            return get(message);
        }

        public T getFrom(FieldMap map) {
            return get(map);
        }

        public T getFrom(Message2 message) {
            return get(message);
        }

        public T readValue(FieldMap map) {
            return get(map);
        }

        public T readFrom(Message2 message) {
            return get(message);
        }

        public T extract(FieldMap map) {
            return get(map);
        }

        public T extract(Message2 message) {
            return get(message);
        }

        public T decode(FieldMap map) {
            return get(map);
        }

        public T decode(Message2 message) {
            return get(message);
        }

        public T find(FieldMap map) {
            return get(map);
        }

        public T lookup(FieldMap map) {
            return get(map);
        }

        /**
         * Reads like every other alias: the field's kind, not this name, decides how the text
         * becomes a value.
         */
        public T parseStatus(FieldMap map) {
            return get(map);
        }

        /**
         * @return the index'th value of a repeating field, as text
         */
        public String getAt(FieldMap map, int index) {
            // The index goes to FieldMap.getStringAt as given, and the kind is not applied, so an
            // element of an INTEGER field comes back as its text.
            return map == null ? null : map.getStringAt(m_tag, index);
        }

        public String read(FieldMap map, int index) {
            return getAt(map, index);
        }

        public String stringFrom(FieldMap map) {
            // The map's text is returned untouched, without the kind, so it can differ from what
            // stringFrom(Message2) gives for the same field.
            return map == null ? null : map.getString(m_tag);
        }

        public String stringFrom(Message2 message) {
            FixTag field = tagOf(message, m_tag);
            // The value is converted, then formatted back, so the kind normalises the text: an
            // INTEGER field whose value reads as 7 gives "7", and a BOOLEAN field gives
            // FixTag.toFlag's form.
            T value = field != null ? valueOf(field.getValue()) : null;
            // a text that the kind can't take (a book trader cell's colour pair in SIZE) reads as it came
            if (value == null && field instanceof NumericTag) {
                return ((NumericTag) field).getText();
            }
            // An absent field formats as null, since every kind's format returns null for a null
            // value.
            return m_kind.format(value);
        }

        public String getString(FieldMap map) {
            return stringFrom(map);
        }

        @Override
        public String getString(Message2 message) {
            return stringFrom(message);
        }

        public String getText(FieldMap map) {
            return stringFrom(map);
        }

        public String getText(Message2 message) {
            return stringFrom(message);
        }

        public String getStringValue(Message2 message) {
            return stringFrom(message);
        }

        /**
         * Returns the stored text as it is; no JSON handling happens here.
         */
        public String extractJson(FieldMap map) {
            return stringFrom(map);
        }

        public Integer getInteger(FieldMap map) {
            // Converts the field's own value to Integer, whatever the field's kind: a STRING field
            // holding "15" gives 15, a DOUBLE holding 2.7 gives 2, and a BOOLEAN true gives 1.
            return Kind.INTEGER.convert(get(map));
        }

        public Integer getInteger(Message2 message) {
            return Kind.INTEGER.convert(get(message));
        }

        public Integer integerFrom(Message2 message) {
            return getInteger(message);
        }

        /**
         * @return the value as an int, 0 when the field is absent
         */
        public int getIntValue(Message2 message) {
            Integer value = getInteger(message);
            // Absent and unreadable values both give 0, the same as a real zero. BOND_LEVEL and
            // CLOSE_STATE give Integer.MAX_VALUE here instead, because getInteger calls their
            // overridden get.
            return value == null ? 0 : value;
        }

        public int intFrom(Message2 message) {
            return getIntValue(message);
        }

        public int getInt(Message2 message) {
            return getIntValue(message);
        }

        /**
         * @return the value as a long, 0 when the field is absent
         */
        public long getLong(FieldMap map) {
            // The map counterpart of longFrom, with the same rule: a missing or unreadable value
            // gives 0L.
            Long value = Kind.LONG.convert(get(map));
            return value == null ? 0L : value;
        }

        public long longFrom(Message2 message) {
            // e.g. a STRING field holding "42" gives 42L, and text that Long.valueOf rejects gives
            // 0L.
            Long value = Kind.LONG.convert(get(message));
            return value == null ? 0L : value;
        }

        public Double doubleFrom(Message2 message) {
            // Unlike the int and long readers, this returns null rather than 0.0 when the field is
            // absent.
            return Kind.DOUBLE.convert(get(message));
        }

        public Boolean getBoolean(Message2 message) {
            // Numbers follow BOOLEAN.fromNumber, so an INTEGER field holding 3 reads as true and
            // one holding 0 as false.
            return Kind.BOOLEAN.convert(get(message));
        }

        public Boolean booleanFrom(Message2 message) {
            return getBoolean(message);
        }

        public Number readNumber(FieldMap map) {
            // NUMBER keeps a number's own type, so an INTEGER field gives an Integer and a LONG
            // field gives a Long; text is parsed by NumericTag.
            return Kind.NUMBER.convert(get(map));
        }

        public Number readNumber(Message2 message) {
            return Kind.NUMBER.convert(get(message));
        }

        public boolean isPresent(FieldMap map) {
            // Presence is decided by the map alone; a null map means absent.
            return map != null && map.hasField(m_tag);
        }

        public boolean contains(FieldMap map) {
            return isPresent(map);
        }

        /**
         * @return true when the field holds a true flag
         */
        public boolean isSet(FieldMap map) {
            // What counts as true is decided by FieldMap.isTrue, not by this field's kind.
            return map != null && map.isTrue(m_tag);
        }

        public boolean isFlagged(FieldMap map) {
            return isSet(map);
        }

        /**
         * @return true when the field is present and holds a false flag
         */
        public boolean isExcluded(FieldMap map) {
            // Absence is not exclusion: an absent field gives false here, while a present field
            // whose value isTrue doesn't accept gives true.
            return isPresent(map) && !isSet(map);
        }

        // creating

        @Override
        public FixTag parse(String text) {
            // a number field keeps the text as it came, for stringFrom where the number can't hold it
            return m_kind == Kind.NUMBER ? new NumericTag(this, text) : m_kind.toTag(this, m_kind.parse(text));
        }

        /**
         * The same as parse. The Object overload below goes through create(Object) instead, so the
         * argument's static type picks the path: a String variable takes this one.
         */
        @Override
        public FixTag parseValue(String text) {
            return parse(text);
        }

        /**
         * An Object argument goes through convert and toTag, so for NUMBER fields the text is
         * rebuilt from the number rather than kept as given.
         */
        public FixTag parseValue(Object value) {
            return create(value);
        }

        public FixTag parseString(String text) {
            return parse(text);
        }

        public FixTag fromString(String text) {
            return parse(text);
        }

        @Override
        public FixTag create(String text) {
            // Chosen for any argument whose static type is String, and gives the same tag as
            // parse.
            return parse(text);
        }

        public FixTag create(Object value) {
            // Converts any value into the kind's type and wraps it. Through this overload, an
            // INTEGER field given "8" holds 8, given true holds 1, and given null holds null.
            return m_kind.toTag(this, m_kind.convert(value));
        }

        public FixTag withValue(Object value) {
            return create(value);
        }

        public FixTag createField(Object value) {
            return create(value);
        }

        public FixTag of(Object value) {
            return create(value);
        }

        /**
         * An Integer isn't a String, so this goes through create(Object) and the field's kind: on
         * a STRING field, 5 becomes "5".
         */
        public FixTag ofInteger(Integer value) {
            return create(value);
        }

        public FixTag write(Object value) {
            return create(value);
        }

        public FixTag encode(Object value) {
            return create(value);
        }

        /**
         * The value as its text, whatever its type.
         */
        public FixTag withString(Object value) {
            // The conditional's type is String, so the String overload of create runs, which is
            // parse; for NUMBER fields the toString text is kept as given.
            return create(value == null ? null : value.toString());
        }

        public FixTag withLong(long value) {
            // The long is boxed to Long and handled by create(Object); an INTEGER field narrows it
            // by intValue.
            return create(value);
        }

        public FixTag withInt(int value) {
            return create(value);
        }

        public FixTag createLong(Object value) {
            return create(value);
        }

        public FixTag createNumeric(Object value) {
            return create(value);
        }

        public FixTag createFlagField(boolean value) {
            // The flag is boxed to Boolean: a BOOLEAN field keeps it, an INTEGER field holds 1 or
            // 0, and a STRING field holds "1" or "0".
            return create(value);
        }

        public FixTag toField(boolean value) {
            return create(value);
        }

        public FixTag toFlag(boolean value) {
            return create(value);
        }

        /**
         * A text field that is sent encrypted.
         */
        public FixTag createText(String value) {
            // Skips the field's kind: the tag is a TextTag even when the field is declared with
            // another kind.
            return new TextTag(this, value);
        }

        public FixTag wrapJson(String json) {
            // json is a String, so this goes through parse; the text is wrapped as the kind parses
            // it, with no JSON processing.
            return create(json);
        }

        /**
         * Copies this field from the map, or gives an empty field when the map lacks it.
         */
        public FixTag fromFields(FieldMap map) {
            // Inside the generic class the argument's static type is T, so the Object overload of
            // create is chosen for every instantiation. The value therefore goes through convert a
            // second time before toTag.
            return create(get(map));
        }

        // appending

        public void append(StringBuffer sb, Object value) {
            // The value goes through create(Object), so the FixTag's own appendTo, not this
            // method, decides how tag and value are written.
            create(value).appendTo(sb);
        }

        public void appendTo(StringBuffer sb, Object value) {
            append(sb, value);
        }

        public void appendInteger(StringBuffer sb, int value) {
            // The int is boxed to Integer and handled like any other object value.
            append(sb, value);
        }

        /**
         * Appends "tag=value" and the separator; null or empty text appends nothing.
         */
        public void appendChecksum(StringBuffer sb, String value) {
            if (!AppLog.isEmpty(value)) {
                // Writes the raw text without the kind or a FixTag: tag 6001 with "U1" appends
                // 6001=U1 followed by FixTag.SEPARATOR.
                sb.append(m_tag).append('=').append(value).append(FixTag.SEPARATOR);
            }
        }
    }

    // lookups

    /**
     * @return the field of the tag, or null when no field has it
     */
    public static Field<?> forId(int tag) {
        // Only fields built through the public constructors can be found, and a field made by
        // fieldFor for an unknown tag never is.
        return BY_TAG.get(tag);
    }

    public static FieldValueParser findParser(int tag) {
        // The same lookup as forId, typed as the parser interface; an unknown tag gives null.
        return BY_TAG.get(tag);
    }

    /**
     * @return the field of the tag; an unknown tag gets a text field of its own, so the result
     *     is never null
     */
    public static FieldValueParser fieldFor(int tag) {
        Field<?> field = BY_TAG.get(tag);
        // An unknown tag gets a fresh, unregistered STRING field on each call. Two calls for 9000
        // therefore give two distinct objects, both named TAG_9000, and BY_TAG stays unchanged.
        return field != null ? field : new Field<String>(tag, "TAG_" + tag, Kind.STRING, false, false, false);
    }

    public static FieldValueParser parserFor(int tag) {
        // parserFor, parserForTag and fieldByTag all return fieldFor's result, so none of them
        // gives null.
        return fieldFor(tag);
    }

    public static FieldValueParser parserForTag(int tag) {
        return fieldFor(tag);
    }

    public static FieldValueParser fieldByTag(int tag) {
        return fieldFor(tag);
    }

    public static FieldValueFormatter formatterFor(int tag) {
        // Unlike fieldFor, this gives null for an unknown tag.
        return BY_TAG.get(tag);
    }

    /**
     * Parsers that replace a field's own parser inside repeating groups.
     */
    public static final Map<FieldValueParser, FieldValueParser> PARSER_OVERRIDES = new HashMap<FieldValueParser, FieldValueParser>();

    /**
     * Written with the full class name because the Field constant named FieldEncoder below
     * obscures the simple name. As an expression, FieldEncoder.DEFAULT would resolve to that
     * Field, which has no DEFAULT.
     */
    public static final messages.fields.FieldEncoder FIELD_ENCODER = messages.fields.FieldEncoder.DEFAULT;

    // fields

    public static final Field<String> ACCOUNT = new Field<String>(6001, "ACCOUNT", Kind.STRING);
    /**
     * A plain text field: getType gives 1 and getFlags gives 0, as for every constant built with
     * the three-argument constructor and Kind.STRING.
     */
    public static final Field<String> ACCOUNTS = new Field<String>(6002, "ACCOUNTS", Kind.STRING);
    public static final Field<String> ACCOUNT_ALIAS = new Field<String>(6003, "ACCOUNT_ALIAS", Kind.STRING);
    public static final Field<String> ACCOUNT_CODE = new Field<String>(6004, "ACCOUNT_CODE", Kind.STRING);
    public static final Field<String> ACCOUNT_CODES = new Field<String>(6005, "ACCOUNT_CODES", Kind.STRING);
    public static final Field<String> ACCOUNT_GROUP = new Field<String>(6006, "ACCOUNT_GROUP", Kind.STRING);
    public static final Field<String> ACCOUNT_GROUP_ENTRY = new Field<String>(6007, "ACCOUNT_GROUP_ENTRY", Kind.STRING);
    public static final Field<String> ACCOUNT_ID = new Field<String>(6008, "ACCOUNT_ID", Kind.STRING);
    public static final Field<String> ACCOUNT_LABELS = new Field<String>(6009, "ACCOUNT_LABELS", Kind.STRING);
    public static final Field<String> ACCOUNT_NAME = new Field<String>(6010, "ACCOUNT_NAME", Kind.STRING);
    public static final Field<String> ACCOUNT_NUMBER = new Field<String>(6011, "ACCOUNT_NUMBER", Kind.STRING);
    public static final Field<String> ACCOUNT_VALUE = new Field<String>(6012, "ACCOUNT_VALUE", Kind.STRING);
    public static final Field<String> ACTION = new Field<String>(6013, "ACTION", Kind.STRING);
    /**
     * Marked as an account detail: getUsageFlag is true and getFlags gives 0x2, while getType
     * still gives 1 for STRING.
     */
    public static final Field<String> ADDRESS = new Field<String>(6014, "ADDRESS", Kind.STRING, false, true);
    public static final Field<String> ADJUSTED = new Field<String>(6015, "ADJUSTED", Kind.STRING);
    /**
     * Reads through FieldMap.toBoolean and writes through BooleanTag; getType gives 5.
     */
    public static final Field<Boolean> ADJUSTED_FLAG = new Field<Boolean>(6016, "ADJUSTED_FLAG", Kind.BOOLEAN);
    public static final Field<Boolean> ADVANCED_PROMPT = new Field<Boolean>(6017, "ADVANCED_PROMPT", Kind.BOOLEAN);
    /**
     * An INTEGER field: text such as "x" reads as null, and getIntValue then gives 0.
     */
    public static final Field<Integer> ADVANCED_PROMPT_MODE = new Field<Integer>(6018, "ADVANCED_PROMPT_MODE", Kind.INTEGER);
    public static final Field<String> AGGREGATE_INFO = new Field<String>(6019, "AGGREGATE_INFO", Kind.STRING);
    /**
     * A LONG field with kind code 3; a message value 5 read through get comes back as 5L.
     */
    public static final Field<Long> ALERT_ID = new Field<Long>(6020, "ALERT_ID", Kind.LONG);
    public static final Field<String> ALGO_ATTRIBUTES = new Field<String>(6021, "ALGO_ATTRIBUTES", Kind.STRING);
    public static final Field<String> ALGO_ID = new Field<String>(6022, "ALGO_ID", Kind.STRING);
    public static final Field<String> ALGO_STRATEGY = new Field<String>(6023, "ALGO_STRATEGY", Kind.STRING);
    public static final Field<String> ALIAS = new Field<String>(6024, "ALIAS", Kind.STRING);
    public static final Field<String> ALIAS_TAG = new Field<String>(6025, "ALIAS_TAG", Kind.STRING);
    public static final Field<String> ALLOCATION = new Field<String>(6026, "ALLOCATION", Kind.STRING);
    public static final Field<String> ALLOCATIONS = new Field<String>(6027, "ALLOCATIONS", Kind.STRING);
    public static final Field<String> ALLOCATION_GROUP_CODES = new Field<String>(6028, "ALLOCATION_GROUP_CODES", Kind.STRING);
    public static final Field<String> ALLOCATION_GROUP_TAG = new Field<String>(6029, "ALLOCATION_GROUP_TAG", Kind.STRING);
    public static final Field<String> ALLOCATION_IDS = new Field<String>(6030, "ALLOCATION_IDS", Kind.STRING);
    /**
     * A CHARACTER field with kind code 6; a one-letter text reaches FieldMap.toCharacter, and a
     * number is turned into its text first.
     */
    public static final Field<Character> ALLOCATION_METHOD = new Field<Character>(6031, "ALLOCATION_METHOD", Kind.CHARACTER);
    public static final Field<String> ALLOCATION_METHODS = new Field<String>(6032, "ALLOCATION_METHODS", Kind.STRING);
    public static final Field<String> ALLOCATION_NAME = new Field<String>(6033, "ALLOCATION_NAME", Kind.STRING);
    /**
     * A DOUBLE field: "-1.5" reads as -1.5, and doubleFrom gives null when the field is absent.
     */
    public static final Field<Double> ALLOCATION_PCT_CHANGE = new Field<Double>(6034, "ALLOCATION_PCT_CHANGE", Kind.DOUBLE);
    public static final Field<String> ALLOCATION_PERCENTAGE = new Field<String>(6036, "ALLOCATION_PERCENTAGE", Kind.STRING);
    public static final Field<Character> ALLOCATION_TYPE = new Field<Character>(6037, "ALLOCATION_TYPE", Kind.CHARACTER);
    public static final Field<String> ALLOCATION_TYPE_TAG = new Field<String>(6038, "ALLOCATION_TYPE_TAG", Kind.STRING);
    public static final Field<String> ALLOCATION_VALUES = new Field<String>(6039, "ALLOCATION_VALUES", Kind.STRING);
    /**
     * Boolean: convert keeps a Boolean as it is, while 1 or 0 read as true or false through
     * fromNumber.
     */
    public static final Field<Boolean> ALL_OR_NONE = new Field<Boolean>(6041, "ALL_OR_NONE", Kind.BOOLEAN);
    public static final Field<String> AMOUNT = new Field<String>(6042, "AMOUNT", Kind.STRING);
    public static final Field<String> ASK2 = new Field<String>(6043, "ASK2", Kind.STRING);
    public static final Field<String> ASK_PRICE = new Field<String>(6044, "ASK_PRICE", Kind.STRING);
    public static final Field<String> ATTRIBUTES = new Field<String>(6045, "ATTRIBUTES", Kind.STRING);
    public static final Field<String> AUTH_REQUEST = new Field<String>(6046, "AUTH_REQUEST", Kind.STRING);
    public static final Field<String> AUX_PRICE = new Field<String>(6047, "AUX_PRICE", Kind.STRING);
    public static final Field<String> AVAIL_CHART_PERIODS = new Field<String>(6048, "AVAIL_CHART_PERIODS", Kind.STRING);
    public static final Field<String> AVG_PRICE = new Field<String>(6049, "AVG_PRICE", Kind.STRING);
    public static final Field<String> AVG_VOLUME = new Field<String>(6050, "AVG_VOLUME", Kind.STRING);
    public static final Field<String> BALANCE = new Field<String>(6051, "BALANCE", Kind.STRING);
    public static final Field<Integer> BAR_COUNT = new Field<Integer>(6052, "BAR_COUNT", Kind.INTEGER);
    public static final Field<String> BAR_TYPE = new Field<String>(6053, "BAR_TYPE", Kind.STRING);
    public static final Field<String> BASE_FLAG = new Field<String>(6054, "BASE_FLAG", Kind.STRING);
    public static final Field<String> BG_COLOR = new Field<String>(6055, "BG_COLOR", Kind.STRING);
    public static final Field<String> BID2 = new Field<String>(6056, "BID2", Kind.STRING);
    public static final Field<String> BID_PRICE = new Field<String>(6057, "BID_PRICE", Kind.STRING);
    public static final Field<String> BIT_FLAGS = new Field<String>(6058, "BIT_FLAGS", Kind.STRING);
    public static final Field<String> BOARD_LOT = new Field<String>(6059, "BOARD_LOT", Kind.STRING);
    public static final Field<String> BODY = new Field<String>(6060, "BODY", Kind.STRING);
    public static final Field<String> BOND_AMOUNT = new Field<String>(6061, "BOND_AMOUNT", Kind.STRING);
    public static final Field<String> BOND_COUNT = new Field<String>(6062, "BOND_COUNT", Kind.STRING);
    public static final Field<String> BOND_DATA = new Field<String>(6063, "BOND_DATA", Kind.STRING);
    public static final Field<String> BOND_ID = new Field<String>(6064, "BOND_ID", Kind.STRING);
    public static final Field<String> BOND_LABEL = new Field<String>(6065, "BOND_LABEL", Kind.STRING);
    /** Read from a record's message as an int: Integer.MAX_VALUE when absent, as its caller tests. */
    public static final Field<Integer> BOND_LEVEL = new Field<Integer>(6066, "BOND_LEVEL", Kind.INTEGER) {
        // Only the Message2 overload is replaced, so get(FieldMap), get(MessageProxy) and
        // stringFrom(Message2) still give null when the field is absent. read, getValue,
        // getInteger and getIntValue on a message all reach this override, and a missing or
        // unreadable value gives Integer.MAX_VALUE.
        @Override public Integer get(Message2 message) { Integer v = super.get(message); return v != null ? v : Integer.MAX_VALUE; }
    };
    public static final Field<String> BOND_NAME = new Field<String>(6067, "BOND_NAME", Kind.STRING);
    public static final Field<String> BOND_NOTE = new Field<String>(6068, "BOND_NOTE", Kind.STRING);
    public static final Field<String> BOND_OWNER = new Field<String>(6069, "BOND_OWNER", Kind.STRING);
    public static final Field<String> BOND_STATUS = new Field<String>(6070, "BOND_STATUS", Kind.STRING);
    /**
     * A LONG field; getLong and longFrom give 0L when it is absent.
     */
    public static final Field<Long> BULK_ATTRIBUTES = new Field<Long>(6071, "BULK_ATTRIBUTES", Kind.LONG);
    public static final Field<String> CACHED_SUFFIX = new Field<String>(6072, "CACHED_SUFFIX", Kind.STRING);
    public static final Field<String> CALL_VOLUME = new Field<String>(6073, "CALL_VOLUME", Kind.STRING);
    public static final Field<String> CANNOT_CANCEL = new Field<String>(6074, "CANNOT_CANCEL", Kind.STRING);
    public static final Field<String> CAPABILITIES = new Field<String>(6075, "CAPABILITIES", Kind.STRING);
    public static final Field<String> CAPTION = new Field<String>(6076, "CAPTION", Kind.STRING);
    /**
     * Kind code 7. parse keeps the wire text in a NumericTag, so stringFrom can return that text
     * even when no number can be read from it.
     */
    public static final Field<Number> CASH_QUANTITY = new Field<Number>(6077, "CASH_QUANTITY", Kind.NUMBER);
    public static final Field<String> CASH_QUANTITY_VALUE = new Field<String>(6078, "CASH_QUANTITY_VALUE", Kind.STRING);
    public static final Field<String> CATEGORY = new Field<String>(6079, "CATEGORY", Kind.STRING);
    public static final Field<String> CHART_DATA = new Field<String>(6080, "CHART_DATA", Kind.STRING);
    public static final Field<String> CLIENT_ID = new Field<String>(6081, "CLIENT_ID", Kind.STRING);
    public static final Field<String> CLOSE_PRICE = new Field<String>(6082, "CLOSE_PRICE", Kind.STRING);
    /** Read from a record's message as an int: Integer.MAX_VALUE when absent, as its caller tests. */
    public static final Field<Integer> CLOSE_STATE = new Field<Integer>(6083, "CLOSE_STATE", Kind.INTEGER) {
        // The same override as BOND_LEVEL: on the Message2 path only, a missing or unreadable
        // value reads as Integer.MAX_VALUE.
        @Override public Integer get(Message2 message) { Integer v = super.get(message); return v != null ? v : Integer.MAX_VALUE; }
    };
    public static final Field<String> CODES = new Field<String>(6084, "CODES", Kind.STRING);
    public static final Field<String> COLORS = new Field<String>(6085, "COLORS", Kind.STRING);
    public static final Field<String> COMBINED_FLAGS = new Field<String>(6086, "COMBINED_FLAGS", Kind.STRING);
    public static final Field<String> COMMENT = new Field<String>(6087, "COMMENT", Kind.STRING);
    /**
     * A DOUBLE field; an INTEGER value 3 given to create(Object) is widened to 3.0 by fromNumber.
     */
    public static final Field<Double> COMMISSION = new Field<Double>(6088, "COMMISSION", Kind.DOUBLE);
    public static final Field<String> COMPANY = new Field<String>(6089, "COMPANY", Kind.STRING);
    public static final Field<String> COMPANY_NAME = new Field<String>(6090, "COMPANY_NAME", Kind.STRING);
    public static final Field<String> COMPLETED = new Field<String>(6091, "COMPLETED", Kind.STRING);
    public static final Field<String> COMPONENT = new Field<String>(6092, "COMPONENT", Kind.STRING);
    public static final Field<String> COMPUTED_KEY = new Field<String>(6093, "COMPUTED_KEY", Kind.STRING);
    public static final Field<String> COMP_ACCOUNTS = new Field<String>(6094, "COMP_ACCOUNTS", Kind.STRING);
    public static final Field<String> CONDITION_ID = new Field<String>(6095, "CONDITION_ID", Kind.STRING);
    /**
     * An INTEGER field, so " 8314 " reads as 8314 after trimming, and a value beyond int range
     * reads as null.
     */
    public static final Field<Integer> CONID = new Field<Integer>(6096, "CONID", Kind.INTEGER);
    public static final Field<String> CONIDEX = new Field<String>(6097, "CONIDEX", Kind.STRING);
    public static final Field<String> CONID_EX = new Field<String>(6098, "CONID_EX", Kind.STRING);
    public static final Field<String> CONTRACT_DESCRIPTION_1 = new Field<String>(6099, "CONTRACT_DESCRIPTION_1", Kind.STRING);
    public static final Field<String> CONTRACT_DESCRIPTION_2 = new Field<String>(6100, "CONTRACT_DESCRIPTION_2", Kind.STRING);
    public static final Field<String> CONTRACT_LEVEL = new Field<String>(6101, "CONTRACT_LEVEL", Kind.STRING);
    public static final Field<String> CONTRACT_SORT_KEY = new Field<String>(6102, "CONTRACT_SORT_KEY", Kind.STRING);
    public static final Field<String> CONTRACT_SPEC = new Field<String>(6103, "CONTRACT_SPEC", Kind.STRING);
    public static final Field<String> CONVERSION_ORDER = new Field<String>(6104, "CONVERSION_ORDER", Kind.STRING);
    /**
     * An INTEGER field; getInteger and getIntValue read it without a further conversion step
     * changing the number.
     */
    public static final Field<Integer> COUNT = new Field<Integer>(6105, "COUNT", Kind.INTEGER);
    public static final Field<String> COUNTRY = new Field<String>(6106, "COUNTRY", Kind.STRING);
    public static final Field<String> COUPON_RATE = new Field<String>(6107, "COUPON_RATE", Kind.STRING);
    public static final Field<String> CSV_LIST = new Field<String>(6108, "CSV_LIST", Kind.STRING);
    public static final Field<String> CUM_FILL = new Field<String>(6109, "CUM_FILL", Kind.STRING);
    public static final Field<String> CURRENCIES = new Field<String>(6110, "CURRENCIES", Kind.STRING);
    public static final Field<String> CURRENCY = new Field<String>(6111, "CURRENCY", Kind.STRING);
    public static final Field<String> CURRENT_YIELD = new Field<String>(6112, "CURRENT_YIELD", Kind.STRING);
    public static final Field<String> CUSIP = new Field<String>(6113, "CUSIP", Kind.STRING);
    public static final Field<String> DAILY_PNL = new Field<String>(6114, "DAILY_PNL", Kind.STRING);
    public static final Field<String> DATA = new Field<String>(6115, "DATA", Kind.STRING);
    public static final Field<String> DATA_TYPE = new Field<String>(6116, "DATA_TYPE", Kind.STRING);
    public static final Field<String> DATE_FORMATS = new Field<String>(6117, "DATE_FORMATS", Kind.STRING);
    public static final Field<String> DECISION_MAKER = new Field<String>(6118, "DECISION_MAKER", Kind.STRING);
    public static final Field<String> DECISION_PAYLOAD = new Field<String>(6119, "DECISION_PAYLOAD", Kind.STRING);
    public static final Field<String> DELAYED_PRICE = new Field<String>(6120, "DELAYED_PRICE", Kind.STRING);
    public static final Field<String> DELTA = new Field<String>(6121, "DELTA", Kind.STRING);
    public static final Field<String> DERIVED_COLUMN = new Field<String>(6122, "DERIVED_COLUMN", Kind.STRING);
    public static final Field<String> DESCRIPTION = new Field<String>(6123, "DESCRIPTION", Kind.STRING);
    public static final Field<String> DESCRIPTION1 = new Field<String>(6124, "DESCRIPTION1", Kind.STRING);
    public static final Field<String> DESCRIPTION2 = new Field<String>(6125, "DESCRIPTION2", Kind.STRING);
    public static final Field<String> DESCRIPTION4 = new Field<String>(6126, "DESCRIPTION4", Kind.STRING);
    public static final Field<String> DETAIL = new Field<String>(6127, "DETAIL", Kind.STRING);
    public static final Field<String> DETAILS = new Field<String>(6128, "DETAILS", Kind.STRING);
    public static final Field<String> DIGEST = new Field<String>(6129, "DIGEST", Kind.STRING);
    public static final Field<String> DISCRETIONARY_AMOUNT = new Field<String>(6130, "DISCRETIONARY_AMOUNT", Kind.STRING);
    public static final Field<Integer> DISPLAY = new Field<Integer>(6131, "DISPLAY", Kind.INTEGER);
    public static final Field<String> DISPLAY_CODE = new Field<String>(6132, "DISPLAY_CODE", Kind.STRING);
    /**
     * An account-detail text field: getFlags gives 0x2.
     */
    public static final Field<String> DISPLAY_NAME = new Field<String>(6133, "DISPLAY_NAME", Kind.STRING, false, true);
    public static final Field<String> DISPLAY_SIZE = new Field<String>(6134, "DISPLAY_SIZE", Kind.STRING);
    public static final Field<String> DIVIDEND = new Field<String>(6135, "DIVIDEND", Kind.STRING);
    public static final Field<String> DIVIDEND_DATE = new Field<String>(6136, "DIVIDEND_DATE", Kind.STRING);
    public static final Field<String> DO_NOT_TRANSMIT = new Field<String>(6137, "DO_NOT_TRANSMIT", Kind.STRING);
    public static final Field<String> EARNINGS = new Field<String>(6138, "EARNINGS", Kind.STRING);
    public static final Field<String> EDITABLE_FIELDS = new Field<String>(6139, "EDITABLE_FIELDS", Kind.STRING);
    public static final Field<String> EFFECTIVE_DATE = new Field<String>(6140, "EFFECTIVE_DATE", Kind.STRING);
    /**
     * An account-detail text field, flagged like NAME and PHONE.
     */
    public static final Field<String> EMAIL = new Field<String>(6141, "EMAIL", Kind.STRING, false, true);
    /**
     * Boolean and an account detail at once: getType gives 5 and getFlags gives 0x2.
     */
    public static final Field<Boolean> ENABLED = new Field<Boolean>(6142, "ENABLED", Kind.BOOLEAN, false, true);
    public static final Field<String> ENABLED_OPTION = new Field<String>(6143, "ENABLED_OPTION", Kind.STRING);
    public static final Field<String> END_TIME = new Field<String>(6144, "END_TIME", Kind.STRING);
    public static final Field<String> ENTRIES = new Field<String>(6145, "ENTRIES", Kind.STRING);
    public static final Field<String> EQUITY = new Field<String>(6146, "EQUITY", Kind.STRING);
    public static final Field<String> ERROR = new Field<String>(6147, "ERROR", Kind.STRING);
    public static final Field<String> ERROR_FLAG = new Field<String>(6148, "ERROR_FLAG", Kind.STRING);
    public static final Field<String> ERROR_MESSAGE = new Field<String>(6149, "ERROR_MESSAGE", Kind.STRING);
    public static final Field<String> ERROR_TEXT = new Field<String>(6150, "ERROR_TEXT", Kind.STRING);
    public static final Field<String> ESTIMATED_PRICE = new Field<String>(6151, "ESTIMATED_PRICE", Kind.STRING);
    public static final Field<String> EXCHANGE = new Field<String>(6152, "EXCHANGE", Kind.STRING);
    public static final Field<String> EXCHANGES = new Field<String>(6153, "EXCHANGES", Kind.STRING);
    public static final Field<String> EXCHANGE_CODE = new Field<String>(6154, "EXCHANGE_CODE", Kind.STRING);
    public static final Field<String> EXCH_EXEC_ID = new Field<String>(6155, "EXCH_EXEC_ID", Kind.STRING);
    public static final Field<String> EXCH_ORDER_ID = new Field<String>(6156, "EXCH_ORDER_ID", Kind.STRING);
    public static final Field<String> EXCLUSION = new Field<String>(6157, "EXCLUSION", Kind.STRING);
    public static final Field<String> EXCLUSION_FIELD = new Field<String>(6158, "EXCLUSION_FIELD", Kind.STRING);
    public static final Field<String> EXECUTION_ID = new Field<String>(6159, "EXECUTION_ID", Kind.STRING);
    public static final Field<String> EXPIRATION_TIME = new Field<String>(6160, "EXPIRATION_TIME", Kind.STRING);
    public static final Field<String> EXPIRED = new Field<String>(6161, "EXPIRED", Kind.STRING);
    public static final Field<String> EXPIRY = new Field<String>(6162, "EXPIRY", Kind.STRING);
    public static final Field<String> EXPIRY_LIST = new Field<String>(6163, "EXPIRY_LIST", Kind.STRING);
    public static final Field<String> EXTRA = new Field<String>(6164, "EXTRA", Kind.STRING);
    /**
     * A LONG field; a text value Long.valueOf rejects reads as null, and longFrom then gives 0L.
     */
    public static final Field<Long> EXTRA_ATTRIBUTES = new Field<Long>(6165, "EXTRA_ATTRIBUTES", Kind.LONG);
    /**
     * An account-detail text field: getUsageFlag gives true.
     */
    public static final Field<String> EXTRA_HINT = new Field<String>(6166, "EXTRA_HINT", Kind.STRING, false, true);
    public static final Field<String> EXTRA_IDS = new Field<String>(6167, "EXTRA_IDS", Kind.STRING);
    public static final Field<String> EXTRA_INFO = new Field<String>(6168, "EXTRA_INFO", Kind.STRING);
    public static final Field<String> EXTRA_KEY = new Field<String>(6169, "EXTRA_KEY", Kind.STRING, false, true);
    public static final Field<String> EXTRA_LABEL = new Field<String>(6170, "EXTRA_LABEL", Kind.STRING, false, true);
    public static final Field<String> EXTRA_PARAM = new Field<String>(6171, "EXTRA_PARAM", Kind.STRING);
    public static final Field<String> EncodedText = new Field<String>(6172, "EncodedText", Kind.STRING);
    public static final Field<String> FACTOR = new Field<String>(6173, "FACTOR", Kind.STRING);
    public static final Field<String> FA_DATA = new Field<String>(6174, "FA_DATA", Kind.STRING);
    public static final Field<String> FA_GROUP = new Field<String>(6175, "FA_GROUP", Kind.STRING);
    public static final Field<String> FA_METHOD = new Field<String>(6176, "FA_METHOD", Kind.STRING);
    public static final Field<String> FA_PERCENTAGE = new Field<String>(6177, "FA_PERCENTAGE", Kind.STRING);
    public static final Field<String> FA_PROFILE = new Field<String>(6178, "FA_PROFILE", Kind.STRING);
    public static final Field<String> FEED = new Field<String>(6179, "FEED", Kind.STRING);
    public static final Field<String> FG_COLOR = new Field<String>(6180, "FG_COLOR", Kind.STRING);
    public static final Field<String> FIELD = new Field<String>(6181, "FIELD", Kind.STRING);
    public static final Field<String> FIELD_NAME = new Field<String>(6182, "FIELD_NAME", Kind.STRING);
    public static final Field<String> FIELD_VALUE = new Field<String>(6183, "FIELD_VALUE", Kind.STRING);
    public static final Field<String> FILTER = new Field<String>(6184, "FILTER", Kind.STRING);
    public static final Field<String> FILTERS = new Field<String>(6185, "FILTERS", Kind.STRING);
    public static final Field<String> FILTERS_FIELD = new Field<String>(6186, "FILTERS_FIELD", Kind.STRING);
    public static final Field<String> FILTER_FIELD = new Field<String>(6187, "FILTER_FIELD", Kind.STRING);
    public static final Field<String> FILTER_TEXT = new Field<String>(6188, "FILTER_TEXT", Kind.STRING);
    public static final Field<String> FILTER_TYPE = new Field<String>(6189, "FILTER_TYPE", Kind.STRING);
    public static final Field<String> FLAG = new Field<String>(6190, "FLAG", Kind.STRING);
    /**
     * A LONG field; isSet and isExcluded use FieldMap.isTrue, not this kind, so they don't test
     * its bits.
     */
    public static final Field<Long> FLAGS = new Field<Long>(6191, "FLAGS", Kind.LONG);
    public static final Field<Long> FLAG_BITS = new Field<Long>(6192, "FLAG_BITS", Kind.LONG);
    public static final Field<Boolean> FLAG_PRIMARY = new Field<Boolean>(6193, "FLAG_PRIMARY", Kind.BOOLEAN);
    public static final Field<Boolean> FLAG_SECONDARY = new Field<Boolean>(6194, "FLAG_SECONDARY", Kind.BOOLEAN);
    public static final Field<Boolean> FLAG_TAG = new Field<Boolean>(6195, "FLAG_TAG", Kind.BOOLEAN);
    public static final Field<String> FONT = new Field<String>(6196, "FONT", Kind.STRING);
    public static final Field<String> FOOTER = new Field<String>(6197, "FOOTER", Kind.STRING);
    public static final Field<String> FOOTNOTE = new Field<String>(6198, "FOOTNOTE", Kind.STRING);
    public static final Field<String> FORMAT = new Field<String>(6199, "FORMAT", Kind.STRING);
    public static final Field<String> FORMATTED_SIZE = new Field<String>(6200, "FORMATTED_SIZE", Kind.STRING);
    public static final Field<Integer> FROM_INDEX = new Field<Integer>(6201, "FROM_INDEX", Kind.INTEGER);
    public static final Field<String> FULL_ACTION_NAME = new Field<String>(6202, "FULL_ACTION_NAME", Kind.STRING);
    public static final Field<String> FUTURES_PRICE = new Field<String>(6203, "FUTURES_PRICE", Kind.STRING);
    public static final Field<Boolean> FX_ACTIVE = new Field<Boolean>(6204, "FX_ACTIVE", Kind.BOOLEAN);
    public static final Field<Integer> FX_PRIORITY = new Field<Integer>(6205, "FX_PRIORITY", Kind.INTEGER);
    /**
     * This constant's name matches the FieldEncoder class of this package, which is why
     * FIELD_ENCODER is written with the full class name. REQUEST_ID below is this same object, so
     * forId(6206) returns it and name() gives "FieldEncoder".
     */
    public static final Field<String> FieldEncoder = new Field<String>(6206, "FieldEncoder", Kind.STRING);
    public static final Field<String> GAMMA = new Field<String>(6207, "GAMMA", Kind.STRING);
    public static final Field<String> GOOD_AFTER_TIME = new Field<String>(6208, "GOOD_AFTER_TIME", Kind.STRING);
    public static final Field<String> GOOD_TILL_DATE = new Field<String>(6209, "GOOD_TILL_DATE", Kind.STRING);
    public static final Field<String> GROUP = new Field<String>(6210, "GROUP", Kind.STRING);
    public static final Field<String> GROUP_CODE = new Field<String>(6211, "GROUP_CODE", Kind.STRING);
    public static final Field<String> GROUP_DESCRIPTION = new Field<String>(6212, "GROUP_DESCRIPTION", Kind.STRING);
    public static final Field<String> GROUP_KEY = new Field<String>(6213, "GROUP_KEY", Kind.STRING);
    public static final Field<Integer> GROUP_LEVEL = new Field<Integer>(6214, "GROUP_LEVEL", Kind.INTEGER);
    public static final Field<String> GROUP_NAME = new Field<String>(6215, "GROUP_NAME", Kind.STRING);
    /**
     * The only field here built with group true: getType gives 16 rather than 1, and getFlags
     * gives 0x1.
     */
    public static final Field<String> GROUP_START_TAG = new Field<String>(6216, "GROUP_START_TAG", Kind.STRING, true, false);
    public static final Field<String> HALT = new Field<String>(6217, "HALT", Kind.STRING);
    public static final Field<String> HALTED_CONTRACT = new Field<String>(6218, "HALTED_CONTRACT", Kind.STRING);
    public static final Field<String> HASH = new Field<String>(6219, "HASH", Kind.STRING);
    public static final Field<Boolean> HAS_ADDITIONAL_OPTION_FIELD = new Field<Boolean>(6220, "HAS_ADDITIONAL_OPTION_FIELD", Kind.BOOLEAN);
    public static final Field<String> HAS_MANUAL_TIME_UI = new Field<String>(6221, "HAS_MANUAL_TIME_UI", Kind.STRING);
    public static final Field<String> HEADER = new Field<String>(6222, "HEADER", Kind.STRING);
    public static final Field<String> HEADLINE = new Field<String>(6223, "HEADLINE", Kind.STRING);
    public static final Field<String> HIDDEN = new Field<String>(6224, "HIDDEN", Kind.STRING);
    /**
     * A NUMBER field: getInteger on it narrows the number by intValue, while readNumber keeps its
     * type.
     */
    public static final Field<Number> HIDDEN_SIZE = new Field<Number>(6225, "HIDDEN_SIZE", Kind.NUMBER);
    public static final Field<String> HIGH_PRICE = new Field<String>(6226, "HIGH_PRICE", Kind.STRING);
    public static final Field<String> HOVER_FONT = new Field<String>(6227, "HOVER_FONT", Kind.STRING);
    public static final Field<String> ICON = new Field<String>(6228, "ICON", Kind.STRING);
    public static final Field<String> ID = new Field<String>(6229, "ID", Kind.STRING);
    public static final Field<String> IMPACT = new Field<String>(6230, "IMPACT", Kind.STRING);
    public static final Field<String> IMPLIED_VOL = new Field<String>(6231, "IMPLIED_VOL", Kind.STRING);
    public static final Field<Double> IMPLIED_VOLATILITY = new Field<Double>(6232, "IMPLIED_VOLATILITY", Kind.DOUBLE);
    public static final Field<Integer> INCREMENT = new Field<Integer>(6233, "INCREMENT", Kind.INTEGER);
    public static final Field<String> INDEX_NAME = new Field<String>(6234, "INDEX_NAME", Kind.STRING);
    public static final Field<String> INDEX_VALUE = new Field<String>(6235, "INDEX_VALUE", Kind.STRING);
    public static final Field<String> INFO_FIELD = new Field<String>(6236, "INFO_FIELD", Kind.STRING);
    public static final Field<String> INSTANCE_ID = new Field<String>(6237, "INSTANCE_ID", Kind.STRING);
    public static final Field<String> INSTRUMENT_FIELD = new Field<String>(6238, "INSTRUMENT_FIELD", Kind.STRING);
    public static final Field<String> INT_ORDER_ID = new Field<String>(6239, "INT_ORDER_ID", Kind.STRING);
    public static final Field<String> INT_TAG_B = new Field<String>(6240, "INT_TAG_B", Kind.STRING);
    public static final Field<String> INT_TAG_H = new Field<String>(6241, "INT_TAG_H", Kind.STRING);
    public static final Field<String> INT_TAG_M = new Field<String>(6242, "INT_TAG_M", Kind.STRING);
    public static final Field<String> INT_TAG_N = new Field<String>(6243, "INT_TAG_N", Kind.STRING);
    public static final Field<String> INVEST_TRADE_NAME = new Field<String>(6244, "INVEST_TRADE_NAME", Kind.STRING);
    public static final Field<String> ISIN = new Field<String>(6245, "ISIN", Kind.STRING);
    public static final Field<String> ISSUER = new Field<String>(6246, "ISSUER", Kind.STRING);
    public static final Field<String> ISSUER_LIST = new Field<String>(6247, "ISSUER_LIST", Kind.STRING);
    /**
     * A BOOLEAN field; getBoolean returns null, not false, when it is absent.
     */
    public static final Field<Boolean> IS_ERROR = new Field<Boolean>(6248, "IS_ERROR", Kind.BOOLEAN);
    public static final Field<String> ITEMS_JSON = new Field<String>(6249, "ITEMS_JSON", Kind.STRING);
    public static final Field<String> ITEM_GROUP = new Field<String>(6250, "ITEM_GROUP", Kind.STRING);
    public static final Field<String> ITEM_KEY = new Field<String>(6251, "ITEM_KEY", Kind.STRING);
    public static final Field<String> ITEM_LIST = new Field<String>(6252, "ITEM_LIST", Kind.STRING);
    public static final Field<String> ITEM_STATE = new Field<String>(6253, "ITEM_STATE", Kind.STRING);
    public static final Field<String> ITEM_TAG = new Field<String>(6254, "ITEM_TAG", Kind.STRING);
    public static final Field<Integer> ITEM_VISIBLE = new Field<Integer>(6255, "ITEM_VISIBLE", Kind.INTEGER);
    public static final Field<String> ItemId = new Field<String>(6256, "ItemId", Kind.STRING);
    public static final Field<String> JSON_DATA = new Field<String>(6257, "JSON_DATA", Kind.STRING);
    public static final Field<String> JSON_PAYLOAD = new Field<String>(6258, "JSON_PAYLOAD", Kind.STRING);
    public static final Field<String> JUMP_VALUE = new Field<String>(6259, "JUMP_VALUE", Kind.STRING);
    public static final Field<String> KEEP_UP_TO_DATE = new Field<String>(6260, "KEEP_UP_TO_DATE", Kind.STRING);
    public static final Field<String> KEY_TAG = new Field<String>(6261, "KEY_TAG", Kind.STRING);
    public static final Field<String> LABEL = new Field<String>(6262, "LABEL", Kind.STRING);
    public static final Field<String> LABEL2_TAG = new Field<String>(6263, "LABEL2_TAG", Kind.STRING);
    public static final Field<Integer> LANGUAGE = new Field<Integer>(6264, "LANGUAGE", Kind.INTEGER);
    public static final Field<String> LAST_PRICE = new Field<String>(6265, "LAST_PRICE", Kind.STRING);
    public static final Field<String> LAST_PRICE_ALT = new Field<String>(6266, "LAST_PRICE_ALT", Kind.STRING);
    public static final Field<String> LAST_SIZE = new Field<String>(6267, "LAST_SIZE", Kind.STRING);
    public static final Field<String> LAST_TIME = new Field<String>(6268, "LAST_TIME", Kind.STRING);
    public static final Field<String> LAST_TRADE_TIME = new Field<String>(6269, "LAST_TRADE_TIME", Kind.STRING);
    public static final Field<Long> LAST_UPDATE = new Field<Long>(6270, "LAST_UPDATE", Kind.LONG);
    public static final Field<String> LAYOUT_ID = new Field<String>(6271, "LAYOUT_ID", Kind.STRING);
    public static final Field<String> LEG_DETAIL = new Field<String>(6272, "LEG_DETAIL", Kind.STRING);
    public static final Field<String> LEG_ID = new Field<String>(6273, "LEG_ID", Kind.STRING);
    public static final Field<String> LEG_NAME = new Field<String>(6274, "LEG_NAME", Kind.STRING);
    public static final Field<String> LEG_SEC_TYPE = new Field<String>(6275, "LEG_SEC_TYPE", Kind.STRING);
    public static final Field<Integer> LEVEL = new Field<Integer>(6276, "LEVEL", Kind.INTEGER);
    public static final Field<String> LIMIT = new Field<String>(6277, "LIMIT", Kind.STRING);
    public static final Field<Double> LIMIT_PRICE = new Field<Double>(6278, "LIMIT_PRICE", Kind.DOUBLE);
    public static final Field<Double> LIMIT_PRICE_OFFSET = new Field<Double>(6279, "LIMIT_PRICE_OFFSET", Kind.DOUBLE);
    public static final Field<String> LISTEN_SCOPE = new Field<String>(6280, "LISTEN_SCOPE", Kind.STRING);
    public static final Field<String> LISTING_EXCHANGE = new Field<String>(6281, "LISTING_EXCHANGE", Kind.STRING);
    public static final Field<String> LIST_VALUE = new Field<String>(6282, "LIST_VALUE", Kind.STRING);
    public static final Field<String> LIVE_FLAG = new Field<String>(6283, "LIVE_FLAG", Kind.STRING);
    public static final Field<String> LMT_PRICE_OFFSET = new Field<String>(6284, "LMT_PRICE_OFFSET", Kind.STRING);
    /**
     * An account-detail text field, flagged 0x2 by getFlags.
     */
    public static final Field<String> LOCALE = new Field<String>(6285, "LOCALE", Kind.STRING, false, true);
    public static final Field<String> LOCALIZED_FOOTER = new Field<String>(6286, "LOCALIZED_FOOTER", Kind.STRING);
    public static final Field<String> LOCALIZED_HEADER = new Field<String>(6287, "LOCALIZED_HEADER", Kind.STRING);
    public static final Field<String> LOCAL_NAME = new Field<String>(6288, "LOCAL_NAME", Kind.STRING);
    public static final Field<String> LOCAL_ORDER_ID = new Field<String>(6289, "LOCAL_ORDER_ID", Kind.STRING);
    public static final Field<String> LOCAL_SYMBOL = new Field<String>(6290, "LOCAL_SYMBOL", Kind.STRING);
    public static final Field<String> LOOKUP_EXCHANGE = new Field<String>(6291, "LOOKUP_EXCHANGE", Kind.STRING);
    public static final Field<Integer> LOOKUP_ID = new Field<Integer>(6292, "LOOKUP_ID", Kind.INTEGER);
    public static final Field<Integer> LOT_COUNT = new Field<Integer>(6293, "LOT_COUNT", Kind.INTEGER);
    public static final Field<String> LOT_SIZE = new Field<String>(6294, "LOT_SIZE", Kind.STRING);
    public static final Field<String> LOW_PRICE = new Field<String>(6295, "LOW_PRICE", Kind.STRING);
    public static final Field<String> MACML_SECRET = new Field<String>(6296, "MACML_SECRET", Kind.STRING);
    public static final Field<String> MAINTENANCE = new Field<String>(6297, "MAINTENANCE", Kind.STRING);
    public static final Field<Long> MANUAL_CANCEL_TIME = new Field<Long>(6298, "MANUAL_CANCEL_TIME", Kind.LONG);
    public static final Field<Long> MANUAL_ORDER_CANCEL_TIME = new Field<Long>(6299, "MANUAL_ORDER_CANCEL_TIME", Kind.LONG);
    public static final Field<Long> MANUAL_ORDER_TIME = new Field<Long>(6300, "MANUAL_ORDER_TIME", Kind.LONG);
    public static final Field<String> MARGIN = new Field<String>(6301, "MARGIN", Kind.STRING);
    public static final Field<String> MARKET_CODE = new Field<String>(6302, "MARKET_CODE", Kind.STRING);
    public static final Field<String> MARKET_DATA_AVAILABILITY = new Field<String>(6303, "MARKET_DATA_AVAILABILITY", Kind.STRING);
    public static final Field<String> MARKET_NAME = new Field<String>(6304, "MARKET_NAME", Kind.STRING);
    public static final Field<String> MARKET_PRICE = new Field<String>(6305, "MARKET_PRICE", Kind.STRING);
    public static final Field<String> MARK_PRICE = new Field<String>(6306, "MARK_PRICE", Kind.STRING);
    public static final Field<String> MASKED_AMOUNT = new Field<String>(6307, "MASKED_AMOUNT", Kind.STRING);
    public static final Field<String> MATURITY_CODE = new Field<String>(6308, "MATURITY_CODE", Kind.STRING);
    public static final Field<Integer> MAX_BARS = new Field<Integer>(6309, "MAX_BARS", Kind.INTEGER);
    public static final Field<String> MAX_PRICE_TEXT = new Field<String>(6310, "MAX_PRICE_TEXT", Kind.STRING);
    /**
     * A LONG field: getLong gives 0L when absent, and a Double value 9.9 becomes 9L.
     */
    public static final Field<Long> MAX_QUANTITY = new Field<Long>(6311, "MAX_QUANTITY", Kind.LONG);
    public static final Field<String> MESSAGE_ID = new Field<String>(6312, "MESSAGE_ID", Kind.STRING);
    public static final Field<String> MESSAGE_TAG = new Field<String>(6313, "MESSAGE_TAG", Kind.STRING);
    public static final Field<Long> MIN_QUANTITY = new Field<Long>(6314, "MIN_QUANTITY", Kind.LONG);
    public static final Field<String> MIN_SIZE = new Field<String>(6315, "MIN_SIZE", Kind.STRING);
    public static final Field<String> MIN_TICK = new Field<String>(6316, "MIN_TICK", Kind.STRING);
    public static final Field<String> MISC_OPTIONS = new Field<String>(6317, "MISC_OPTIONS", Kind.STRING);
    public static final Field<String> MOBILE_SECRET = new Field<String>(6318, "MOBILE_SECRET", Kind.STRING);
    public static final Field<Integer> MODE = new Field<Integer>(6319, "MODE", Kind.INTEGER);
    public static final Field<String> MODEL_CODE = new Field<String>(6320, "MODEL_CODE", Kind.STRING);
    public static final Field<String> MODIFIER = new Field<String>(6321, "MODIFIER", Kind.STRING);
    public static final Field<String> MODIFY_CHILDREN = new Field<String>(6322, "MODIFY_CHILDREN", Kind.STRING);
    public static final Field<Boolean> MONITORED = new Field<Boolean>(6323, "MONITORED", Kind.BOOLEAN);
    public static final Field<String> MONITOR_PRICE = new Field<String>(6324, "MONITOR_PRICE", Kind.STRING);
    public static final Field<String> MONITOR_RATE = new Field<String>(6325, "MONITOR_RATE", Kind.STRING);
    public static final Field<String> MSG_TYPE = new Field<String>(6326, "MSG_TYPE", Kind.STRING);
    /**
     * A NUMBER field; a value written through withString keeps its text, one written through
     * create(Object) has its text rebuilt from toString.
     */
    public static final Field<Number> MULTIPLE = new Field<Number>(6327, "MULTIPLE", Kind.NUMBER);
    public static final Field<String> MULTIPLIER = new Field<String>(6328, "MULTIPLIER", Kind.STRING);
    public static final Field<String> MUNI_COMPLIANCE_STR = new Field<String>(6329, "MUNI_COMPLIANCE_STR", Kind.STRING);
    /**
     * An account-detail text field, like ADDRESS and EMAIL.
     */
    public static final Field<String> NAME = new Field<String>(6330, "NAME", Kind.STRING, false, true);
    public static final Field<String> NAMES = new Field<String>(6331, "NAMES", Kind.STRING);
    public static final Field<String> NAME_CHANGE = new Field<String>(6332, "NAME_CHANGE", Kind.STRING);
    public static final Field<Double> NET_AMOUNT = new Field<Double>(6333, "NET_AMOUNT", Kind.DOUBLE);
    public static final Field<Long> NEWS_ATTRIBUTES = new Field<Long>(6334, "NEWS_ATTRIBUTES", Kind.LONG);
    /**
     * Kind code 8; stringFrom formats it through ByteArrayTag.getStringValue rather than the
     * array's toString.
     */
    public static final Field<byte[]> NEWS_CONTENT = new Field<byte[]>(6335, "NEWS_CONTENT", Kind.BYTES);
    public static final Field<String> NEWS_DISPLAY_TIME = new Field<String>(6336, "NEWS_DISPLAY_TIME", Kind.STRING);
    public static final Field<String> NEWS_HEADLINE = new Field<String>(6337, "NEWS_HEADLINE", Kind.STRING);
    public static final Field<String> NEWS_ID = new Field<String>(6338, "NEWS_ID", Kind.STRING);
    public static final Field<String> NEWS_NEXT_CHAIN_ID = new Field<String>(6339, "NEWS_NEXT_CHAIN_ID", Kind.STRING);
    public static final Field<String> NEWS_PREV_CHAIN_ID = new Field<String>(6340, "NEWS_PREV_CHAIN_ID", Kind.STRING);
    public static final Field<String> NEWS_PROVIDER = new Field<String>(6341, "NEWS_PROVIDER", Kind.STRING);
    public static final Field<String> NEWS_RECEIPT_TIME = new Field<String>(6342, "NEWS_RECEIPT_TIME", Kind.STRING);
    public static final Field<String> NEWS_SOURCE = new Field<String>(6343, "NEWS_SOURCE", Kind.STRING);
    public static final Field<String> NEWS_TICKERS = new Field<String>(6344, "NEWS_TICKERS", Kind.STRING);
    public static final Field<String> NEWS_TOPICS = new Field<String>(6345, "NEWS_TOPICS", Kind.STRING);
    public static final Field<String> NOTE = new Field<String>(6346, "NOTE", Kind.STRING);
    public static final Field<String> NOTES = new Field<String>(6347, "NOTES", Kind.STRING);
    public static final Field<String> NOTE_TAG = new Field<String>(6348, "NOTE_TAG", Kind.STRING);
    public static final Field<String> NOTE_TEXT = new Field<String>(6349, "NOTE_TEXT", Kind.STRING);
    public static final Field<String> NOT_EDITABLE = new Field<String>(6350, "NOT_EDITABLE", Kind.STRING);
    public static final Field<String> OCA_GROUP = new Field<String>(6351, "OCA_GROUP", Kind.STRING);
    public static final Field<String> OCA_TYPE = new Field<String>(6352, "OCA_TYPE", Kind.STRING);
    public static final Field<Double> OFFSET_AMOUNT = new Field<Double>(6353, "OFFSET_AMOUNT", Kind.DOUBLE);
    public static final Field<String> OFFSET_AMT = new Field<String>(6354, "OFFSET_AMT", Kind.STRING);
    public static final Field<String> OFFSET_PCT = new Field<String>(6355, "OFFSET_PCT", Kind.STRING);
    public static final Field<Double> OFFSET_PERCENT = new Field<Double>(6356, "OFFSET_PERCENT", Kind.DOUBLE);
    public static final Field<String> OI_ORDER_ACTION = new Field<String>(6357, "OI_ORDER_ACTION", Kind.STRING);
    public static final Field<String> OPEN_CLOSE = new Field<String>(6358, "OPEN_CLOSE", Kind.STRING);
    public static final Field<String> OPEN_INTEREST = new Field<String>(6359, "OPEN_INTEREST", Kind.STRING);
    public static final Field<String> OPEN_PRICE = new Field<String>(6360, "OPEN_PRICE", Kind.STRING);
    public static final Field<String> OPTIONS = new Field<String>(6361, "OPTIONS", Kind.STRING);
    public static final Field<Character> OPTION_ACCOUNT = new Field<Character>(6362, "OPTION_ACCOUNT", Kind.CHARACTER);
    public static final Field<String> OPTION_ACCT = new Field<String>(6363, "OPTION_ACCT", Kind.STRING);
    public static final Field<String> OPTION_TYPE = new Field<String>(6364, "OPTION_TYPE", Kind.STRING);
    public static final Field<String> OPTION_VALUES = new Field<String>(6365, "OPTION_VALUES", Kind.STRING);
    public static final Field<String> OPT_ACCOUNTS = new Field<String>(6366, "OPT_ACCOUNTS", Kind.STRING);
    public static final Field<String> ORDER_ACTIVE = new Field<String>(6367, "ORDER_ACTIVE", Kind.STRING);
    public static final Field<String> ORDER_ATTRIBUTE = new Field<String>(6368, "ORDER_ATTRIBUTE", Kind.STRING);
    public static final Field<String> ORDER_DETAILS_SHORT = new Field<String>(6369, "ORDER_DETAILS_SHORT", Kind.STRING);
    public static final Field<String> ORDER_DURATION = new Field<String>(6370, "ORDER_DURATION", Kind.STRING);
    public static final Field<String> ORDER_EXEC_SIZE = new Field<String>(6371, "ORDER_EXEC_SIZE", Kind.STRING);
    public static final Field<String> ORDER_FIELD = new Field<String>(6372, "ORDER_FIELD", Kind.STRING);
    /**
     * A LONG field; orderDecoder below is this same object, so both names read and write tag 6373.
     */
    public static final Field<Long> ORDER_ID = new Field<Long>(6373, "ORDER_ID", Kind.LONG);
    public static final Field<String> ORDER_ORIGIN = new Field<String>(6374, "ORDER_ORIGIN", Kind.STRING);
    public static final Field<String> ORDER_REF = new Field<String>(6375, "ORDER_REF", Kind.STRING);
    public static final Field<String> ORDER_STATUS = new Field<String>(6376, "ORDER_STATUS", Kind.STRING);
    public static final Field<String> ORDER_SUBTYPE = new Field<String>(6377, "ORDER_SUBTYPE", Kind.STRING);
    public static final Field<String> ORDER_TIME = new Field<String>(6378, "ORDER_TIME", Kind.STRING);
    public static final Field<String> ORDER_TYPE = new Field<String>(6379, "ORDER_TYPE", Kind.STRING);
    public static final Field<String> ORD_STATUS = new Field<String>(6380, "ORD_STATUS", Kind.STRING);
    public static final Field<Integer> OTP_LIFETIME = new Field<Integer>(6381, "OTP_LIFETIME", Kind.INTEGER);
    public static final Field<String> OTP_TIME_TOKEN = new Field<String>(6382, "OTP_TIME_TOKEN", Kind.STRING);
    public static final Field<Boolean> OUTSIDE_RTH = new Field<Boolean>(6383, "OUTSIDE_RTH", Kind.BOOLEAN);
    public static final Field<String> OWNER_NAME = new Field<String>(6384, "OWNER_NAME", Kind.STRING);
    public static final Field<String> PAN_DIRECTION = new Field<String>(6385, "PAN_DIRECTION", Kind.STRING);
    public static final Field<String> PARENT_ID = new Field<String>(6386, "PARENT_ID", Kind.STRING);
    public static final Field<String> PARENT_ORDER_ID = new Field<String>(6387, "PARENT_ORDER_ID", Kind.STRING);
    public static final Field<String> PASSWORD = new Field<String>(6388, "PASSWORD", Kind.STRING);
    public static final Field<String> PASS_MESSAGE = new Field<String>(6389, "PASS_MESSAGE", Kind.STRING);
    public static final Field<String> PENDING_ACCOUNT_IDS = new Field<String>(6390, "PENDING_ACCOUNT_IDS", Kind.STRING);
    public static final Field<Integer> PERCENTAGE = new Field<Integer>(6391, "PERCENTAGE", Kind.INTEGER);
    public static final Field<Integer> PERIOD = new Field<Integer>(6392, "PERIOD", Kind.INTEGER);
    public static final Field<Boolean> PERMISSION_FLAG = new Field<Boolean>(6393, "PERMISSION_FLAG", Kind.BOOLEAN);
    public static final Field<String> PERM_ID = new Field<String>(6394, "PERM_ID", Kind.STRING);
    /**
     * An account-detail text field: getFlags gives 0x2.
     */
    public static final Field<String> PHONE = new Field<String>(6395, "PHONE", Kind.STRING, false, true);
    public static final Field<Boolean> PINNED = new Field<Boolean>(6396, "PINNED", Kind.BOOLEAN);
    public static final Field<String> PORT = new Field<String>(6397, "PORT", Kind.STRING);
    public static final Field<String> PORTFOLIO_ID = new Field<String>(6398, "PORTFOLIO_ID", Kind.STRING);
    public static final Field<String> POSITION = new Field<String>(6399, "POSITION", Kind.STRING);
    public static final Field<String> POSITION_FIELD = new Field<String>(6400, "POSITION_FIELD", Kind.STRING);
    public static final Field<String> POSITION_FLAG = new Field<String>(6401, "POSITION_FLAG", Kind.STRING);
    public static final Field<String> POSITION_INDEX = new Field<String>(6402, "POSITION_INDEX", Kind.STRING);
    public static final Field<Integer> PRECISION = new Field<Integer>(6403, "PRECISION", Kind.INTEGER);
    public static final Field<String> PRECISION_TEXT = new Field<String>(6404, "PRECISION_TEXT", Kind.STRING);
    public static final Field<String> PREDEFINED_CODE = new Field<String>(6405, "PREDEFINED_CODE", Kind.STRING);
    public static final Field<String> PREVIEW_DATA = new Field<String>(6406, "PREVIEW_DATA", Kind.STRING);
    public static final Field<Integer> PREVIEW_MODE = new Field<Integer>(6407, "PREVIEW_MODE", Kind.INTEGER);
    public static final Field<String> PREV_CLOSE = new Field<String>(6408, "PREV_CLOSE", Kind.STRING);
    public static final Field<String> PRICE = new Field<String>(6409, "PRICE", Kind.STRING);
    public static final Field<Integer> PRICE_DIGITS = new Field<Integer>(6410, "PRICE_DIGITS", Kind.INTEGER);
    public static final Field<Integer> PRICE_DISPLAY_RULE = new Field<Integer>(6411, "PRICE_DISPLAY_RULE", Kind.INTEGER);
    public static final Field<String> PRICE_DISPLAY_VALUE = new Field<String>(6412, "PRICE_DISPLAY_VALUE", Kind.STRING);
    public static final Field<String> PRICE_INCREMENT = new Field<String>(6413, "PRICE_INCREMENT", Kind.STRING);
    public static final Field<String> PRICE_INCREMENTS = new Field<String>(6414, "PRICE_INCREMENTS", Kind.STRING);
    public static final Field<String> PRICE_MAGNIFIER = new Field<String>(6415, "PRICE_MAGNIFIER", Kind.STRING);
    public static final Field<String> PRICE_PARAMS = new Field<String>(6416, "PRICE_PARAMS", Kind.STRING);
    public static final Field<String> PRICE_PRECISION_TEXT = new Field<String>(6417, "PRICE_PRECISION_TEXT", Kind.STRING);
    public static final Field<String> PRICE_RENDERING_HINT = new Field<String>(6418, "PRICE_RENDERING_HINT", Kind.STRING);
    public static final Field<String> PRICE_RULES = new Field<String>(6419, "PRICE_RULES", Kind.STRING);
    public static final Field<Integer> PRICE_SCALE = new Field<Integer>(6420, "PRICE_SCALE", Kind.INTEGER);
    public static final Field<String> PRICE_TYPE = new Field<String>(6421, "PRICE_TYPE", Kind.STRING);
    public static final Field<Boolean> PRIORITY = new Field<Boolean>(6422, "PRIORITY", Kind.BOOLEAN);
    public static final Field<String> PRODUCT = new Field<String>(6423, "PRODUCT", Kind.STRING);
    public static final Field<Boolean> PROFILES_FLAG = new Field<Boolean>(6424, "PROFILES_FLAG", Kind.BOOLEAN);
    public static final Field<String> PUT_VOLUME = new Field<String>(6425, "PUT_VOLUME", Kind.STRING);
    /**
     * An INTEGER field: a Long value passed to create(Object) is narrowed by intValue.
     */
    public static final Field<Integer> QUANTITY = new Field<Integer>(6426, "QUANTITY", Kind.INTEGER);
    public static final Field<Integer> QUANTITY_SCALE = new Field<Integer>(6427, "QUANTITY_SCALE", Kind.INTEGER);
    public static final Field<Boolean> QUERY_FLAG = new Field<Boolean>(6428, "QUERY_FLAG", Kind.BOOLEAN);
    public static final Field<String> QUOTE = new Field<String>(6429, "QUOTE", Kind.STRING);
    public static final Field<Double> RATE = new Field<Double>(6430, "RATE", Kind.DOUBLE);
    public static final Field<String> RATING = new Field<String>(6431, "RATING", Kind.STRING);
    public static final Field<String> REALIZED_PNL = new Field<String>(6432, "REALIZED_PNL", Kind.STRING);
    public static final Field<Double> REAL_PNL = new Field<Double>(6433, "REAL_PNL", Kind.DOUBLE);
    public static final Field<Long> RECEIPT_TIMESTAMP = new Field<Long>(6434, "RECEIPT_TIMESTAMP", Kind.LONG);
    public static final Field<Boolean> RECORD_ALERT_ID = new Field<Boolean>(6435, "RECORD_ALERT_ID", Kind.BOOLEAN);
    public static final Field<Boolean> RECORD_STATUS = new Field<Boolean>(6436, "RECORD_STATUS", Kind.BOOLEAN);
    public static final Field<String> RECORD_TEXT = new Field<String>(6437, "RECORD_TEXT", Kind.STRING);
    public static final Field<String> REFERER = new Field<String>(6438, "REFERER", Kind.STRING);
    public static final Field<String> REFRESH_FLAG = new Field<String>(6439, "REFRESH_FLAG", Kind.STRING);
    public static final Field<String> REJECTION = new Field<String>(6440, "REJECTION", Kind.STRING);
    public static final Field<String> REPLY_TEXT = new Field<String>(6441, "REPLY_TEXT", Kind.STRING);
    public static final Field<String> REQUEST_DATA = new Field<String>(6442, "REQUEST_DATA", Kind.STRING);
    public static final Field<String> REQUEST_FILTER = new Field<String>(6443, "REQUEST_FILTER", Kind.STRING);
    public static final Field<Integer> REQUEST_FLAG = new Field<Integer>(6444, "REQUEST_FLAG", Kind.INTEGER);
    /** The id that Message2.addIdentifier gives each request; replies carry it back. */
    public static final Field<String> REQUEST_ID = FieldEncoder;
    public static final Field<String> REQUEST_INDEX = new Field<String>(6446, "REQUEST_INDEX", Kind.STRING);
    public static final Field<String> REQUEST_MODE = new Field<String>(6447, "REQUEST_MODE", Kind.STRING);
    public static final Field<String> REQUEST_NAME = new Field<String>(6448, "REQUEST_NAME", Kind.STRING);
    public static final Field<String> REQUEST_TYPE = new Field<String>(6449, "REQUEST_TYPE", Kind.STRING);
    public static final Field<String> REQUEST_VALUE = new Field<String>(6450, "REQUEST_VALUE", Kind.STRING);
    public static final Field<Integer> REQUIRED_MULTIPLE = new Field<Integer>(6451, "REQUIRED_MULTIPLE", Kind.INTEGER);
    public static final Field<Boolean> RESTRICTED = new Field<Boolean>(6452, "RESTRICTED", Kind.BOOLEAN);
    public static final Field<Boolean> RESULT_OK = new Field<Boolean>(6453, "RESULT_OK", Kind.BOOLEAN);
    public static final Field<String> RHO = new Field<String>(6454, "RHO", Kind.STRING);
    public static final Field<String> RIGHT = new Field<String>(6455, "RIGHT", Kind.STRING);
    public static final Field<String> RIGHT_CODE = new Field<String>(6456, "RIGHT_CODE", Kind.STRING);
    public static final Field<String> ROLLOVER_PROMPT = new Field<String>(6457, "ROLLOVER_PROMPT", Kind.STRING);
    public static final Field<String> ROUTE = new Field<String>(6458, "ROUTE", Kind.STRING);
    public static final Field<Boolean> ROUTED = new Field<Boolean>(6459, "ROUTED", Kind.BOOLEAN);
    public static final Field<String> ROUTING_INFO = new Field<String>(6460, "ROUTING_INFO", Kind.STRING);
    public static final Field<Integer> ROW_COUNT = new Field<Integer>(6461, "ROW_COUNT", Kind.INTEGER);
    public static final Field<String> ROW_ID = new Field<String>(6462, "ROW_ID", Kind.STRING);
    public static final Field<String> ROW_INDEX = new Field<String>(6463, "ROW_INDEX", Kind.STRING);
    public static final Field<String> RT_VOLUME = new Field<String>(6464, "RT_VOLUME", Kind.STRING);
    public static final Field<Double> RULES_LIMIT_PRICE = new Field<Double>(6465, "RULES_LIMIT_PRICE", Kind.DOUBLE);
    public static final Field<Double> RULES_STOP_PRICE = new Field<Double>(6466, "RULES_STOP_PRICE", Kind.DOUBLE);
    public static final Field<Boolean> Required = new Field<Boolean>(6467, "Required", Kind.BOOLEAN);
    public static final Field<String> SALT = new Field<String>(6468, "SALT", Kind.STRING);
    public static final Field<String> SECOND_FILTERS = new Field<String>(6469, "SECOND_FILTERS", Kind.STRING);
    public static final Field<String> SECRET = new Field<String>(6470, "SECRET", Kind.STRING);
    public static final Field<String> SECTION = new Field<String>(6471, "SECTION", Kind.STRING);
    public static final Field<String> SECTOR = new Field<String>(6472, "SECTOR", Kind.STRING);
    public static final Field<String> SECURE_KEY = new Field<String>(6473, "SECURE_KEY", Kind.STRING);
    public static final Field<String> SECURE_VALUE = new Field<String>(6474, "SECURE_VALUE", Kind.STRING);
    public static final Field<String> SECURITY_NAME = new Field<String>(6475, "SECURITY_NAME", Kind.STRING);
    public static final Field<String> SECURITY_TYPE = new Field<String>(6476, "SECURITY_TYPE", Kind.STRING);
    public static final Field<String> SEC_TYPE = new Field<String>(6477, "SEC_TYPE", Kind.STRING);
    public static final Field<String> SEC_TYPE_LIST = new Field<String>(6478, "SEC_TYPE_LIST", Kind.STRING);
    public static final Field<String> SEDOL = new Field<String>(6479, "SEDOL", Kind.STRING);
    public static final Field<String> SELECTED = new Field<String>(6480, "SELECTED", Kind.STRING);
    public static final Field<String> SELECTED_ACCOUNT = new Field<String>(6481, "SELECTED_ACCOUNT", Kind.STRING);
    public static final Field<String> SERVER_ID = new Field<String>(6482, "SERVER_ID", Kind.STRING);
    public static final Field<String> SERVER_NAME = new Field<String>(6483, "SERVER_NAME", Kind.STRING);
    public static final Field<Long> SERVER_TIME = new Field<Long>(6484, "SERVER_TIME", Kind.LONG);
    public static final Field<String> SESSION_ID = new Field<String>(6485, "SESSION_ID", Kind.STRING);
    public static final Field<String> SETTING_TAG = new Field<String>(6486, "SETTING_TAG", Kind.STRING);
    public static final Field<String> SETTLEMENT_CODE = new Field<String>(6487, "SETTLEMENT_CODE", Kind.STRING);
    public static final Field<String> SETTLEMENT_CURRENCY = new Field<String>(6488, "SETTLEMENT_CURRENCY", Kind.STRING);
    public static final Field<String> SETTLE_PRICE = new Field<String>(6489, "SETTLE_PRICE", Kind.STRING);
    public static final Field<String> SEVERITY = new Field<String>(6490, "SEVERITY", Kind.STRING);
    public static final Field<String> SHORTABLE = new Field<String>(6491, "SHORTABLE", Kind.STRING);
    public static final Field<Double> SHORT_FEE = new Field<Double>(6492, "SHORT_FEE", Kind.DOUBLE);
    /**
     * A CHARACTER field; a Character value given to create(Object) is kept as it is.
     */
    public static final Field<Character> SIDE = new Field<Character>(6493, "SIDE", Kind.CHARACTER);
    public static final Field<Character> SIDE_CODE = new Field<Character>(6494, "SIDE_CODE", Kind.CHARACTER);
    public static final Field<String> SIDE_FIELD = new Field<String>(6495, "SIDE_FIELD", Kind.STRING);
    public static final Field<Boolean> SIGN_SUFFIX = new Field<Boolean>(6496, "SIGN_SUFFIX", Kind.BOOLEAN);
    /**
     * Writing a number through create(Object) rebuilds the tag's text from toString, while
     * parse(String) keeps the text as received. stringFrom depends on the latter for text that
     * isn't a number.
     */
    public static final Field<Number> SIZE = new Field<Number>(6497, "SIZE", Kind.NUMBER);
    public static final Field<String> SIZE_AND_FILLS = new Field<String>(6498, "SIZE_AND_FILLS", Kind.STRING);
    public static final Field<Integer> SIZE_FIELD = new Field<Integer>(6499, "SIZE_FIELD", Kind.INTEGER);
    public static final Field<Integer> SIZE_INCREMENT = new Field<Integer>(6500, "SIZE_INCREMENT", Kind.INTEGER);
    public static final Field<Integer> SIZE_PRECISION = new Field<Integer>(6501, "SIZE_PRECISION", Kind.INTEGER);
    public static final Field<String> SIZE_TEXT = new Field<String>(6502, "SIZE_TEXT", Kind.STRING);
    public static final Field<Boolean> SNAPSHOT = new Field<Boolean>(6503, "SNAPSHOT", Kind.BOOLEAN);
    public static final Field<String> SNAPSHOT_FLAG = new Field<String>(6504, "SNAPSHOT_FLAG", Kind.STRING);
    public static final Field<String> SNAPSHOT_TIME = new Field<String>(6505, "SNAPSHOT_TIME", Kind.STRING);
    public static final Field<String> SORT_DIRECTION = new Field<String>(6506, "SORT_DIRECTION", Kind.STRING);
    public static final Field<String> SORT_ID = new Field<String>(6507, "SORT_ID", Kind.STRING);
    public static final Field<Integer> SORT_ORDER = new Field<Integer>(6508, "SORT_ORDER", Kind.INTEGER);
    public static final Field<String> SORT_TYPE = new Field<String>(6509, "SORT_TYPE", Kind.STRING);
    public static final Field<String> SOURCE = new Field<String>(6510, "SOURCE", Kind.STRING);
    public static final Field<String> SPECIAL_TAG = new Field<String>(6511, "SPECIAL_TAG", Kind.STRING);
    public static final Field<String> SPLIT = new Field<String>(6512, "SPLIT", Kind.STRING);
    public static final Field<String> SPLIT_VALUES = new Field<String>(6513, "SPLIT_VALUES", Kind.STRING);
    public static final Field<String> START_DATE = new Field<String>(6514, "START_DATE", Kind.STRING);
    public static final Field<Integer> START_POSITION = new Field<Integer>(6515, "START_POSITION", Kind.INTEGER);
    public static final Field<String> START_TIME = new Field<String>(6516, "START_TIME", Kind.STRING);
    public static final Field<String> STATUS = new Field<String>(6517, "STATUS", Kind.STRING);
    public static final Field<String> STATUS_CODE = new Field<String>(6518, "STATUS_CODE", Kind.STRING);
    public static final Field<String> STATUS_FILTER = new Field<String>(6519, "STATUS_FILTER", Kind.STRING);
    public static final Field<String> STOCK_TEXT = new Field<String>(6520, "STOCK_TEXT", Kind.STRING);
    public static final Field<String> STOP = new Field<String>(6521, "STOP", Kind.STRING);
    public static final Field<String> STOP_PRICE = new Field<String>(6522, "STOP_PRICE", Kind.STRING);
    public static final Field<String> STRIKE = new Field<String>(6523, "STRIKE", Kind.STRING);
    public static final Field<Number> STRIKE_NUMBER = new Field<Number>(6524, "STRIKE_NUMBER", Kind.NUMBER);
    public static final Field<String> STRIKE_PRICE = new Field<String>(6525, "STRIKE_PRICE", Kind.STRING);
    public static final Field<String> STUDY_ERROR = new Field<String>(6526, "STUDY_ERROR", Kind.STRING);
    public static final Field<String> STUDY_ID = new Field<String>(6527, "STUDY_ID", Kind.STRING);
    public static final Field<String> STUDY_NAME = new Field<String>(6528, "STUDY_NAME", Kind.STRING);
    public static final Field<String> STUDY_VALUE = new Field<String>(6529, "STUDY_VALUE", Kind.STRING);
    public static final Field<String> STUDY_VALUE_ID = new Field<String>(6530, "STUDY_VALUE_ID", Kind.STRING);
    public static final Field<String> STUDY_VALUE_INDEX = new Field<String>(6531, "STUDY_VALUE_INDEX", Kind.STRING);
    public static final Field<String> STUDY_VALUE_LABEL = new Field<String>(6532, "STUDY_VALUE_LABEL", Kind.STRING);
    public static final Field<String> SUBMITTER = new Field<String>(6533, "SUBMITTER", Kind.STRING);
    public static final Field<String> SUBSCRIBER_ID = new Field<String>(6534, "SUBSCRIBER_ID", Kind.STRING);
    public static final Field<String> SUBTITLE = new Field<String>(6535, "SUBTITLE", Kind.STRING);
    public static final Field<String> SUBTYPE = new Field<String>(6536, "SUBTYPE", Kind.STRING);
    public static final Field<String> SUB_TYPE = new Field<String>(6537, "SUB_TYPE", Kind.STRING);
    public static final Field<Boolean> SUCCESS = new Field<Boolean>(6538, "SUCCESS", Kind.BOOLEAN);
    public static final Field<String> SUMMARY = new Field<String>(6539, "SUMMARY", Kind.STRING);
    public static final Field<String> SYMBOL = new Field<String>(6540, "SYMBOL", Kind.STRING);
    public static final Field<String> SYMBOLS = new Field<String>(6541, "SYMBOLS", Kind.STRING);
    public static final Field<String> SYMBOL_FIELD = new Field<String>(6542, "SYMBOL_FIELD", Kind.STRING);
    public static final Field<String> SYMBOL_KEY = new Field<String>(6543, "SYMBOL_KEY", Kind.STRING);
    public static final Field<String> SYMBOL_PREFIX = new Field<String>(6544, "SYMBOL_PREFIX", Kind.STRING);
    /**
     * A BOOLEAN field: the value true formats through FixTag.toFlag, not as "true".
     */
    public static final Field<Boolean> Signature = new Field<Boolean>(6545, "Signature", Kind.BOOLEAN);
    public static final Field<String> SubType = new Field<String>(6546, "SubType", Kind.STRING);
    public static final Field<String> TAG = new Field<String>(6547, "TAG", Kind.STRING);
    public static final Field<String> TAGS = new Field<String>(6548, "TAGS", Kind.STRING);
    public static final Field<String> TAG_KEY = new Field<String>(6549, "TAG_KEY", Kind.STRING);
    public static final Field<String> TAG_VALUE = new Field<String>(6550, "TAG_VALUE", Kind.STRING);
    public static final Field<String> TEXT = new Field<String>(6551, "TEXT", Kind.STRING);
    public static final Field<String> TEXT_COLOR = new Field<String>(6552, "TEXT_COLOR", Kind.STRING);
    public static final Field<Integer> TEXT_OPTION = new Field<Integer>(6553, "TEXT_OPTION", Kind.INTEGER);
    public static final Field<String> TEXT_TAG = new Field<String>(6554, "TEXT_TAG", Kind.STRING);
    public static final Field<Double> THETA = new Field<Double>(6555, "THETA", Kind.DOUBLE);
    public static final Field<String> THIRD_FILTERS = new Field<String>(6557, "THIRD_FILTERS", Kind.STRING);
    public static final Field<String> TICKER_CODE = new Field<String>(6558, "TICKER_CODE", Kind.STRING);
    public static final Field<String> TICK_MULTIPLE = new Field<String>(6559, "TICK_MULTIPLE", Kind.STRING);
    public static final Field<String> TICK_SIZE_RULE = new Field<String>(6560, "TICK_SIZE_RULE", Kind.STRING);
    public static final Field<String> TIF = new Field<String>(6561, "TIF", Kind.STRING);
    public static final Field<String> TIF_RULES = new Field<String>(6562, "TIF_RULES", Kind.STRING);
    public static final Field<String> TIME = new Field<String>(6563, "TIME", Kind.STRING);
    public static final Field<String> TIMESTAMP = new Field<String>(6564, "TIMESTAMP", Kind.STRING);
    public static final Field<String> TIME_IN_FORCE = new Field<String>(6565, "TIME_IN_FORCE", Kind.STRING);
    public static final Field<String> TIME_ZONE = new Field<String>(6566, "TIME_ZONE", Kind.STRING);
    public static final Field<String> TIME_ZONE_ID = new Field<String>(6567, "TIME_ZONE_ID", Kind.STRING);
    public static final Field<String> TIMING_JSON = new Field<String>(6568, "TIMING_JSON", Kind.STRING);
    public static final Field<String> TITLE = new Field<String>(6569, "TITLE", Kind.STRING);
    public static final Field<String> TITLE_SUFFIX = new Field<String>(6570, "TITLE_SUFFIX", Kind.STRING);
    public static final Field<String> TOKEN = new Field<String>(6571, "TOKEN", Kind.STRING);
    public static final Field<String> TOKEN_NAMES = new Field<String>(6572, "TOKEN_NAMES", Kind.STRING);
    public static final Field<String> TOOLTIP = new Field<String>(6573, "TOOLTIP", Kind.STRING);
    public static final Field<String> TOOL_ID = new Field<String>(6574, "TOOL_ID", Kind.STRING);
    public static final Field<String> TOTAL_ROWS = new Field<String>(6575, "TOTAL_ROWS", Kind.STRING);
    public static final Field<Integer> TO_INDEX = new Field<Integer>(6576, "TO_INDEX", Kind.INTEGER);
    public static final Field<Boolean> TRADABLE = new Field<Boolean>(6577, "TRADABLE", Kind.BOOLEAN);
    public static final Field<String> TRADE_CODE = new Field<String>(6578, "TRADE_CODE", Kind.STRING);
    public static final Field<String> TRADING_ALLOWED = new Field<String>(6579, "TRADING_ALLOWED", Kind.STRING);
    public static final Field<String> TRADING_CLASS = new Field<String>(6580, "TRADING_CLASS", Kind.STRING);
    public static final Field<Double> TRAILING_AMOUNT = new Field<Double>(6581, "TRAILING_AMOUNT", Kind.DOUBLE);
    public static final Field<String> TRAILING_AMOUNT_UNIT = new Field<String>(6582, "TRAILING_AMOUNT_UNIT", Kind.STRING);
    public static final Field<String> TRAILING_AMT = new Field<String>(6583, "TRAILING_AMT", Kind.STRING);
    public static final Field<String> TRAILING_AMT_UNIT = new Field<String>(6584, "TRAILING_AMT_UNIT", Kind.STRING);
    public static final Field<String> TRAILING_PERCENT = new Field<String>(6585, "TRAILING_PERCENT", Kind.STRING);
    public static final Field<String> TRAIL_STOP_PRICE = new Field<String>(6586, "TRAIL_STOP_PRICE", Kind.STRING);
    /**
     * A BOOLEAN field: isSet on a map goes through FieldMap.isTrue, while getBoolean on a message
     * goes through this kind.
     */
    public static final Field<Boolean> TRANSMIT = new Field<Boolean>(6587, "TRANSMIT", Kind.BOOLEAN);
    public static final Field<String> TRIGGERED = new Field<String>(6588, "TRIGGERED", Kind.STRING);
    public static final Field<String> TRIGGER_METHOD = new Field<String>(6589, "TRIGGER_METHOD", Kind.STRING);
    public static final Field<Boolean> TWO_FACTOR_SUCCESS = new Field<Boolean>(6590, "TWO_FACTOR_SUCCESS", Kind.BOOLEAN);
    public static final Field<String> TWO_FACTOR_TOKEN = new Field<String>(6591, "TWO_FACTOR_TOKEN", Kind.STRING);
    public static final Field<String> TYPE = new Field<String>(6592, "TYPE", Kind.STRING);
    public static final Field<String> TYPE_FIELD = new Field<String>(6593, "TYPE_FIELD", Kind.STRING);
    public static final Field<String> TYPE_KEY = new Field<String>(6594, "TYPE_KEY", Kind.STRING);
    public static final Field<String> TYPE_NAME = new Field<String>(6595, "TYPE_NAME", Kind.STRING);
    public static final Field<String> UNDERLYING = new Field<String>(6596, "UNDERLYING", Kind.STRING);
    public static final Field<Double> UNDERLYING_PRICE = new Field<Double>(6597, "UNDERLYING_PRICE", Kind.DOUBLE);
    public static final Field<String> UNDERLYING_SYMBOL = new Field<String>(6598, "UNDERLYING_SYMBOL", Kind.STRING);
    public static final Field<String> UNDER_PRICE = new Field<String>(6599, "UNDER_PRICE", Kind.STRING);
    public static final Field<String> UNIT = new Field<String>(6600, "UNIT", Kind.STRING);
    public static final Field<String> UNREALIZED_PNL = new Field<String>(6601, "UNREALIZED_PNL", Kind.STRING);
    public static final Field<String> UPDATE_INDEX = new Field<String>(6602, "UPDATE_INDEX", Kind.STRING);
    public static final Field<String> USER_SYMBOL = new Field<String>(6603, "USER_SYMBOL", Kind.STRING);
    public static final Field<Boolean> USE_PRICE_MANAGEMENT_ALGO = new Field<Boolean>(6604, "USE_PRICE_MANAGEMENT_ALGO", Kind.BOOLEAN);
    public static final Field<String> USE_PRICE_MGMT_ALGO = new Field<String>(6605, "USE_PRICE_MGMT_ALGO", Kind.STRING);
    public static final Field<String> VALID_DATES = new Field<String>(6606, "VALID_DATES", Kind.STRING);
    public static final Field<String> VALID_EXCHANGES = new Field<String>(6607, "VALID_EXCHANGES", Kind.STRING);
    public static final Field<String> VALUES = new Field<String>(6608, "VALUES", Kind.STRING);
    public static final Field<String> VALUE_TAG = new Field<String>(6609, "VALUE_TAG", Kind.STRING);
    public static final Field<String> VEGA = new Field<String>(6610, "VEGA", Kind.STRING);
    public static final Field<Integer> VERSION = new Field<Integer>(6611, "VERSION", Kind.INTEGER);
    public static final Field<Integer> VIEWPORT_POSITION = new Field<Integer>(6612, "VIEWPORT_POSITION", Kind.INTEGER);
    public static final Field<String> VOLUME = new Field<String>(6613, "VOLUME", Kind.STRING);
    public static final Field<String> VOLUME_LEVELS = new Field<String>(6614, "VOLUME_LEVELS", Kind.STRING);
    public static final Field<String> VWAP = new Field<String>(6615, "VWAP", Kind.STRING);
    public static final Field<String> WARNING = new Field<String>(6616, "WARNING", Kind.STRING);
    public static final Field<String> WARNINGS = new Field<String>(6617, "WARNINGS", Kind.STRING);
    public static final Field<String> WEB_NAME = new Field<String>(6618, "WEB_NAME", Kind.STRING);
    public static final Field<String> WEEK52_HIGH = new Field<String>(6619, "WEEK52_HIGH", Kind.STRING);
    public static final Field<String> WEEK52_LOW = new Field<String>(6620, "WEEK52_LOW", Kind.STRING);
    public static final Field<Boolean> WIPE_FLAG = new Field<Boolean>(6621, "WIPE_FLAG", Kind.BOOLEAN);
    public static final Field<String> WORKING_INDICATOR = new Field<String>(6622, "WORKING_INDICATOR", Kind.STRING);
    public static final Field<Boolean> ZERO_FLAG = new Field<Boolean>(6623, "ZERO_FLAG", Kind.BOOLEAN);
    public static final Field<String> entryKeyField = new Field<String>(6624, "entryKeyField", Kind.STRING);
    public static final Field<String> entryNameField = new Field<String>(6625, "entryNameField", Kind.STRING);
    public static final Field<String> contractSpecField = new Field<String>(6626, "contractSpecField", Kind.STRING);
    public static final Field<String> ac = new Field<String>(6627, "ac", Kind.STRING);
    public static final Field<String> detailsEmailField = new Field<String>(6628, "detailsEmailField", Kind.STRING);
    public static final Field<String> entryDisplayNameField = new Field<String>(6629, "entryDisplayNameField", Kind.STRING);
    public static final Field<String> af = new Field<String>(6630, "af", Kind.STRING);
    public static final Field<String> ai = new Field<String>(6631, "ai", Kind.STRING);
    public static final Field<String> detailsNameField = new Field<String>(6632, "detailsNameField", Kind.STRING);
    public static final Field<String> detailsNoteField = new Field<String>(6633, "detailsNoteField", Kind.STRING);
    public static final Field<String> groupTitleField = new Field<String>(6634, "groupTitleField", Kind.STRING);
    public static final Field<String> entryLabelField = new Field<String>(6635, "entryLabelField", Kind.STRING);
    public static final Field<String> bF = new Field<String>(6636, "bF", Kind.STRING);
    public static final Field<String> boldField = new Field<String>(6637, "boldField", Kind.STRING);
    public static final Field<String> entryDescriptionField = new Field<String>(6638, "entryDescriptionField", Kind.STRING);
    public static final Field<String> entryLocaleField = new Field<String>(6639, "entryLocaleField", Kind.STRING);
    public static final Field<String> companyNameField = new Field<String>(6640, "companyNameField", Kind.STRING);
    public static final Field<String> conidField = new Field<String>(6641, "conidField", Kind.STRING);
    public static final Field<String> defaultFieldId = new Field<String>(6642, "defaultFieldId", Kind.STRING);
    public static final Field<String> descriptionField = new Field<String>(6643, "descriptionField", Kind.STRING);
    public static final Field<String> groupDescriptionField = new Field<String>(6644, "groupDescriptionField", Kind.STRING);
    public static final Field<String> eT = new Field<String>(6645, "eT", Kind.STRING);
    public static final Field<Long> fi = new Field<Long>(6646, "fi", Kind.LONG);
    public static final Field<String> flagMatcher = new Field<String>(6647, "flagMatcher", Kind.STRING);
    public static final Field<Integer> entryCountField = new Field<Integer>(6648, "entryCountField", Kind.INTEGER);
    public static final Field<String> identityField = new Field<String>(6649, "identityField", Kind.STRING);
    public static final Field<Integer> intFields = new Field<Integer>(6650, "intFields", Kind.INTEGER);
    public static final Field<String> jsonField = new Field<String>(6651, "jsonField", Kind.STRING);
    public static final Field<String> nameField = new Field<String>(6652, "nameField", Kind.STRING);
    /**
     * Not a new field: this is the same object as ORDER_ID, so it reads and writes tag 6373,
     * reports the name ORDER_ID, and adds no second entry to BY_TAG.
     */
    public static final Field<Long> orderDecoder = ORDER_ID;
    public static final Field<String> orderSide = new Field<String>(6654, "orderSide", Kind.STRING);
    public static final Field<Integer> origSendTime = new Field<Integer>(6655, "origSendTime", Kind.INTEGER);
    public static final Field<Boolean> routeLookup = new Field<Boolean>(6656, "routeLookup", Kind.BOOLEAN);
    public static final Field<String> secTypeField = new Field<String>(6657, "secTypeField", Kind.STRING);
    public static final Field<String> secretField = new Field<String>(6658, "secretField", Kind.STRING);
    public static final Field<String> sessionFlag = new Field<String>(6659, "sessionFlag", Kind.STRING);
    /**
     * A BYTES field: text given to parse or create goes through ByteArrayTag.encodeBytes.
     */
    public static final Field<byte[]> sessionValue = new Field<byte[]>(6660, "sessionValue", Kind.BYTES);
    public static final Field<String> sideField = new Field<String>(6661, "sideField", Kind.STRING);
    public static final Field<String> stringFields = new Field<String>(6662, "stringFields", Kind.STRING);
    public static final Field<String> symbolField = new Field<String>(6663, "symbolField", Kind.STRING);
    /**
     * Tag 112 lies outside the 6001-to-6671 range of the other constants here, but it is
     * registered the same way, so forId(112) returns it.
     */
    public static final Field<Integer> testRequestId = new Field<Integer>(112, "testRequestId", Kind.INTEGER);
    public static final Field<String> textField = new Field<String>(6664, "textField", Kind.STRING);
    public static final Field<String> versionField = new Field<String>(6665, "versionField", Kind.STRING);
    public static final Field<String> CHANGE = new Field<String>(6666, "CHANGE", Kind.STRING);
    public static final Field<String> CHANGE_PERCENT = new Field<String>(6667, "CHANGE_PERCENT", Kind.STRING);
    public static final Field<Boolean> REDUCE_ONLY = new Field<Boolean>(6668, "REDUCE_ONLY", Kind.BOOLEAN);
    public static final Field<String> MARKET_VALUE = new Field<String>(6669, "MARKET_VALUE", Kind.STRING);
    public static final Field<String> TURNOVER_RATE = new Field<String>(6670, "TURNOVER_RATE", Kind.STRING);
    /**
     * Like every constant here, it registers while MessageFields initialises. Calling forId or
     * fieldFor triggers that initialisation, so the lookups always see it.
     */
    public static final Field<Integer> RANK = new Field<Integer>(6671, "RANK", Kind.INTEGER);
}
