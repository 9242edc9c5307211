/*
 * Builds a contract lookup request that carries an account, an encoded filter, a language and at
 * most one contract key.
 */
package app.orders;

import app.core.AppLog;

import messages.Message2;
import messages.fields.MessageFields;

import request.RequestFilter;

public class ContractLookupRequest extends Message2 {
  public ContractLookupRequest() {
    super("j");
  }

  public static Message2 createContractLookupRequest(String route, RequestFilter filter, int lang, String symbol, String primyk) {
    ContractLookupRequest result = new ContractLookupRequest();
    result.addIdentifier();
    result.addField(MessageFields.ACCOUNT.create(route));
    result.addField(MessageFields.FILTER.create(RequestFilter.encode(filter)));
    result.addField(MessageFields.LANGUAGE.create(lang));
    // The conid_ex key takes priority, and the symbol is sent only when no conid_ex is given. With
    // neither, no key field is added.
    if (AppLog.isNotEmpty(primyk)) result.addField(MessageFields.CONID_EX.create(primyk));
    else if (AppLog.isNotEmpty(symbol)) result.addField(MessageFields.SYMBOL.create(symbol));
    return result;
  }
}
