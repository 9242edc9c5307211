/*
 * Fixed set of account data kinds, each with a display title, a one-letter code sent with the
 * allocation request, and a loading text built from the title. The four shared instances serve as
 * identity keys in AccountDataStore, and the constructor is protected, so no other instances come
 * from outside the package or subclasses.
 */
package app.accountdata;

import app.core.StringUtils;
import text.TextTemplates;

/**
 * Типы данных аккаунта, например: "B" - balances, "M" - margins.
 */
public class AccountDataType {

    public static final AccountDataType keysType = new AccountDataType(TextTemplates.getText(TextTemplates.KEYS_TITLE), "K");
    public static final AccountDataType futuresType = new AccountDataType(TextTemplates.getText(TextTemplates.FUTURES_TITLE), "F");
    public static final AccountDataType marginType = new AccountDataType(TextTemplates.getText(TextTemplates.MARGIN_TITLE), "M");
    public static final AccountDataType balancesType = new AccountDataType(TextTemplates.getText(TextTemplates.BALANCES_TITLE), "B");
    public static final AccountDataType[] ALL_TYPES = {
            balancesType,
            marginType,
            futuresType,
            keysType
    };
    private final String title;
    private final String code; // используется для обращения к данным
    private final String loadingMessage;

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    protected AccountDataType(String title, String code) {
        this.title = title;
        this.code = code;
        // Built once, e.g. the loading prefix, a space, the title and three dots; titles are read
        // from TextTemplates when the class is initialised.
        loadingMessage = StringUtils.concat(TextTemplates.getText(TextTemplates.LOADING_PREFIX), " ", getTitle(), "...");
    }

    public String getLoadingMessage() {
        return loadingMessage;
    }


}
