// Stand-in for the broker's server (which can't be had): the fund description web app ("JP" MFUNDS) gets its page as
// the other web apps get theirs; its handshake ("T":"HS" with the fund's CEX) is answered with the handshake's reply (HS)
// and then (BT) the fund's data from State: its symbol, name, currency, net asset value (its last price) and the
// account's position of it. The bond filters ("bo") of a fund or bond section: the currencies of the funds, bonds and
// bills that State holds; a contract request ("f") that carries the filters (6257) lists only the contracts that pass.
package standin;

import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class FundHandlers {

    static void webApp(Session session, Fix request) throws Exception {
        State.Contract fund = InfoHandlers.handshakeContract(session, request);
        if (fund == null) {
            return;
        }
        State.Position position = session.getState().positions(session.getAccount()).get(fund.conid);
        InfoHandlers.handOver(session, request, "MFUNDS", "fund_data", Json.object("symbol", fund.symbol, "name", fund.description,
                "currency", fund.currency, "nav", MarketDataHandlers.price(fund.last), "position", InfoHandlers.quantity(position)));
    }

    /** "bo": the filters (6257): the currency column (5) with the currencies of State's funds, bonds and bills. */
    static void bondFilters(Session session, Fix request) throws Exception {
        TreeSet<String> currencies = new TreeSet<>();
        State state = session.getState();
        synchronized (state) {
            for (State.Contract contract : state.contracts.values()) {
                if (contract.secType.matches("FUND|BOND|BILL")) {
                    currencies.add(contract.currency);
                }
            }
        }
        JSONArray values = new JSONArray();
        for (String currency : currencies) {
            values.put(new JSONObject().put("value", currency).put("text", currency));
        }
        JSONObject currency = new JSONObject().put("column_id", "5").put("display_text", "Currency").put("filtering_values", values);
        session.send(new Fix("bo").add(6206, request.get(6206))
                .add(6257, new JSONObject().put("has_non_tradable", false).put("filters", new JSONArray().put(currency))));
    }

    /** Whether the contract passes the filter values (6257 "filter_values", column 5 the currency) of a contract request. */
    static boolean passes(Fix request, State.Contract contract) throws Exception {
        JSONArray values = request.get(6257) != null ? new JSONObject(request.get(6257)).optJSONArray("filter_values") : null;
        for (int i = 0; values != null && i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            if (value.optString("col_id").equals("5") && !value.optString("selected_value").equals(contract.currency)) {
                return false;
            }
        }
        return true;
    }
}
