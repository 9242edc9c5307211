/*
 * Turns the pipe-delimited study and group configuration into StudyGroup objects that hold Study
 * definitions and their typed parameters. parse registers a default group under the empty id and
 * reads the groups config into groupsById. It then walks the studies config one section at a time:
 * parseToken dispatches each '#S' or '#T' marker, and each handler returns the next marker it
 * meets so parseToken can recurse on it. '#T' custom types are gathered in customTypes and are
 * attached to sec type parameters only by linkCustomTypes, after every section has been read. The
 * instance fields accumulate, so each parse needs a fresh parser, which is what
 * StudyManager.loadConfig creates.
 */
package chart;

import com.connection.util.DelimitedTokenizer;
import app.control.Control;
import chart.StudyParameter.StudyParameterDouble;
import chart.StudyParameter.StudyParameterInteger;
import chart.StudyParameter.StudyParameterSecType;
import app.core.AppLog;
import app.core.ExpiryData;
import app.core.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class StudyConfigParser
{
    // rewrites legacy short descriptions and service ids while parsing
    static public boolean legacyNames;

    // replaces the default Period parameter range in the studies config
    static public boolean injectPeriodOverride;

    // custom type code -> sec type -> allowed values
    private Hashtable<String,Hashtable<String,ExpiryData>> customTypes = new Hashtable<String, Hashtable<String, ExpiryData>>();

    /**
     * Groups in the order in which their first study was read; a configured group that never
     * receives a study never enters this list.
     */
    private List<StudyGroup> groups = new ArrayList<>();
    /**
     * Every known group by id, including the default under the empty id. A later entry with the
     * same id replaces the earlier one, so a configured group with an empty id takes over as the
     * fallback group.
     */
    private Map<String, StudyGroup> groupsById = new HashMap<>();

    /**
     * Returns the parser's own list, not a copy. A non-numeric worst line attribute or a malformed
     * bracketed range throws out of this method uncaught.
     */
    public List<StudyGroup> parse(String groupsConfig, String studiesConfig)
    {
        // This flag and its counterparts in the other steps only switch on verbose warn logging of
        // the raw input; they never change the result.
        boolean authenticating = Control.isAuthenticating();

        if (authenticating)
        {
            AppLog.warn("StudiesConfigParser.parse()");
            AppLog.warn(" groupConfig=" + groupsConfig);
            AppLog.warn(" studyConfig=" + studiesConfig);
        }

        // Studies with a missing or unknown group id fall back to this group, so it must be
        // registered before any study is parsed.
        StudyGroup defaultGroup = new StudyGroup("", "");
        groupsById.put("", defaultGroup);

        if (AppLog.isNotBlank(groupsConfig))
        {
            // Only the first token is dispatched, so the groups config must start with '#G'.
            // parseGroups2 then consumes every remaining token and returns no marker, so nothing
            // after it is parsed.
            DelimitedTokenizer groupstokenizer = new DelimitedTokenizer(groupsConfig, "|");
            if (groupstokenizer.hasMoreTokens())
                parseToken(groupstokenizer, groupstokenizer.nextToken());
        }

        String preparedStudiesConfig = applyPeriodOverride(studiesConfig);

        // The studies config must begin with a marker; any other leading token is logged and the
        // rest of the config is ignored.
        DelimitedTokenizer configTokenizer = new DelimitedTokenizer(preparedStudiesConfig, "|");
        if (configTokenizer.hasMoreTokens())
            parseToken(configTokenizer, configTokenizer.nextToken());

        // contains relies on StudyGroup.equals, which compares ids only.
        if (!defaultGroup.getStudies().isEmpty() && !groups.contains(defaultGroup))
            groups.add(defaultGroup);

        // Runs last because a '#T' section may come after the '#S' sections that refer to its
        // codes.
        linkCustomTypes();

        return groups;
    }

    // attaches the parsed custom type values to the sec type parameters
    private void linkCustomTypes()
    {
        // Type 4 is the code that StudyParameterSecType passes to its superclass. A descriptor
        // with no matching '#T' code receives null, and getChoicesFor then returns an empty choice
        // list.
        for (StudyGroup group : groups)
            for (Study study : group.getStudies())
                for (StudyParameter parameter : study.getParameters())
                    if (parameter.getType() == 4)
                    {
                        StudyParameterSecType secParameter = (StudyParameterSecType) parameter;
                        String secType = secParameter.getCustomType();
                        secParameter.setCustomValues(customTypes.get(secType));
                    }
    }

    //
    //----- parser
    //

    private final static String STUDY_TOKEN = "#S";
    private final static String CUSTOM_TYPE_TOKEN = "#T";

    private final static String GROUP_TOKEN = "#G";

    /**
     * Any token that starts with '#' ends the current section, even an unknown marker; parseToken
     * logs such a marker and stops there.
     */
    private final static String TOKEN_START = "#";

    /**
     * Recurses once per section, passing the same tokenizer along. The '#G' branch returns no
     * marker, so a groups section always ends parsing of its input.
     */
    private void parseToken(DelimitedTokenizer tokenizer, String token)
    {
        String nextToken = null;
        boolean authenticating = Control.isAuthenticating();

        if (token.equals(STUDY_TOKEN))
        {
            if (authenticating)
                AppLog.warn("STUDY_TOKEN");

            nextToken = parseStudies(tokenizer);
        }
        else if (token.equals(CUSTOM_TYPE_TOKEN))
        {
            if (authenticating)
                AppLog.warn("CUSTOM_TYPE_TOKEN");

            nextToken = parseCustomTypes2(tokenizer);
        }
        else if (token.equals(GROUP_TOKEN))
        {
            if (authenticating)
                AppLog.warn("GROUP_TOKEN");

            parseGroups2(tokenizer);
        }
        else
        {
            AppLog.logAlert("unsupported MarkerToken='" + token + "'");
        }

        if (nextToken != null)
            parseToken(tokenizer, nextToken);
    }

    /**
     * Reads alternating id and name tokens until the input ends; for example, 'G1|Trend|G2|Volume'
     * yields two groups, and a trailing id without a name is dropped. '#' tokens are not treated
     * as markers here and are read as ids or names.
     */
    private void parseGroups2(DelimitedTokenizer tokenizer)
    {
        boolean authenticating = Control.isAuthenticating();
        if (authenticating)
            AppLog.warn(" parseGroups()");
        while (tokenizer.hasMoreTokens())
        {
            String groupId = tokenizer.nextToken();
            if (authenticating)
                AppLog.warn(" groupId=" + groupId);
            if (tokenizer.hasMoreTokens())
            {
                String groupName = tokenizer.nextToken();
                if (authenticating)
                    AppLog.warn("  groupName=" + groupName);
                StudyGroup group = new StudyGroup(groupId, groupName);
                groupsById.put(groupId, group);
            }
        }
    }

    /**
     * The first token after "#S" is the study definition and every token after it is one of its
     * parameters, up to the next "#" marker. The returned marker is handed back to parseToken.
     * When the definition is malformed, the remaining tokens in that section are skipped up to the
     * next marker.
     */
    private String parseStudies(DelimitedTokenizer tokenizer)
    {
        boolean authenticating = Control.isAuthenticating();
        if (authenticating)
            AppLog.warn("parseSupportedStudyAndParameters()");

        // A '#S' at the very end of the input returns null, which ends parsing.
        if (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            if (authenticating)
                AppLog.warn(" token=" + token);
            Study study = parseStudy2(token);

                while (tokenizer.hasMoreTokens())
                {
                    String config = tokenizer.nextToken();
                    if (authenticating)
                        AppLog.warn(" config=" + config);
                    if (config.startsWith(TOKEN_START))
                    {
                        if (authenticating)
                            AppLog.warn("  TOKEN_START");
                        return config;
                    }
                    else if (study != null)
                        parseStudyParameter2(config, study);
                }
        }
        return null;
    }

    /**
     * Expects code/name/description/shortDescription, optionally followed by a fifth worst line
     * attribute, a sixth group id and a seventh service id field. For example, 'MA/Moving
     * Average/desc/MA(%PRD%)/2/trend/1;2' fills all seven. A token with fewer than four fields is
     * logged and returns null.
     */
    private Study parseStudy2(String token)
    {
        boolean authenticating = Control.isAuthenticating();
        if (authenticating)
            AppLog.warn("parseStudy() token=" + token);
        ExpiryData values = StringUtils.split(token, "/");

        if (values.size() >= 4)
        {
            String code = values.get(0);
            String name = values.get(1);
            String description = values.get(2);
            String shortDescription = values.get(3);

            if (authenticating)
                AppLog.warn(" code=" + code + "; name=" + name + "; description=" + description + "; shortDescription=" + shortDescription);

            // These rewrites run on the raw text, before StringUtils.unescape is applied when the
            // Study is constructed.
            if (legacyNames)
            {
                String placeHolder = "ChiOsc(%PSA%,%PFA%)";
                if (shortDescription.contains(placeHolder))
                    shortDescription = shortDescription.replace(placeHolder, "ChiOsc(%PSA%[,%PFA%])");

                String placeHolder2 = "CMF(%PRD%)";
                if (shortDescription.contains(placeHolder2))
                    shortDescription = shortDescription.replace(placeHolder2, "CMF([%PRD%])");
            }

            // Defaults when the optional fields are absent: attribute 0, the default group and no
            // service ids.
            int worstLineAttribute = 0;
            String group = "";
            String serviceIds = null;
            if (values.size() > 4)
            {
                String worstLineAttributeStr = values.get(4);
                if (authenticating)
                    AppLog.warn(" worstLineAttributeStr=" + worstLineAttributeStr);
                // A non-numeric fifth field throws NumberFormatException, and nothing in the
                // parser catches it.
                worstLineAttribute = Integer.parseInt(worstLineAttributeStr);

                if (values.size() > 5)
                {
                    group = values.get(5);
                    if (authenticating)
                        AppLog.warn(" group=" + group);

                    if (values.size() > 6)
                    {
                        serviceIds = values.get(6);
                        if (authenticating)
                            AppLog.warn(" serviceIds=" + serviceIds);
                    }
                }
            }

            // Runs after the seventh field is read, so it overrides any service ids from the
            // config; the name is compared before unescaping.
            if (legacyNames)
            {
                if (name.equals("Accumulation Swing Index"))
                    serviceIds = "123;234";
            }

            // An unknown group id is logged only at debug level, and the study goes to whatever
            // group is registered under the empty id.
            StudyGroup studyGroup = groupsById.get(group);
            if (studyGroup == null)
            {
                AppLog.debug("study group '" + group + "' not found");
                studyGroup = groupsById.get("");
            }

            Study study = new Study(code, StringUtils.unescape(name), StringUtils.unescape(description), StringUtils.unescape(shortDescription), worstLineAttribute, studyGroup, serviceIds);
            // The group joins the result list with its first study, which keeps the groups in
            // first-use order.
            studyGroup.addStudy(study);
            if (!groups.contains(studyGroup))
                groups.add(studyGroup);

            return study;
        }
        else
            AppLog.logAlert("unexpected Custom Type definition: '" + token + "'");
        return null;
    }

    private static void parseStudyParameter2(String config, Study study)
    {
        if (Control.isAuthenticating())
            AppLog.warn("parseStudyParameter() config: " + config);
        ExpiryData values = StringUtils.split(config, "/");
        if (values.size() >= 4)
        {
            String code = values.get(0);
            String name = values.get(1);
            String type = values.get(2);
            String defaultsStr = values.get(3);

            if (Control.isAuthenticating())
                AppLog.warn("  code: " + code + "; name: " + name + "; type: " + type + "; defaultsStr: " + defaultsStr);

            addStudyParameter2(code, name, type, parseDefaults(defaultsStr), study);
        }
        else
        {
            AppLog.logAlert("unexpected Parameter definition: '" + config + "'");
        }
    }

    /**
     * Turns 'A:5;*:9' into {A=5, *=9}; the '*' key is the fallback that StudyParameter.lookupValue
     * uses.
     */
    private static Hashtable<String,String> parseDefaults(String value)
    {
        return toMap(StringUtils.split(value, ";"));
    }

    /**
     * Splits each item at its first colon, so 'x:1:2' maps x to '1:2'. Items without a colon are
     * dropped, and a repeated key keeps its last value.
     */
    private static Hashtable<String,String> toMap(ExpiryData items)
    {
        Hashtable<String,String> map = new Hashtable<>();

        for (int i = 0; i < items.size(); i++)
        {
            String item = items.get(i);

            int separator = item.indexOf(":");
            if (separator != -1)
                map.put(item.substring(0, separator), item.substring(separator + 1));
        }

        return map;
    }

    //
    //----- interpreter
    //

    private static void addStudyParameter2(String id, String name, String descriptor, Hashtable<String, String> defaults, Study study)
    {
        // Chooses the parameter class from the descriptor. 'I' or 'D' alone gives an unbounded
        // integer or double, and 'I…]' or 'D…]' gives a bounded one. Anything else becomes a sec
        // type parameter whose custom type code is the descriptor itself.
        boolean authenticating = Control.isAuthenticating();

        if (authenticating)
            AppLog.warn("addStudyParameter() code=" + id + "; name=" + name + "; type=" + descriptor);

        StudyParameter parameter;
        // This is tested before the exact 'I' case. A descriptor such as 'IX' that fits neither
        // integer form falls through to the sec type branch.
        if (descriptor.startsWith("I") && descriptor.endsWith("]"))
        {
            parameter = parseIntegerParameter(id, name, descriptor, defaults);
        }
        else if (descriptor.equals("I"))
        {
            if (authenticating)
                AppLog.warn(" INTEGER_TOKEN");

            parameter = new StudyParameterInteger(id, name, defaults, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }
        else if (descriptor.startsWith("D") && descriptor.endsWith("]"))
        {
            parameter = parseDoubleParameter(id, name, descriptor, defaults);
        }
        else if (descriptor.equals("D"))
        {
            if (authenticating)
                AppLog.warn(" DOUBLE_TOKEN");

            parameter = new StudyParameterDouble(id, name, defaults, -Double.MAX_VALUE, Double.MAX_VALUE, "#0.0#", 0.1);
        }
        else
        {
            parameter = new StudyParameterSecType(id, name, defaults, descriptor);
        }

        // Only the bounded parsers return null, when their descriptor has too few ';' fields, as
        // with 'I[5]'.
        if (parameter != null)
            study.addParameter(parameter);
        else
            AppLog.logAlert("unexpected StudyParameter definition: code=" + id + ", name=" + name + ", type=" + descriptor + ", defaults=" + defaults);
    }

    /**
     * Reads 'D[min;max;format;step]'. For example, 'D[0;10;#0.00;0.25]' splits into 'D[0', '10',
     * '#0.00' and '0.25]', giving min 0, max 10, format '#0.00' and step 0.25. An empty min or max
     * means unbounded.
     */
    protected static StudyParameter parseDoubleParameter(String id, String name, String descriptor, Hashtable<String, String> defaults)
    {
        if (Control.isAuthenticating())
            AppLog.warn(" DOUBLE_TOKEN [] type=" + descriptor);

        StudyParameter parameter = null;
        ExpiryData values = StringUtils.split(descriptor, ";");
        if (values.size() >= 4)
        {
            try
            {
                // substring(2) drops the two-character prefix, and the step loses its last
                // character as the closing bracket; a fifth field is ignored.
                String minStr = values.get(0).substring(2);
                String maxStr = values.get(1);
                String format = values.get(2);
                String stepStr = values.get(3);
                stepStr = stepStr.substring(0, stepStr.length() - 1);
                double min = minStr.length() == 0 ? -Double.MAX_VALUE : Double.parseDouble(minStr);
                double max = maxStr.length() == 0 ? Double.MAX_VALUE : Double.parseDouble(maxStr);
                double step = Double.parseDouble(stepStr);

                if (Control.isAuthenticating())
                    AppLog.warn("  minStr=" + minStr + "; maxStr=" + maxStr + "; format=" + format + "; stepStr=" + stepStr + "; stepStr'=" + stepStr + "; min=" + min + "; max=" + max + "; step=" + step);

                parameter = new StudyParameterDouble(id, name, defaults, min, max, format, step);
            }
            catch (NumberFormatException e)
            {
                throw new RuntimeException("Invalid study parameter type '" + descriptor + "': " + e);
            }
        }
        return parameter;
    }

    /**
     * Reads 'I[min;max]'. For example, 'I[5;1000]' splits into 'I[5' and '1000]', giving min 5 and
     * max 1000, while 'I[;]' gives the full int range.
     */
    protected static StudyParameter parseIntegerParameter(String id, String name, String descriptor, Hashtable<String, String> defaults)
    {
        if (Control.isAuthenticating())
            AppLog.warn(" INTEGER_TOKEN [] type=" + descriptor);

        StudyParameter parameter = null;
        ExpiryData values = StringUtils.split(descriptor, ";");
        if (values.size() >= 2)
        {
            try
            {
                String minStr = values.get(0).substring(2);
                String maxStr = values.get(1);
                // Only the second field is read for max, with its last character dropped as the
                // closing bracket.
                maxStr = maxStr.substring(0, maxStr.length() - 1);
                int min = minStr.length() == 0 ? Integer.MIN_VALUE : Integer.parseInt(minStr);
                int max = maxStr.length() == 0 ? Integer.MAX_VALUE : Integer.parseInt(maxStr);

                if (Control.isAuthenticating())
                    AppLog.warn("  minStr=" + minStr + "; maxStr=" + maxStr + "; maxStr'=" + maxStr + "; min=" + min + "; max=" + max);

                parameter = new StudyParameterInteger(id, name, defaults, min, max);
            }
            catch (NumberFormatException e)
            {
                throw new RuntimeException("Invalid study parameter type '" + descriptor + "'" + e);
            }
        }
        return parameter;
    }

    /**
     * Each token up to the next marker is one custom type entry; returns that marker, or null at
     * the end of the input.
     */
    private String parseCustomTypes2(DelimitedTokenizer tokenizer)
    {
        boolean authenticating = Control.isAuthenticating();
        if (authenticating)
            AppLog.warn("parseCustomTypes()");
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            if (authenticating)
                AppLog.warn(" token=" + token);
            if (token.startsWith(TOKEN_START))
                return token;
            else
                parseCustomType2(token);
        }

        return null;
    }

    private void parseCustomType2(String token)
    {
        if (Control.isAuthenticating())
            AppLog.warn("parseCustomType() token=" + token);
        ExpiryData values = StringUtils.split(token, "/");
        if (values.size() >= 3)
        {
            String code = values.get(0);
            String secType = values.get(1);
            String listStr = values.get(2);

            if (Control.isAuthenticating())
                AppLog.warn(" code=" + code + "; secType=" + secType + "; valuesStr=" + listStr);

            putCustomType(code, secType, StringUtils.split(listStr, ";"));
        }
        else
            AppLog.logAlert("unexpected Custom Type definition: '" + token + "'");
    }

    /**
     * One code may appear in several entries, one per sec type; a repeated code and sec type pair
     * keeps its last values list.
     */
    private void putCustomType(String customType, String secType, ExpiryData customValues)
    {
        Hashtable<String,ExpiryData> customTypeData = customTypes.get(customType);
        if (customTypeData == null)
        {
            customTypeData = new Hashtable<>();
            customTypes.put(customType, customTypeData);
        }

        customTypeData.put(secType, customValues);
    }

    //
    //----- code updates
    //

    private static String applyPeriodOverride(String studiesConfig)
    {
        // Off unless the static flag is set. When it is on, every occurrence written exactly as
        // the def text has its minimum raised from 1 to 5, and any other spelling of the Period
        // parameter is left untouched.
        if (!injectPeriodOverride)
            return studiesConfig;

        AppLog.logAlert("studyConfig injected");
        String def = "PRD/Period/I[1;1000]/*:9";
        String override = "PRD/Period/I[5;1000]/*:9";

        studiesConfig = studiesConfig.replace(def, override);

        return studiesConfig;
    }

}
