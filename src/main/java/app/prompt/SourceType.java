/*
 * Keeps a registry of source types keyed by SecType code, filled as each instance is constructed.
 * The three constants are registered when the class initializes, and fromKey resolves a key to one
 * of them.
 */
package app.prompt;

import app.core.AppLog;
import text.TextTemplates;

import java.util.Hashtable;

public class SourceType {
    /**
     * This must stay above the constants: static fields initialize in text order, and each
     * constructor writes to the registry, which would otherwise still be null.
     */
    private static final Hashtable<String, SourceType> registry = new Hashtable<>();

    public static final SourceType DEFAULT = new SourceType(SecType.OPTION.getCode(), TextTemplates.get(TextTemplates.OPTION_LABEL));
    public static final SourceType SECONDARY = new SourceType(SecType.FUTURE.getCode(), TextTemplates.get(TextTemplates.FUTURE_LABEL));
    public static final SourceType TERTIARY = new SourceType(SecType.FUTURES_OPTION.getCode(), TextTemplates.get(TextTemplates.FUTURES_OPTION_LABEL));

    private final String key;
    private final String label;
    private final String displayName;

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    private SourceType(String key, String defaultLabel) {
        this(key, defaultLabel, defaultLabel);
    }

    /**
     * A later instance with the same key replaces the earlier one in the registry.
     */
    private SourceType(String key, String altLabel, String displayName) {
        this.key = key;
        this.label = altLabel;
        this.displayName = displayName;
        registry.put(key, this);
    }

    /**
     * Empty or unregistered keys fall back to DEFAULT, so the result is never null.
     */
    public static SourceType fromKey(String key) {
        if (AppLog.isEmpty(key))
            return DEFAULT;
        else {
            SourceType result = registry.get(key);
            return result == null ? DEFAULT : result;
        }
    }

    @Override
    public String toString() {
        return key;
    }

    public boolean isSecondary() {
        // SourceType does not override equals, so this is an identity check against the constant.
        return SECONDARY.equals(this);
    }

    public boolean isTertiary() {
        return TERTIARY.equals(this);
    }
}
