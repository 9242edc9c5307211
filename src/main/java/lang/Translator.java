package lang;

/**
 * Gives the texts of the keys of the logic's templates in the platform's language; null for a key it doesn't know.
 * The fallback calls look in the texts kept for the keys that the main ones lack.
 */
public interface Translator {
    String translate(String key);

    String translateFormat(String key, Object... args);

    String translateFallback(String key);

    String translateFallbackFormat(String key, Object... args);
}
