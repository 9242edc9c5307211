package app.control;

import fields.FieldIds;

/**
 * Values that the session takes as given.
 */
public class Defaults {
    /**
     * The field whose bit in the request filter of a login reply marks the login as filtered out
     * by the server: trading restrictions.
     */
    public static final Integer FILTER_CODE = FieldIds.TRADING_RESTRICTIONS;
}
