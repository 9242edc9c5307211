/*
 * Maps each ResultCode to the string resource ids for its error title and message and to a retry
 * flag, filled once in a static block and served through the three overridden build hooks. Three
 * arrays indexed by the enum ordinal hold the data, sized to the number of codes so every constant
 * has a slot. Every title defaults to the generic error string and every code defaults to
 * retryable; only codes given an explicit message id get one, and the others keep 0 as their
 * message id.
 */
package atws.ibkey;

import AlvoVik.ResultCode;
import atws.shared.ResourceIds.StringIds;
import com.ib.ibkey.IbKeyResult;

import java.util.Arrays;

public class IbKeyErrorEntry extends IbKeyResult {

    /**
     * Indexed by ResultCode ordinal; the assignments below address codes by name, so they follow
     * the enum if its constants are reordered.
     */
    private static final int[] errorTitles = new int[ResultCode.values().length];
    /**
     * Codes with no assignment below keep the default int 0, which buildDetail passes to
     * formatString unchanged.
     */
    private static final int[] errorMessages = new int[ResultCode.values().length];
    /**
     * Boolean arrays start all false, so the Arrays.fill below is what makes retry the default.
     */
    private static final boolean[] retryable = new boolean[ResultCode.values().length];

    static {
        // Every code gets the generic ERROR title; only CONNECTION_TIMED_OUT overrides it further
        // down.
        Arrays.fill(errorTitles, StringIds.ERROR);
        // The codes later set to false are SRPINIT_LOOP_SAFEGUARD, CLIENT_SERVER_M2_MISMATCH,
        // PHONE_DATA_NOT_SET, M1_REJECTED, SE_SMS_NOT_VALIDATED, SECOND_FACTOR_AUTH_FAILED and
        // NO_NETWORK_CONNECTIVITY.
        Arrays.fill(retryable, true);
        // Each assignment names its code, so the order of these lines does not matter; a code
        // listed twice would keep its last id.
        errorMessages[ResultCode.ERROR.ordinal()] = StringIds.IBKEY_ERROR_ERROR;
        errorMessages[ResultCode.SERVER_ERROR.ordinal()] = StringIds.IBKEY_ERROR_SERVER_ERROR;
        errorMessages[ResultCode.NO_SERVER_ENVIRONMENT.ordinal()] = StringIds.IBKEY_ERROR_NO_SERVER_ENVIRONMENT;  
        errorMessages[ResultCode.SERVER_INVALID_VERSION.ordinal()] = StringIds.IBKEY_ERROR_SERVER_INVALID_VERSION;
        // For non-retryable codes the false flag sits on the same line as the message, keeping
        // both settings together when the code is edited.
        errorMessages[ResultCode.SRPINIT_LOOP_SAFEGUARD.ordinal()] = StringIds.IBKEY_ERROR_SRPINIT_LOOP_SAFEGUARD; retryable[ResultCode.SRPINIT_LOOP_SAFEGUARD.ordinal()] = false;
        errorMessages[ResultCode.CLIENT_SERVER_M2_MISMATCH.ordinal()] = StringIds.IBKEY_ERROR_CLIENT_SERVER_M2_MISMATCH; retryable[ResultCode.CLIENT_SERVER_M2_MISMATCH.ordinal()] = false;
        errorMessages[ResultCode.UNKNOWN_SECOND_FACTOR_TYPE.ordinal()] = StringIds.IBKEY_ERROR_UNKNOWN_SECOND_FACTOR_TYPE;
        errorMessages[ResultCode.USER_NOT_ALLOWED.ordinal()] = StringIds.IBKEY_ERROR_USER_NOT_ALLOWED;
        errorMessages[ResultCode.INVALID_CHALLENGE_RESPONSE.ordinal()] = StringIds.IBKEY_ERROR_INVALID_CHALLENGE_RESPONSE;
        errorMessages[ResultCode.INVALID_COUNTRY_CODE.ordinal()] = StringIds.IBKEY_ERROR_INVALID_COUNTRY_CODE;
        errorMessages[ResultCode.PHONE_DATA_NOT_SET.ordinal()] = StringIds.IBKEY_ERROR_PHONE_DATA_NOT_SET; retryable[ResultCode.PHONE_DATA_NOT_SET.ordinal()] = false;
        errorMessages[ResultCode.MISSING_MODULUS_OR_EXPONENT.ordinal()] = StringIds.IBKEY_ERROR_MISSING_MODULUS_OR_EXPONENT;
        errorMessages[ResultCode.ACTIVATION_FAILED.ordinal()] = StringIds.IBKEY_ERROR_ACTIVATION_FAILED;
        errorMessages[ResultCode.ACTIVATION_FAILED_OCRA.ordinal()] = StringIds.IBKEY_ERROR_ACTIVATION_FAILED_OCRA;
        errorMessages[ResultCode.PIN_CHANGE_FAILED.ordinal()] = StringIds.IBKEY_ERROR_PIN_CHANGE_FAILED;
        errorMessages[ResultCode.MAX_LOGINS_REACHED.ordinal()] = StringIds.IBKEY_ERROR_MAX_LOGINS_REACHED;
        errorMessages[ResultCode.DC_01_INSUFFCIENT_FUNDS.ordinal()] = StringIds.IBKEY_ERROR_DC_01_INSUFFCIENT_FUNDS;
        errorMessages[ResultCode.CV_103_HMAC_FAILED.ordinal()] = StringIds.IBKEY_ERROR_CV_103_HMAC_FAILED;
        errorMessages[ResultCode.INIT_RECOVER_DATA_AUTH_LOSS_FALSE.ordinal()] = StringIds.IBKEY_ERROR_INIT_RECOVER_DATA_AUTH_LOSS_FALSE;
        errorMessages[ResultCode.FAILED_TO_SAVE_DATA.ordinal()] = StringIds.IBKEY_ERROR_FAILED_TO_SAVE_DATA;
        errorMessages[ResultCode.FAILED_TO_READ_DATA.ordinal()] = StringIds.IBKEY_ERROR_FAILED_TO_READ_DATA;
        errorMessages[ResultCode.APP_NOT_ACTIVATED.ordinal()] = StringIds.IBKEY_ERROR_APP_NOT_ACTIVATED;
        // UUID_CHANGED takes a recovery string id rather than one from the IBKEY_ERROR group.
        errorMessages[ResultCode.UUID_CHANGED.ordinal()] = StringIds.IBKEY_RECOVERY_UUID_CHANGED;
        errorMessages[ResultCode.COULD_NOT_VERIFY_CHALLENGE.ordinal()] = StringIds.IBKEY_ERROR_COULD_NOT_VERIFY_CHALLENGE;
        errorMessages[ResultCode.INCOMPLETE_SERVER_RESPONSE.ordinal()] = StringIds.IBKEY_ERROR_INCOMPLETE_SERVER_RESPONSE;
        errorMessages[ResultCode.INVALID_SEAMLESS_AUTH_URL.ordinal()] = StringIds.IBKEY_ERROR_INVALID_SEAMLESS_AUTH_URL;
        errorMessages[ResultCode.NO_DATA_DELIVERY_MSG_FOUND.ordinal()] = StringIds.IBKEY_ERROR_NO_DATA_DELIVERY_MSG_FOUND;
        errorMessages[ResultCode.M1_REJECTED.ordinal()] = StringIds.IBKEY_ERROR_M1_REJECTED; retryable[ResultCode.M1_REJECTED.ordinal()] = false;
        errorMessages[ResultCode.DC_99_UNABLE_TO_CREDIT_CHECK.ordinal()] = StringIds.IBKEY_ERROR_DC_99_UNABLE_TO_CREDIT_CHECK;
        errorMessages[ResultCode.DC_100_SYSTEM_ERROR.ordinal()] = StringIds.IBKEY_ERROR_DC_100_SYSTEM_ERROR;
        errorMessages[ResultCode.DC_101_INVALID_IB_KEY.ordinal()] = StringIds.IBKEY_ERROR_DC_101_INVALID_IB_KEY;
        errorMessages[ResultCode.DC_102_INVALID_PRN.ordinal()] = StringIds.IBKEY_ERROR_DC_102_INVALID_PRN;
        errorMessages[ResultCode.DC_103_INVALID_HMAC.ordinal()] = StringIds.IBKEY_ERROR_DC_103_INVALID_HMAC;
        errorMessages[ResultCode.SE_WEB_SERVER_ERROR.ordinal()] = StringIds.IBKEY_ERROR_SE_WEB_SERVER_ERROR;
        errorMessages[ResultCode.CV_100_SERVER_EXCEPTION.ordinal()] = StringIds.IBKEY_ERROR_CV_100_SERVER_EXCEPTION;
        errorMessages[ResultCode.CV_101_INVALID_IB_KEY.ordinal()] = StringIds.IBKEY_ERROR_CV_101_INVALID_IB_KEY;
        errorMessages[ResultCode.SEAMLESS_FROM_TWS_INCOMPLETE.ordinal()] = StringIds.IBKEY_ERROR_SEAMLESS_FROM_TWS_INCOMPLETE;
        errorMessages[ResultCode.SEAMLESS_FROM_TWS_NO_VERIFIER.ordinal()] = StringIds.IBKEY_ERROR_SEAMLESS_FROM_TWS_NO_VERIFIER;
        errorMessages[ResultCode.SEAMLESS_FROM_TWS_INVALID_CALLBACK.ordinal()] = StringIds.IBKEY_ERROR_SEAMLESS_FROM_TWS_INVALID_CALLBACK;
        errorMessages[ResultCode.NO_INPUT_PIN.ordinal()] = StringIds.IBKEY_ERROR_NO_INPUT_PIN;
        errorMessages[ResultCode.SE_UNKNOWN_USER.ordinal()] = StringIds.IBKEY_ERROR_SE_UNKNOWN_USER;
        errorMessages[ResultCode.SE_SMS_NOT_VALIDATED.ordinal()] = StringIds.IBKEY_ERROR_SE_SMS_NOT_VALIDATED; retryable[ResultCode.SE_SMS_NOT_VALIDATED.ordinal()] = false;
        errorMessages[ResultCode.APP_NOT_ACTIVE.ordinal()] = StringIds.IBKEY_ERROR_APP_NOT_ACTIVE;
        errorMessages[ResultCode.SE_USER_LOCKED_OUT.ordinal()] = StringIds.IBKEY_ERROR_SE_USER_LOCKED_OUT;
        errorMessages[ResultCode.APP_ALREADY_ACTIVE.ordinal()] = StringIds.IBKEY_ERROR_APP_ALREADY_ACTIVE;
        errorMessages[ResultCode.SECOND_FACTOR_AUTH_FAILED.ordinal()] = StringIds.IBKEY_ERROR_SECOND_FACTOR_AUTH_FAILED; retryable[ResultCode.SECOND_FACTOR_AUTH_FAILED.ordinal()] = false;
        errorMessages[ResultCode.SEAMLESS_AUTH_EXPIRED.ordinal()] = StringIds.IBKEY_ERROR_SEAMLESS_AUTH_EXPIRED;
        errorMessages[ResultCode.NO_NETWORK_CONNECTIVITY.ordinal()] = StringIds.IBKEY_ERROR_NO_NETWORK_CONNECTIVITY; retryable[ResultCode.NO_NETWORK_CONNECTIVITY.ordinal()] = false;
        errorMessages[ResultCode.INVALID_USER_TOKEN.ordinal()] = StringIds.IBKEY_ERROR_INVALID_USER_TOKEN;
        // The only code with its own title; its title and message ids are set on separate lines.
        errorTitles[ResultCode.CONNECTION_TIMED_OUT.ordinal()] = StringIds.IBKEY_ERROR_CONNECTION_TIMED_OUT_TITLE;
        errorMessages[ResultCode.CONNECTION_TIMED_OUT.ordinal()] = StringIds.IBKEY_ERROR_CONNECTION_TIMED_OUT;
        errorMessages[ResultCode.HTTP_CONNECTION_FAILED.ordinal()] = StringIds.IBKEY_ERROR_HTTP_CONNECTION_FAILED;
        errorMessages[ResultCode.INVALID_JSON_RESPONSE.ordinal()] = StringIds.IBKEY_ERROR_INVALID_JSON_RESPONSE;
        
        // Only the expired request gets a specific message; the other direct-debit codes fall back
        // to the generic IBKEY_ERROR_ERROR message.
        errorMessages[ResultCode.DIRECT_DEBIT_REQUEST_EXPIRED.ordinal()] = StringIds.IBKEY_ERROR_DD_REQUEST_EXPIRED;
        errorMessages[ResultCode.DIRECT_DEBIT_INVALID_REQUEST_ID.ordinal()] = StringIds.IBKEY_ERROR_ERROR;
        errorMessages[ResultCode.DIRECT_DEBIT_NO_EXISTING_SESSION.ordinal()] = StringIds.IBKEY_ERROR_ERROR;

        // The check-scan code also uses the generic message.
        errorMessages[ResultCode.CHECK_SCAN_ERROR.ordinal()] = StringIds.IBKEY_ERROR_ERROR;
    }

    public IbKeyErrorEntry(ResultCode returnCode) {
        // Holds no state of its own; the code is handed to the IbKeyResult constructor.
        super(returnCode);
    }
    
    @Override
    protected String buildDetail(ResultCode returnCode) {
        // Looks up the message id by ordinal and passes the literal tokens ${mobileTws}, ${keyApp}
        // and ${supportContacts}, in that order, as the format arguments.
        return atws.shared.localization.AppResources.formatString(errorMessages[returnCode.ordinal()], new String[] {"${mobileTws}","${keyApp}", "${supportContacts}"});
    }

    @Override
    protected String buildLabel(ResultCode returnCode) {
        // Resolves the title id for the code; every code but CONNECTION_TIMED_OUT resolves to the
        // generic ERROR string.
        return atws.shared.localization.AppResources.getString(errorTitles[returnCode.ordinal()]);
    }

    @Override
    protected boolean isRetryableFor(ResultCode returnCode) {
        // True unless the code is one of the seven marked non-retryable in the static block;
        // M1_REJECTED gives false, SERVER_ERROR gives true.
        return retryable[returnCode.ordinal()];
    }
}
