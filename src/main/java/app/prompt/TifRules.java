package app.prompt;

import app.core.ExpiryData;

/**
 * Receives a security definition answer: the valid dates and the date formats, each null when
 * the server sent none, or the error text.
 */
public interface TifRules {
    void onDefinition(ExpiryData validDates, ExpiryData dateFormats);

    void onError(String errorText);
}
