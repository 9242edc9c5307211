/*
 * Runs one report exchange: it loads the stored keys, runs the init request, posts REPORT with the
 * keys' serial number and the SHA-1 hex of the device uuid, stores the account and feature data of
 * the reply as preference strings, then hands the accounts to the callback. Failures end in
 * onError with a ResultCode, except when the init step returns false, where this method returns
 * without calling the callback itself.
 */
package AlvoVik;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reports the device's keys to the server and keeps the account data that the server answers with.
 */
final class MigrationReporter {

    private final ApiSession appState;
    /**
     * Owned by this reporter, so the init request and the REPORT go through one client and share
     * the cookies it keeps.
     */
    private final HttpClient httpClient = new HttpClient();

    MigrationReporter(ApiSession appState) {
        this.appState = appState;
    }

    void reportToServer2(boolean debugLogs, String token, String uuid, MigrationCallback callback) {
        Logger2 logger2 = appState.environment;
        PreferenceStore prefs = appState.preferences;
        try {
            JSONObject keys = PhoneAuthUtils.readKeys(debugLogs, token, uuid, appState.fileStorage, prefs, logger2);
            // A null result ends the report before any request is sent.
            if (keys == null) {
                callback.onError(ResultCode.FAILED_TO_READ_DATA);
                return;
            }
            if (!OrderMessageParser.runInitRequest2(debugLogs, "REPORT", logger2, httpClient, appState, callback)) return;
            // getString throws when the stored keys lack serialNo, which the catch below turns
            // into ResultCode.ERROR.
            String response = httpClient.report(debugLogs, keys.getString("serialNo"), Digests.hash("SHA-1", uuid),
                    appState.mgmtUrl, logger2);
            if (debugLogs) logger2.log("Key Reporter", 2, "reportResponse: " + response);

            // Server errors are mapped to a ResultCode and logged at level 4 even when debug
            // logging is off.
            if (appState.hasErrorInResponse(response)) {
                ResultCode error = ApiSession.mapServerError(appState.getErrorFromResponse(response));
                logger2.log("Key Reporter", 4, "reportResponse: " + response);
                callback.onError(error);
                return;
            }

            JSONObject report = new JSONObject(response);
            JSONArray cards = report.optJSONArray("DEBIT_CARDS");
            JSONArray merchants = report.optJSONArray("DC_MERCHANTS");
            JSONArray checkScanAccounts = report.optJSONArray("CHECK_SCAN_ACCOUNTS");
            JSONArray debitAccounts = report.optJSONArray("DIRECT_DEBIT_ACCOUNTS");
            // optBoolean gives false for a missing field, so an absent flag reads as unavailable.
            boolean bankingAvailable = report.optBoolean("BANKING_AVAILABLE");
            boolean checkDepositAvailable = report.optBoolean("CHECK_SCAN_AVAILABLE");
            boolean directDepositAvailable = report.optBoolean("DIRECT_DEBIT_AVAILABLE");

            // Flags are stored as the text "true" or "false". HAS_ASSOCIATED_DEBIT_CARD is true
            // only when DEBIT_CARDS is present and non-empty; the four arrays are written only
            // when present, so an absent one leaves its earlier stored value in place.
            prefs.putString("BANKING_AVAILABLE", String.valueOf(bankingAvailable));
            prefs.putString("CHECK_SCAN_AVAILABLE", String.valueOf(checkDepositAvailable));
            prefs.putString("DIRECT_DEBIT_AVAILABLE", String.valueOf(directDepositAvailable));
            prefs.putString("HAS_ASSOCIATED_DEBIT_CARD", String.valueOf(cards != null && cards.length() > 0));
            if (cards != null) prefs.putString("DEBIT_CARDS", cards.toString());
            if (merchants != null) prefs.putString("DC_MERCHANTS", merchants.toString());
            if (checkScanAccounts != null) prefs.putString("CHECK_SCAN_ACCOUNTS", checkScanAccounts.toString());
            if (debitAccounts != null) prefs.putString("DIRECT_DEBIT_ACCOUNTS", debitAccounts.toString());
            // Wall-clock milliseconds of this successful report.
            prefs.putString("LAST_REPORTED_AT", String.valueOf(System.currentTimeMillis()));

            // The callback's cards, merchants and deposit accounts come from these lookups, not
            // from the arrays parsed above; only the direct debit accounts below are built
            // straight from the reply.
            ArrayList<AccountInfo> bankingAccounts = appState.getStoredDebitCards2(debugLogs, logger2);
            ArrayList<DebitCardMerchant> dcMerchants = appState.getDcMerchantsLocal(debugLogs, logger2);
            IbAccount[] directDepositAccounts = ApiSession.getCheckScanAccountsLocal2(debugLogs, logger2);

            // Stays null when the reply has no DIRECT_DEBIT_ACCOUNTS. A missing NAME, ACCOUNT_ID
            // or CURRENCY becomes an empty string, a missing ACTIVE false, and a missing
            // MAX_REQUESTS Integer.MAX_VALUE; every account gets the report's check deposit flag.
            AccountInfo2[] accounts = null;
            if (debitAccounts != null) {
                accounts = new AccountInfo2[debitAccounts.length()];
                for (int i = 0; i < accounts.length; i++) {
                    JSONObject account = debitAccounts.getJSONObject(i);
                    accounts[i] = new AccountInfo2(account.optString("NAME"), account.optString("ACCOUNT_ID"),
                            account.optString("CURRENCY"), account.optBoolean("ACTIVE"), checkDepositAvailable,
                            account.optInt("MAX_REQUESTS", Integer.MAX_VALUE), null, null);
                }
            }

            callback.onAccountsLoaded(bankingAvailable, bankingAccounts, dcMerchants, checkDepositAvailable,
                    directDepositAvailable, accounts, report.optBoolean("DIRECT_DEPOSIT_ENABLED"), directDepositAccounts);
        } catch (Exception ex) {
            logger2.log("Key Reporter", 4, "reportToServer() hit an exception in execution");
            logger2.logError("Key Reporter", "Exception: ", ex);
            callback.onError(ResultCode.ERROR);
        }
    }
}
