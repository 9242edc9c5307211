package auth;

/**
 * Capability ids that a login request carries when the client supports the feature
 * (BaseClient.getCapabilities); they follow the ids of Capabilities.
 */
public final class AuthCapability {
    public static final int SSL = 81;
    public static final int BULLETINS = 82;
    public static final int BULLETINS_TOKEN = 83;
    public static final int DSA = 84;
    public static final int COMPLEX_STUDIES = 85;
    public static final int DSA_SMS = 86;
    public static final int DEBUG_LOG = 87;
    public static final int ACCOUNT_ON_DEMAND = 88;
    public static final int POSITION_CONTEXT = 89;
    public static final int PRICE_ALGO = 90;
    public static final int CCP_SCANNERS = 91;
    public static final int FX_CONVERSION = 92;
    public static final int LITE_USER = 93;
    public static final int MANUAL_ORDER_TIME = 94;
    public static final int MANUAL_ORDER_TIME_2 = 95;
    public static final int FRACTIONAL_SIZE = 96;
    public static final int CASH_QTY = 97;
    public static final int WEB_NEWS = 98;
    public static final int KEY_PROFILE = 99;
}
