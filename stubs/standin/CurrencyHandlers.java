// Stand-in for the broker's server (which can't be had): the currency requests, worked out from the session's
// account cash in State: the cash positions ("CP": a request with 6206 gets a snapshot, 6503=1, of the account's
// balances, one 6540 currency / 6051 balance group each, 6054=B on the account's base currency) and the currencies
// ("CU"): with 6540 and 6429 the rate (6430) of that pair, from the last price of the State's CASH contract of the
// pair (or of its inverse, or across the base currency), the size increment of a currency ("CI": 6540 the currency,
// 6233 its increment from State); otherwise the currencies of the CASH contracts (6111 each)
// and their pairs (6540 "EUR.USD" / 6098 conidEx each), those of the currencies 6111 (comma list) when given.
// Closing currencies ("CL" with 6013=C: the currencies 6541, the share 6391 in percent) converts the account's
// balances of those currencies into the base currency at the pairs' rates: a preview ("R", 6537=B and 6379=B, under
// the request's 6206, with the account 6001, the currencies 6110 "FROM;TO" and the JSON rows 6406, less a commission
// of 2.00 in the base currency), the user's submit ("R" with 6206 the preview's account) gets the confirm prompt
// ("R", 6537=T and 6379=T, text 6551, options 6361), and its answer (Transmit) moves the cash in State and ends the
// request ("CL", 6379=C) or leaves it. A conversion order ("d" with 6104=1, which OrderHandlers hands on) fills at once
// at the pair's last price and moves the account's cash; its preview ("q" with 6104=1) tells the pair's two balances
// now and after the conversion (6230 JSON "currencies") and moves nothing.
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

    /** The price of one unit of base in quote, from the pair's last price, its inverse's (to four figures, as a quote reads: 0.006614), or across the base currency. */
    static double rate(State state, String base, String quote) {
        if (base.equals(quote)) {
            return 1;
        }
        for (State.Contract pair : state.pairs()) {
            if (pair.symbol.equals(base + "." + quote)) {
                return pair.last;
            }
            if (pair.symbol.equals(quote + "." + base)) {
                return java.math.BigDecimal.valueOf(1 / pair.last).round(new java.math.MathContext(4)).doubleValue();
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

    static final double COMMISSION = 2.0;

    /** One close of currencies waiting for the user: its request id, account and the amounts by currency. */
    static class CloseCash {
        String requestId;
        String account;
        final Map<String, Double> amounts = new java.util.LinkedHashMap<>();
        double total;
    }

    /** A balance that a close of currencies converts: not zero, in a currency other than the base. */
    static boolean closable(State state, String currency, double balance) {
        return !currency.equals(state.baseCurrency) && balance != 0;
    }

    /** "CL" with 6013=C: the preview of converting the currencies' balances into the base currency. */
    static void closeCurrencies(Session session, Fix request) throws Exception {
        State state = session.getState();
        CloseCash close = new CloseCash();
        close.requestId = request.get(6206);
        close.account = session.getAccount();
        int percent = Integer.parseInt(request.get(6391, "100"));
        StringBuilder rows = new StringBuilder();
        synchronized (state) {
            for (String currency : request.get(6541, "").split(",")) {
                double balance = state.cash(close.account).getOrDefault(currency, 0.0);
                if (closable(state, currency, balance)) {
                    double amount = balance * percent / 100;
                    double to = amount * rate(state, currency, state.baseCurrency);
                    close.amounts.put(currency, amount);
                    close.total += to;
                    rows.append(rows.length() == 0 ? "" : ",").append(Json.object("amount_from", PortfolioHandlers.money(amount),
                            "amount_to", PortfolioHandlers.money(to), "currency_from", currency, "currency_to", state.baseCurrency));
                }
            }
        }
        if (close.amounts.isEmpty()) {
            session.send(new Fix("CL").add(6206, close.requestId).add(6379, "C").add(6647, 1).add(6664, "No balances to close"));
            return;
        }
        close.total -= COMMISSION;
        session.putValue("closecash." + close.account, close);
        String money = Json.object("currency", state.baseCurrency, "value", PortfolioHandlers.money(COMMISSION));
        String total = Json.object("currency", state.baseCurrency, "value", PortfolioHandlers.money(close.total));
        session.send(new Fix("R").add(6206, close.requestId).add(6537, "B").add(6379, "B").add(6001, close.account)
                .add(6110, close.amounts.keySet().iterator().next() + ";" + state.baseCurrency)
                .add(6406, "{\"account_contracts\":[{\"contracts\":[" + rows + "]}],\"commissions\":[" + money + "],\"total\":["
                        + total + "],\"order_type\":\"MKT\",\"routing\":\"IDEALPRO\"}"));
    }

    /** "R" answering a close of currencies: the submit of a preview, or the answer to its confirm prompt. */
    static boolean answer(Session session, Fix request) throws Exception {
        CloseCash close = (CloseCash) session.getValue("closecash." + request.get(6206));
        if (close != null) {
            session.putValue("closecash." + request.get(6206), null);
            String promptId = session.nextId();
            session.putValue("closecash.prompt." + promptId, close);
            session.send(new Fix("R").add(6206, promptId).add(6537, "T").add(6379, "T")
                    .add(6551, "Convert " + String.join(", ", close.amounts.keySet()) + " of " + close.account + " into "
                            + session.getState().baseCurrency + " for " + PortfolioHandlers.money(close.total))
                    .add(6361, ChainHandlers.TRANSMIT + ";" + ChainHandlers.CANCEL));
            return true;
        }
        close = (CloseCash) session.getValue("closecash.prompt." + request.get(6206));
        if (close == null) {
            return false;
        }
        session.putValue("closecash.prompt." + request.get(6206), null);
        if (ChainHandlers.TRANSMIT.equals(request.get(6361))) {
            State state = session.getState();
            synchronized (state) {
                Map<String, Double> cash = state.cash(close.account);
                for (Map.Entry<String, Double> e : close.amounts.entrySet()) {
                    cash.merge(e.getKey(), -e.getValue(), Double::sum);
                }
                cash.merge(state.baseCurrency, close.total, Double::sum);
            }
            session.send(new Fix("CL").add(6206, close.requestId).add(6379, "C"));
        }
        return true;
    }

    /**
     * "d" of a conversion order (6104=1) on a pair BASE.QUOTE (6096): the amount in the base currency (6078), or in the
     * quote currency (6497) at the pair's rate, sold (6493=S) or bought. It fills at once at the pair's last price and
     * moves the account's cash (the order kept as filled, echoed under the request's id), or is refused when the account
     * has too little of the currency that it gives. Its preview ("q") answers with the two balances now and after it.
     */
    static void convert(Session session, Fix request) throws Exception {
        request = OrderHandlers.decoded(session, request);
        State state = session.getState();
        State.Contract pair = state.contract(request.get(6096));
        Double baseAmount = OrderHandlers.number(request.get(6078));
        Double quoteAmount = OrderHandlers.number(request.get(6497));
        State.Order order = new State.Order();
        String error = null;
        String impact = null;
        synchronized (state) {
            order.account = request.get(6001, session.getAccount());
            Map<String, Double> cash = state.cash(order.account);
            String[] sides = pair != null ? pair.symbol.split("\\.") : null;
            double base = baseAmount != null ? baseAmount : quoteAmount != null && pair != null ? quoteAmount / pair.last : 0;
            boolean sell = "S".equals(request.get(6493));
            if (pair == null || !"CASH".equals(pair.secType)) {
                error = "Unknown currency pair " + request.get(6096);
            } else if (base <= 0) {
                error = "The amount must be above zero";
            } else if (cash.getOrDefault(sides[sell ? 0 : 1], 0.0) < (sell ? base : base * pair.last)) {
                error = "Not enough " + sides[sell ? 0 : 1] + " in " + order.account;
            } else if ("q".equals(request.type())) {
                double[] now = {cash.getOrDefault(sides[0], 0.0), cash.getOrDefault(sides[1], 0.0)};
                impact = "{\"currencies\":["
                        + "{\"currency\":\"" + sides[0] + "\",\"current\":" + now[0] + ",\"after_trade\":" + (now[0] + (sell ? -base : base)) + "},"
                        + "{\"currency\":\"" + sides[1] + "\",\"current\":" + now[1] + ",\"after_trade\":" + (now[1] + (sell ? base : -base) * pair.last) + "}]}";
            } else {
                cash.merge(sides[0], sell ? -base : base, Double::sum);
                cash.merge(sides[1], sell ? base * pair.last : -base * pair.last, Double::sum);
                order.id = ++state.lastOrderId;
                order.conid = pair.conid;
                order.side = sell ? 'S' : 'B';
                order.quantity = base;
                order.type = "MARKET";
                order.tif = "DAY";
                order.filled = base;
                order.fillPrice = pair.last;
                order.status = "Filled";
                state.orders.put(order.id, order);
            }
        }
        if ("q".equals(request.type())) {
            Fix reply = new Fix("q").add(6206, request.get(6206));
            session.send(error != null ? reply.add(6538, 0).add(6147, error) : reply.add(6538, 1).add(6230, impact));
            return;
        }
        if (error != null) {
            session.send(new Fix("d").add(6206, request.get(6206)).add(6647, 1).add(6664, error));
            return;
        }
        session.send(new Fix("d").add(6206, request.get(6206)).add(6373, order.id).add(6001, order.account).add(6096, request.get(6096))
                .add(6493, String.valueOf(order.side)).add(6497, OrderHandlers.number(order.quantity)).add(6379, order.type).add(6561, order.tif));
        OrderHandlers.push(session, order);
    }
}
