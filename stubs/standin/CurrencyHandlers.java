// Stand-in for the broker's server (which can't be had): the currency requests, worked out from the session's
// account cash in State: the cash positions ("CP": a request with 6206 gets a snapshot, 6503=1, of the account's
// balances, one 6540 currency / 6051 balance group each, 6054=B on the account's base currency) and the currencies
// ("CU"): with 6540 and 6429 the rate (6430) of that pair, from the last price of the State's CASH contract of the
// pair (or of its inverse, or across the base currency), the size increment of a currency ("CI": 6540 the currency,
// 6233 its increment from State); otherwise the currencies of the CASH contracts (6111 each)
// and their pairs (6540 "EUR.USD" / 6098 conidEx each), those of the currencies 6111 (comma list) when given.
package standin;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CurrencyHandlers {

    /** "CP": the account's cash balances by currency. */
    static void cashPositions(Session session, Fix request) throws Exception {
        if (request.get(6206) == null) {
            return;
        }
        State state = session.getState();
        Fix reply = new Fix("CP").add(6206, request.get(6206)).add(6503, "1");
        for (Map.Entry<String, Double> cash : state.cash(session.getAccount()).entrySet()) {
            reply.add(6540, cash.getKey()).add(6051, String.valueOf(cash.getValue()));
            if (cash.getKey().equals(state.baseCurrency)) {
                reply.add(6054, "B");
            }
        }
        session.send(reply);
    }

    /** "CU": the rate of a pair (6540 / 6429) or the currencies and pairs that can be converted. */
    static void currencies(Session session, Fix request) throws Exception {
        State state = session.getState();
        Fix reply = new Fix("CU").add(6206, request.get(6206));
        if (request.get(6540) != null && request.get(6429) != null) {
            session.send(reply.add(6430, String.valueOf(rate(state, request.get(6540), request.get(6429)))));
            return;
        }
        List<String> asked = request.get(6111) != null ? Arrays.asList(request.get(6111).split(",")) : null;
        Set<String> codes = new LinkedHashSet<>();
        for (State.Contract pair : state.pairs()) {
            String[] sides = pair.symbol.split("\\.");
            if (asked == null || asked.contains(sides[0]) || asked.contains(sides[1])) {
                codes.add(sides[0]);
                codes.add(sides[1]);
            }
        }
        for (String code : codes) {
            reply.add(6111, code);
        }
        for (State.Contract pair : state.pairs()) {
            if (codes.containsAll(List.of(pair.symbol.split("\\.")))) {
                reply.add(6540, pair.symbol).add(6098, pair.conidEx());
            }
        }
        session.send(reply);
    }

    /** The price of one unit of base in quote, from the pair's last price, its inverse's, or across the base currency. */
    static double rate(State state, String base, String quote) {
        if (base.equals(quote)) {
            return 1;
        }
        for (State.Contract pair : state.pairs()) {
            if (pair.symbol.equals(base + "." + quote)) {
                return pair.last;
            }
            if (pair.symbol.equals(quote + "." + base)) {
                return 1 / pair.last;
            }
        }
        String via = state.baseCurrency;
        return base.equals(via) || quote.equals(via) ? 0 : rate(state, base, via) * rate(state, via, quote);
    }

    /** "CI": the size increment (6233) of the currency 6540. */
    static void increment(Session session, Fix request) throws Exception {
        State state = session.getState();
        session.send(new Fix("CI").add(6206, request.get(6206))
                .add(6233, String.valueOf(state.sizeIncrements.getOrDefault(request.get(6540), 1))));
    }
}
