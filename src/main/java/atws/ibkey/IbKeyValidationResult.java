/*
 * Fixed set of validation outcomes, each carrying a localized error message read through the
 * Labeled interface; VALID carries none.
 */
package atws.ibkey;

import atws.shared.ResourceIds.StringIds;
import atws.shared.localization.AppResources;

import com.ib.ibkey.Labeled;

/**
 *   Authentication validation result
 */
public class IbKeyValidationResult implements Labeled {
    /**
     * Null for VALID, so toText returns null when there is no error.
     */
    private String message;

    public static final IbKeyValidationResult VALID = new IbKeyValidationResult(null);
    /**
     * Each message is looked up once, when the class initializes, so every constant keeps the text
     * that was current at that moment.
     */
    public static final IbKeyValidationResult ERROR_MIN_LENGTH_1 = new IbKeyValidationResult(AppResources.getString(StringIds.IBKEY_VALIDATION_ERROR_MIN_LENGTH_1));
    public static final IbKeyValidationResult ERROR_MIN_LENGTH_4 = new IbKeyValidationResult(AppResources.getString(StringIds.IBKEY_VALIDATION_ERROR_MIN_LENGTH_4));
    public static final IbKeyValidationResult ERROR_MIN_LENGTH_6 = new IbKeyValidationResult(AppResources.getString(StringIds.IBKEY_VALIDATION_ERROR_MIN_LENGTH_6));
    public static final IbKeyValidationResult ERROR_REQUIRE_NUMBER = new IbKeyValidationResult(AppResources.getString(StringIds.IBKEY_VALIDATION_ERROR_REQUIRE_NUMBER));
    public static final IbKeyValidationResult ERROR_CONSECUTIVE = new IbKeyValidationResult(AppResources.getString(StringIds.IBKEY_VALIDATION_ERROR_CONSECUTIVE));
    public static final IbKeyValidationResult ERROR_MATCH = new IbKeyValidationResult(AppResources.getString(StringIds.IBKEY_VALIDATION_ERROR_MATCH));
    public static final IbKeyValidationResult ERROR_PIN_SHOULD_NOT_MATCH = new IbKeyValidationResult(AppResources.getString(StringIds.IBKEY_VALIDATION_PIN_SHOULD_NOT_MATCH));
    public static final IbKeyValidationResult ERROR_GREATER_THAN_ZERO = new IbKeyValidationResult(AppResources.getString(StringIds.IBKEY_VALIDATION_ERROR_GREATER_THAN_ZERO));

    /**
     * Private, so only the constants above exist and callers can compare results by identity.
     */
    private IbKeyValidationResult(String s) {
        message = s;
    }

    @Override
    public String toText() {
        return message;
    }
}
