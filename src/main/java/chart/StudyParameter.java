/*
 * Models a study parameter as a code, a name, per-sec-type default values and a current value,
 * with subclasses that bound or restrict that value. The type code tells them apart: 1 for a plain
 * choice, 2 integer, 3 double and 4 sec type, which StudyConfigParser tests when linking custom
 * type values. toQueryString renders 'code=value' for a given sec type; each subclass first checks
 * the value against its range or choices and substitutes the default from lookupValue when the
 * check fails.
 */
package chart;

import app.core.AppLog;
import app.core.ExpiryData;
import app.core.NumberConverter;
import app.core.ObjectList;

import java.util.Map;

/**
 * Represents a single parameter for a technical analysis study.
 */
public class StudyParameter
{
    //-- type

    private final int type;

    public int getType()
    {
        return type;
    }

    //-- common attributes

    private final String code;
    private final String name;

    public String getCode()
    {
        return code;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Maps a sec type code to its default text, with '*' as the fallback key; copy() passes the
     * same map on rather than duplicating it.
     */
    private Map<String,String> defaults;

    public Map<String,String> getDefaults()
    {
        return defaults;
    }

    /**
     * Null until setValue or setValueFor is called; copy() does not carry it over, so a copy
     * starts without a value.
     */
    private String value;

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public StudyParameter(int type, String code, String name, Map<String,String> defaults)
    {
        this.type = type;
        this.code = code;
        this.name = name;
        this.defaults = defaults;
    }

    @Override
    public String toString()
    {
        return "StudyParameter[type=" + type + ", id=" + code + "]";
    }

    public StudyParameter copy()
    {
        return new StudyParameter(type, code, name, defaults);
    }

    public String toQueryString(String secType)
    {
        return toKeyValue();
    }

    /**
     * With no value set, this yields 'code=null'.
     */
    public String toKeyValue()
    {
        return code + "=" + value;
    }

    /**
     * Resets the value to the default for the sec type, which is null when neither that sec type
     * nor '*' has an entry.
     */
    public void setValueFor(String secType)
    {
        value = lookupValue(secType);
    }

    // default for the sec type, falling back to the "*" entry
    public String lookupValue(String secType)
    {
        String defaultValue = defaults.get(secType);
        if (defaultValue == null)
            defaultValue = defaults.get("*");

        return defaultValue;
    }

    //
    //----- sec type specific parameters
    //

    public static final class StudyParameterSecType extends StudyParameterChoice
    {
        /**
         * The descriptor text from the parameter definition, matched against '#T' codes.
         */
        private String customType;
        /**
         * Maps a sec type to its allowed values. It stays null until linkCustomTypes runs, and
         * remains null when no '#T' entry used the code.
         */
        private Map<String,ExpiryData> customValues;

        public String getCustomType()
        {
            return customType;
        }

        public void setCustomValues(Map<String, ExpiryData> customValues)
        {
            this.customValues = customValues;
        }

        public StudyParameterSecType(String code, String name, Map<String,String> defaults, String customType)
        {
            this(code, name, defaults, customType, null);
        }

        public StudyParameterSecType(String code, String name, Map<String,String> defaults, String customType, Map<String,ExpiryData> customValues)
        {
            // Passes null choices, so getChoices returns null for this class; its choices come
            // only from getChoicesFor.
            super(4, code, name, defaults, null);
            this.customType = customType;
            this.customValues = customValues;
        }

        /**
         * Uses the list for the exact sec type, otherwise the '*' list, and an empty list when
         * nothing is linked or the sec type is null.
         */
        @Override
        public ExpiryData getChoicesFor(String secType)
        {
            ExpiryData values;
            if (customValues == null || secType == null)
                values = new ExpiryData();
            else
            {
                values = customValues.get(secType);
                if (values == null)
                    values = customValues.get("*");
            }

            return values;
        }

        @Override
        public StudyParameter copy()
        {
            // The copy shares the same customValues map.
            return new StudyParameterSecType(getCode(), getName(), getDefaults(), customType, customValues);
        }
    }

    //
    //----- choices
    //

    public static class StudyParameterChoice extends StudyParameter
    {
        private final ExpiryData choices;

        public ExpiryData getChoices()
        {
            return choices;
        }

        public ExpiryData getChoicesFor(String secType)
        {
            return getChoices();
        }

        /**
         * Position of the current value among the sec type's choices, or -1 when it is absent,
         * which includes a null value.
         */
        public int findChoiceIndex(String secType)
        {
            String value = getValue();
            ExpiryData choices = getChoicesFor(secType);

            int count = choices.size();
            for (int i = 0; i < count; i++)
                if (choices.get(i).equals(value))
                    return i;

            return -1;
        }

        public StudyParameterChoice(String code, String name, Map<String,String> defaults, ExpiryData choices)
        {
            this(1, code, name, defaults, choices);
        }

        private StudyParameterChoice(int type, String code, String name, Map<String,String> defaults, ExpiryData choices)
        {
            super(type, code, name, defaults);
            this.choices = choices;
        }

        /**
         * Substitutes the sec type default for a value outside the choices. For example, value 'X'
         * with choices A and B and default B is sent as 'code=B'. The default itself is not
         * checked against the choices.
         */
        @Override
        public String toQueryString(String secType)
        {
            String code = getCode();

            String value = getValue();
            ExpiryData choices = getChoicesFor(secType);
            if (!choices.contains(value))
            {
                String defaultValue = lookupValue(secType);

                // each unsupported combination is logged only once
                String key = code + ";" + value + ";" + secType + ";" + defaultValue;
                if (!loggedWarnings.contains(key))
                {
                    AppLog.logWithFlag("StudyParameterChoice(" + code + ") value '" + value + "' not supported for secType=" + secType + ", defaulting to '" + defaultValue, true);
                    loggedWarnings.add(key);
                }
                value = defaultValue;
            }

            return code + "=" + value;
        }

        @Override
        public StudyParameter copy()
        {
            return new StudyParameterChoice(getCode(), getName(), getDefaults(), getChoices());
        }
    }
    /**
     * Static, so the log-once rule holds across all parameters and copies for the life of the
     * process; this code only ever adds entries.
     */
    private static final ObjectList loggedWarnings = new ObjectList();

    //
    //----- integer
    //

    public static final class StudyParameterInteger extends StudyParameter
    {
        private final int min;
        private final int max;

        public int getMin()
        {
            return min;
        }

        public int getMax()
        {
            return max;
        }

        public StudyParameterInteger(String code, String name, Map<String,String> defaults, int min, int max)
        {
            super(2, code, name, defaults);
            this.min = min;
            this.max = max;
        }

        @Override
        public StudyParameter copy()
        {
            return new StudyParameterInteger(getCode(), getName(), getDefaults(), min, max);
        }

        /**
         * Bounds are inclusive: for [5;1000], 5 passes and 4 is replaced by the default. A value
         * that does not parse as an int throws NumberFormatException to the caller, because
         * nothing here catches it.
         */
        @Override
        public String toQueryString(String secType)
        {
            String code = getCode();

            String value = getValue();
            int ivalue = Integer.parseInt(value);
            if (!(min <= ivalue && ivalue <= max))
            {
                String defaultValue = lookupValue(secType);

                AppLog.logWithFlag("StudyParameterInteger(" + code + ") value '" + value + "' is out of range [" + min + " ... " + max + "], defaulting to '" + defaultValue, true);
                value = defaultValue;
            }

            return code + "=" + value;
        }
    }


    //
    //----- double
    //

    public static final class StudyParameterDouble extends StudyParameter
    {
        private final double min;
        private final double max;
        /**
         * The pattern given to NumberConverter both for parsing the value and for formatting it
         * again.
         */
        private final String format;
        private final double step;

        public double getMin()
        {
            return min;
        }

        public double getMax()
        {
            return max;
        }

        public double getStep()
        {
            return step;
        }

        public StudyParameterDouble(String code, String name, Map<String,String> defaults, double min, double max, String format, double step)
        {
            super(3, code, name, defaults);
            this.min = min;
            this.max = max;
            this.format = format;
            this.step = step;
        }

        @Override
        public StudyParameter copy()
        {
            return new StudyParameterDouble(getCode(), getName(), getDefaults(), min, max, format, step);
        }

        /**
         * An in-range value is sent reformatted with format rather than as typed. An out-of-range
         * value, or any exception while parsing or formatting, is replaced by the sec type
         * default. The bounds are inclusive.
         */
        @Override
        public String toQueryString(String secType)
        {
            String code = getCode();

            String value = getValue();
            try
            {
                double dvalue = NumberConverter.getInstance().parseDouble(format, value);
                if (!(dvalue < min) && !(max < dvalue))
                    value = NumberConverter.getInstance().formatDouble(format, dvalue);
                else
                {
                    String defaultValue = lookupValue(secType);

                    AppLog.logWithFlag("StudyParameterDouble(" + code + ") value '" + value + "' is out of range [" + min + " ... " + max + "], defaulting to '" + defaultValue + "'", true);
                    value = defaultValue;
                }
            }
            catch (Exception e)
            {
                String defaultValue = lookupValue(secType);

                AppLog.logWithFlag("StudyParameterDouble(" + code + ") value '" + value + "' has invalid format, defaulting to '" + defaultValue + "'", true);
                value = defaultValue;
            }

            return code + "=" + value;
        }
    }
}
