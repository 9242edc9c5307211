/*
 * Fixed list of security-type scopes, plus NONE, which stands for all types. getScopeName gives
 * the code sent for a scope ("*" for NONE), while toString gives the display text. fromName maps a
 * type code back to a scope and falls back to NONE whenever nothing matches.
 */
package alerts2;

import app.prompt.SecType;
import text.TextTemplates;

public class AlertScope {

    private static final String ALL_LABEL = TextTemplates.getTemplate(TextTemplates.SCOPE_ALL);

    /**
     * Scope with no security type. It stands for all types and is the fallback result of fromName.
     */
    private static final AlertScope NONE = new AlertScope(null);

    /**
     * Only Option and FutOpt carry their own display text; every other entry shows its security
     * type's label.
     */
    private static final AlertScope[] SCOPES = new AlertScope[]{
                                                         NONE
                                                        , new AlertScope(SecType.STOCK)
                                                        , new AlertScope(SecType.OPTION, "Option")
                                                        , new AlertScope(SecType.FUTURE)
                                                        , new AlertScope(SecType.FOREX)
                                                        , new AlertScope(SecType.FUTURES_OPTION, "FutOpt")
                                                        , new AlertScope(SecType.CFD)
                                                        , new AlertScope(SecType.WARRANT)
                                                        , new AlertScope(SecType.FORWARD)
                                                        , new AlertScope(SecType.SBL)
                                                    };

    private SecType scopeType;
    private String scopeName;

    private AlertScope(SecType scopeType, String scopeName) {
        this.scopeType = scopeType;
        this.scopeName = scopeName;
    }

    private AlertScope(SecType scopeType) {
        this(scopeType, null);
    }

    public String getScopeName() {
        // NONE is written as the wildcard "*"; every other scope uses its security type's code.
        if (scopeType == null) {
            return "*";
        }

        return scopeType.getCode();
    }

    public String toString() {
        if (scopeType == null) {
            return ALL_LABEL;
        }

        if (scopeName != null) {
            return scopeName;
        }

        return scopeType.getLabel();
    }

    /**
     * Null or the all-types label return NONE without searching. Otherwise the first scope whose
     * type matches the code is returned, and unmatched text also gives NONE.
     */
    public static AlertScope fromName(String full) {
        AlertScope scope = NONE;
        if (full != null && !full.equals(ALL_LABEL))
            for (int i = 0; i < SCOPES.length; i++) {
                // The null check skips NONE, which has no type to match.
                if (SCOPES[i].scopeType != null && SCOPES[i].scopeType.matchesCode(full)) {
                    return SCOPES[i];
                }
            }
        return scope;
    }

    /**
     * values and getSelectableValues return the same shared array.
     */
    public static AlertScope[] values() {
        return SCOPES;
    }

    /** The scopes offered for choice, NONE first. */
    public static AlertScope[] getSelectableValues() {
        return SCOPES;
    }

    /** The text shown for the scope and stored as a trade condition's value. */
    public String getLabel() {
        return toString();
    }

}
