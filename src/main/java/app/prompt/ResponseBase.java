/*
 * Holds the fields shared by the parsed response types and reads them back through MessageFields.
 * getTitle and getSymbol read the same symbol field. absorb appends another response's fields,
 * keeping duplicates, and hasStatusCode inspects raw tokens so a group's class can be chosen
 * before it is parsed.
 */
package app.prompt;

import messages.FixToken;
import messages.Message2;
import messages.fields.MessageFields;

import java.util.List;

public class ResponseBase extends Message2 {
    @Deprecated
    public String getSummary() {
        return MessageFields.SUMMARY.get(this);
    }

    public String getDescription() {
        return MessageFields.GROUP_DESCRIPTION.get(this);
    }

    public String getTitle() {
        return MessageFields.SYMBOL.get(this);
    }

    public int getCount() {
        return MessageFields.COUNT.get(this);
    }

    public String getSymbol() {
        return MessageFields.SYMBOL.get(this);
    }

    public Integer getConid() {
        return MessageFields.CONID.get(this);
    }

    public String getCompanyName() {
        return MessageFields.COMPANY_NAME.get(this);
    }

    public String getCanonicalName() {
        return MessageFields.COMPANY.get(this);
    }

    public boolean hasErrors() {
        // A status code with no sec type field is read as an error response.
        return MessageFields.STATUS_CODE.get(this) != null && MessageFields.SEC_TYPE.get(this) == null;
    }

    public ResponseBase() {
        super("");
    }

    public void absorb(ResponseBase source) {
        getFieldList().addAll(source.getFieldList());
    }

    public static boolean hasStatusCode(List<FixToken> messages) {
        for (int i = 0, sz = messages.size(); i < sz; i++) {
            FixToken token = messages.get(i);
            if (token.getTag() == MessageFields.STATUS_CODE.getTag())
                return true;
        }
        return false;
    }
}
