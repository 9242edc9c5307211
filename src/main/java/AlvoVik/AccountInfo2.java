/*
 * Immutable holder for one direct debit account, filled by ApiSession.getDirectDebitRequests from
 * each entry of the server's DIRECT_DEBIT_ACCOUNTS reply.
 */
package AlvoVik;

/**
 * An account for direct debits and check deposits, with its requests and checks.
 */
public class AccountInfo2 {
    public final String name;
    public final String accountId;
    public final String currency;
    public final boolean active;
    /**
     * Read from the account's CHECK_SCAN_ENABLED key.
     */
    public final boolean checkDepositEnabled;
    /**
     * Integer.MAX_VALUE when the reply gives no MAX_REQUESTS.
     */
    public final int maxRequests;
    /**
     * getDirectDebitRequests passes empty arrays, not null, when REQUESTS or CHECKS are missing.
     */
    public final RequestInfo[] requests;
    public final CheckRequest[] checks;

    public AccountInfo2(String name, String accountId, String currency, boolean active, boolean checkDepositEnabled,
                        int maxRequests, RequestInfo[] requests, CheckRequest[] checks) {
        this.name = name;
        this.accountId = accountId;
        this.currency = currency;
        this.active = active;
        this.checkDepositEnabled = checkDepositEnabled;
        this.maxRequests = maxRequests;
        // The arrays are stored as given, so their elements stay changeable despite final.
        this.requests = requests;
        this.checks = checks;
    }
}
