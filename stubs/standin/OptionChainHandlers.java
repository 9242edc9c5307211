// Stand-in for the broker's server (which can't be had): option chains ("OC"). The chain of a stock (its next monthly
// expiries, its exchanges), the combo of the legs picked on it (its conidEx "stock conid;;;leg conid/ratio,...@exchange"
// and its legs told), the strikes of an expiry around the stock's price (as many as the strikes setting asks),
// and the option contracts of the strikes on one side, which it adds to State priced from the stock's price (value
// in the money plus time value), so that their market data ("v") comes like any contract's. Replies go by the
// request's id.
package standin;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OptionChainHandlers {
    private static final String RS = "\u001e";

    /**
     * "OC": with no chain key (6251) the chain of the contract (6097) or symbol (6540); with a key and a right (6455)
     * the option contracts of the strikes listed (6523, ";") on that side of the expiry (6162); with a key and the
     * stock's sec type (6477 STK) the stock; with a key and an expiry the strikes of the expiry (6523: how many).
     */
    static void chain(Session session, Fix request) throws Exception {
        State state = session.getState();
        Fix reply = new Fix("OC").add(6206, request.get(6206));
        String key = request.get(6251);
        State.Contract stock = state.contract(key != null ? key.split("/")[0] : request.get(6097));
        if (stock == null) {
            session.send(reply.add(6647, 1).add(6664, "No option chain for " + request.get(6540)));
            return;
        }
        String chainKey = stock.conidEx() + "/OPT";
        List<String> expiries = expiries(3);
        if (key != null && key.contains(";")) { // the combo of the picked legs: "chain key;leg conidEx,right,expiry,B|S;..."
            StringBuilder legs = new StringBuilder();
            for (String leg : key.substring(key.indexOf(';') + 1).split(";")) {
                String[] parts = leg.split(",");
                legs.append(legs.length() > 0 ? "," : "").append(parts[0].split("@")[0]).append(parts[3].equals("S") ? "/-1" : "/1");
            }
            String conidEx = stock.conid + ";;;" + legs + "@" + stock.exchange;
            State.Contract combo = MarketDataHandlers.combo(state, conidEx);
            if (combo == null) {
                session.send(reply.add(6647, 1).add(6664, "No combo of " + key));
                return;
            }
            session.send(reply.add(6251, key).add(6540, conidEx).add(6328, 100).add(6123, combo.description));
        } else if (key == null) {
            session.send(reply.add(6251, chainKey).add(6163, String.join(";", expiries)).add(6162, expiries.get(0))
                    .add(6153, stock.exchange + ";CBOE").add(6596, stock.symbol));
        } else if (request.get(6455) != null) {
            boolean call = request.get(6455).toUpperCase(Locale.US).startsWith("C");
            List<String> legs = new ArrayList<>();
            List<String> types = new ArrayList<>();
            for (String strike : request.get(6523).split(";")) {
                legs.add(option(state, stock, request.get(6162), Double.parseDouble(strike), call, expiries).conidEx());
                types.add("OPT");
            }
            session.send(reply.add(6251, chainKey).add(6162, request.get(6162)).add(6455, request.get(6455))
                    .add(6274, String.join(RS, legs)).add(6275, String.join(RS, types)));
        } else if ("STK".equals(request.get(6477))) {
            session.send(reply.add(6251, chainKey).add(6274, stock.conidEx()).add(6275, "STK"));
        } else {
            double step = stock.last < 100 ? 1 : 5;
            double atm = Math.round(stock.last / step) * step;
            int count = request.get(6523) != null ? Integer.parseInt(request.get(6523)) : 10;
            List<String> strikes = new ArrayList<>();
            for (int i = -count / 2; i < count - count / 2; i++) {
                strikes.add(strike(atm + i * step));
            }
            session.send(reply.add(6251, chainKey).add(6162, request.get(6162)).add(6524, strike(atm))
                    .add(6523, String.join(RS, strikes)).add(6525, String.join(RS, strikes)));
        }
    }

    /**
     * The option of the strike and side, added to State the first time: priced at its value in the money plus time value.
     * Its symbol names its terms; its description is the stock's company name.
     */
    private static State.Contract option(State state, State.Contract stock, String expiry, double strike, boolean call, List<String> expiries) {
        String symbol = stock.symbol + " " + expiry + " " + strike(strike) + (call ? " C" : " P");
        synchronized (state) {
            for (State.Contract contract : state.contracts.values()) {
                if (contract.symbol.equals(symbol)) {
                    return contract;
                }
            }
            double inMoney = Math.max(0, call ? stock.last - strike : strike - stock.last);
            double time = stock.last * 0.01 * (expiries.indexOf(expiry) + 1);
            State.Contract option = new State.Contract(700000000 + state.contracts.size(), symbol, "OPT", stock.exchange,
                    stock.currency, stock.description, Math.round((inMoney + time) * 100) / 100.0);
            state.addContract(option);
            return option;
        }
    }

    /** The third Fridays of the next months, as the chain's expiries (yyyyMMdd). */
    private static List<String> expiries(int count) {
        List<String> result = new ArrayList<>();
        LocalDate month = LocalDate.now().plusMonths(1).withDayOfMonth(1);
        for (int i = 0; i < count; i++, month = month.plusMonths(1)) {
            result.add(month.with(TemporalAdjusters.dayOfWeekInMonth(3, DayOfWeek.FRIDAY)).format(DateTimeFormatter.BASIC_ISO_DATE));
        }
        return result;
    }

    private static String strike(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
