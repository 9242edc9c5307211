// Stand-in for the broker's server (which can't be had): the probability lab. Its logon ("G" without a user) is an
// anonymous session. "PC" chooses the session's contract by its symbol (6446) among the State's contracts and lists its
// next three monthly expiries (third Fridays; an unknown symbol gets an error text), with its quote ("PQ"). "PM" (the
// expiry in 6273) answers the distribution of the contract's price at the expiry: lognormal around its last price with
// State's lab volatility, as bars "price|market density|custom density|cumulative" (6152, densities in millionths,
// 6426=6), the bar width (6121), the volatility that a drag's pixel is worth (6610), the market forecast (6207 price,
// 6555 volatility) and, once the user changed it, the custom forecast (6597, 6409). "PU" (6602) changes the session's
// custom forecast (reset, vol:..|shift:.., bar:<price>#<density>) and answers a new "PM". "PP" (6446 the most legs)
// answers "PS": the option strategies ranked by their expected profit under the custom forecast (6249, priced at the
// market's); "PS" (6097 a strategy's key) answers "PP": its profit at the expiry by price (6080). Without a chosen
// contract and expiry the requests get "PE".
package standin;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LabHandlers {

    static final int BARS = 30;
    static final double SCALE = 1e6;

    /** The session's custom forecast: the change of volatility and of the price, and the bars set by hand (price -> density). */
    static class Forecast {
        double vol;
        double shift;
        final Map<String, Double> bars = new LinkedHashMap<>();

        boolean changed() {
            return vol != 0 || shift != 0 || !bars.isEmpty();
        }
    }

    /** "G" without a user: the lab's anonymous session, a user with no name and no accounts, and the lab's features (AF). */
    static void logon(Session session) throws Exception {
        State state = session.getState();
        session.setUser(new State.User("", ""));
        session.send(new Fix("A").add(6537, "F").add(6517, "OK").add(6483, state.serverName)
                .add(6257, Json.object("status", "OK", "serverName", state.serverName,
                        "heartbeatInterval", String.valueOf(state.heartbeatSeconds * 1000),
                        "heartbeatTimeout", String.valueOf(state.heartbeatSeconds * 3000),
                        "readOnly", "true", "serverVersion", state.serverVersion)));
        session.send(new Fix("AF").add(6075, String.join(",", state.labFeatures)));
        session.startHeartbeats(state.heartbeatSeconds * 1000L);
    }

    /** "PC": the contract of the symbol (6446), its expiries, then its quote. */
    static void contract(Session session, Fix request) throws Exception {
        String symbol = request.get(6446, "");
        State.Contract found = null;
        for (State.Contract c : session.getState().contracts.values()) {
            if (c.symbol.equalsIgnoreCase(symbol) && c.expiry == null) {
                found = c;
            }
        }
        Fix reply = new Fix("PC").add(6206, request.get(6206));
        if (found == null) {
            session.send(reply.add(6647, 1).add(6664, "No contract for " + symbol));
            return;
        }
        session.putValue("lab.contract", found);
        session.putValue("lab.expiry", null);
        session.putValue("lab.forecast", new Forecast());
        List<String> expiries = new ArrayList<>();
        LocalDate month = LocalDate.now().plusMonths(1).withDayOfMonth(1);
        for (int i = 0; i < 3; i++, month = month.plusMonths(1)) {
            expiries.add(month.with(TemporalAdjusters.dayOfWeekInMonth(3, DayOfWeek.FRIDAY)).format(DateTimeFormatter.BASIC_ISO_DATE)
                    + (i == 0 ? "#dr" : "#r"));
        }
        session.send(reply.add(6096, found.conid).add(6540, found.symbol).add(6603, found.symbol)
                .add(6163, String.join(",", expiries)).add(6520, "stock=" + "STK".equals(found.secType)));
        double close = MarketDataHandlers.close(found);
        session.send(new Fix("PQ").add(6206, request.get(6206)).add(6265, format(found.last)).add(6666, format(found.last - close))
                .add(6667, format((found.last - close) / close * 100) + "%").add(6303, found.availability));
    }

    /** "PM": the distribution at the expiry (6273), which becomes the session's. */
    static void details(Session session, Fix request) throws Exception {
        if (session.getValue("lab.contract") != null) {
            session.putValue("lab.expiry", request.get(6273));
        }
        distribution(session, request);
    }

    /** "PU": changes the custom forecast (6602) and answers the new distribution. */
    static void update(Session session, Fix request) throws Exception {
        Forecast forecast = (Forecast) session.getValue("lab.forecast");
        String change = request.get(6602, "");
        if (forecast != null && "reset".equals(change)) {
            session.putValue("lab.forecast", new Forecast());
        } else if (forecast != null) {
            for (String part : change.split("\\|")) {
                String[] kv = part.split(":");
                if ("vol".equals(kv[0])) {
                    forecast.vol += Double.parseDouble(kv[1]);
                } else if ("shift".equals(kv[0])) {
                    forecast.shift += Double.parseDouble(kv[1]);
                } else if ("bar".equals(kv[0])) {
                    String[] bar = kv[1].split("#");
                    forecast.bars.put(format(Double.parseDouble(bar[0])), Double.parseDouble(bar[1]));
                }
            }
        }
        distribution(session, request);
    }

    /** "PP": the strategies of up to 6446 legs, best expected profit first, as ITEMS_JSON in a "PS". */
    static void strategies(Session session, Fix request) throws Exception {
        double[][] bars = bars(session);
        if (bars == null) {
            error(session, request);
            return;
        }
        State.Contract c = (State.Contract) session.getValue("lab.contract");
        int legs = Integer.parseInt(request.get(6446, "2"));
        long k = Math.round(c.last / 5) * 5;
        long step = Math.max(5, Math.round(c.last * 0.05 / 5) * 5);
        List<String> keys = new ArrayList<>(List.of("C+" + k, "P+" + k, "C+" + k + "/C-" + (k + step), "P+" + k + "/P-" + (k - step)));
        keys.removeIf(key -> key.split("/").length > legs);
        keys.sort((a, b) -> Double.compare(value(b, bars)[0], value(a, bars)[0]));
        StringBuilder json = new StringBuilder("[");
        for (String key : keys) {
            double[] v = value(key, bars);
            json.append(json.length() > 1 ? "," : "").append(Json.object("key", key, "PS_STRATEGY", name(key),
                    "PS_EXPECTED_PROFIT", format(v[0]), "PS_SHARPE_RATIO", format(v[1]), "PS_PRICE", format(v[2]),
                    "PS_MAXIMUM_LOSS", format(v[3]), "PS_MAXIMUM_RETURN", key.startsWith("C+") && !key.contains("/") ? "inf" : format(v[4])));
        }
        session.send(new Fix("PS").add(6206, request.get(6206)).add(6249, json.append(']').toString()));
    }

    /** "PS": the profit at the expiry of the strategy (6097) by the price, as a "PP" chart. */
    static void strategyChart(Session session, Fix request) throws Exception {
        double[][] bars = bars(session);
        String key = request.get(6097);
        if (bars == null || key == null) {
            error(session, request);
            return;
        }
        double price = value(key, bars)[2];
        StringBuilder chart = new StringBuilder();
        for (double[] bar : bars) {
            chart.append(chart.length() > 0 ? ";" : "").append(format(bar[0])).append(',').append(format(payoff(key, bar[0]) - price));
        }
        session.send(new Fix("PP").add(6206, request.get(6206)).add(6569, name(key)).add(6097, key).add(6080, chart.toString()));
    }

    /** Answers the session's distribution as a "PM", or a "PE" without a contract and expiry. */
    static void distribution(Session session, Fix request) throws Exception {
        double[][] bars = bars(session);
        if (bars == null) {
            error(session, request);
            return;
        }
        State.Contract c = (State.Contract) session.getValue("lab.contract");
        Forecast forecast = (Forecast) session.getValue("lab.forecast");
        double vol = session.getState().labVolatility;
        double width = bars[1][0] - bars[0][0];
        StringBuilder text = new StringBuilder();
        double cumulative = 0;
        for (double[] bar : bars) {
            cumulative += bar[1] * width;
            text.append(text.length() > 0 ? " " : "").append(format(bar[0])).append('|')
                    .append(Math.round(bar[1] * SCALE)).append('|').append(forecast.changed() ? String.valueOf(Math.round(bar[2] * SCALE)) : "")
                    .append('|').append(Math.round(cumulative * SCALE));
        }
        Fix reply = new Fix("PM").add(6206, request.get(6206)).add(6096, c.conid).add(6540, c.symbol).add(6152, text)
                .add(6426, 6).add(6121, format(width)).add(6610, "0.001")
                .add(6207, format(c.last)).add(6555, format(vol));
        if (forecast.changed()) {
            reply.add(6597, format(c.last + forecast.shift)).add(6409, format(vol + forecast.vol));
        }
        session.send(reply);
    }

    /**
     * The session's bars at its expiry, or null: each bar's price (its low end), market density and custom density at its
     * middle. Both are lognormal densities whose mean is the price (the custom one's moved by the shift, its volatility by
     * the change), over 3 standard deviations of the market's each side; bars set by hand keep their density.
     */
    static double[][] bars(Session session) {
        State.Contract c = (State.Contract) session.getValue("lab.contract");
        String expiry = (String) session.getValue("lab.expiry");
        Forecast forecast = (Forecast) session.getValue("lab.forecast");
        if (c == null || expiry == null) {
            return null;
        }
        double years = Math.max(1, ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expiry, DateTimeFormatter.BASIC_ISO_DATE))) / 365.0;
        double sd = session.getState().labVolatility * Math.sqrt(years);
        double customSd = Math.max(0.01, session.getState().labVolatility + forecast.vol) * Math.sqrt(years);
        double low = Math.round(c.last * Math.exp(-3 * sd) * 100) / 100.0;
        double width = Math.round((c.last * Math.exp(3 * sd) - low) / BARS * 100) / 100.0;
        double[][] bars = new double[BARS][];
        for (int i = 0; i < BARS; i++) {
            double x = low + i * width;
            Double set = forecast.bars.get(format(x));
            bars[i] = new double[] {x, density(x + width / 2, c.last, sd), set != null ? set : density(x + width / 2, c.last + forecast.shift, customSd)};
        }
        return bars;
    }

    static double density(double x, double mean, double sd) {
        double z = (Math.log(x / mean) + sd * sd / 2) / sd;
        return Math.exp(-z * z / 2) / (x * sd * Math.sqrt(2 * Math.PI));
    }

    /** The strategy's payoff at the price: its legs "C+400/C-420" (call or put, bought or sold, strike). */
    static double payoff(String key, double price) {
        double payoff = 0;
        for (String leg : key.split("/")) {
            double strike = Double.parseDouble(leg.substring(2));
            double value = Math.max(0, leg.charAt(0) == 'C' ? price - strike : strike - price);
            payoff += leg.charAt(1) == '+' ? value : -value;
        }
        return payoff;
    }

    /** The strategy's expected profit, its Sharpe ratio, price (the market's expected payoff), maximum loss and return. */
    static double[] value(String key, double[][] bars) {
        double market = 0, custom = 0, square = 0, marketSum = 0, customSum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (double[] bar : bars) {
            double payoff = payoff(key, bar[0]);
            market += payoff * bar[1];
            marketSum += bar[1];
            custom += payoff * bar[2];
            square += payoff * payoff * bar[2];
            customSum += bar[2];
            min = Math.min(min, payoff);
            max = Math.max(max, payoff);
        }
        double price = market / marketSum;
        double profit = custom / customSum - price;
        double sd = Math.sqrt(Math.max(1e-9, square / customSum - (custom / customSum) * (custom / customSum)));
        return new double[] {profit, profit / sd, price, min - price, max - price};
    }

    static String name(String key) {
        String[] legs = key.split("/");
        String strikes = legs[0].substring(2) + (legs.length > 1 ? "/" + legs[1].substring(2) : "");
        return (legs.length > 1 ? (legs[0].charAt(0) == 'C' ? "Bull call spread " : "Bear put spread ")
                : (legs[0].charAt(0) == 'C' ? "Long call " : "Long put ")) + strikes;
    }

    static void error(Session session, Fix request) throws Exception {
        session.send(new Fix("PE").add(6206, request.get(6206)).add(6150, "No contract and expiry chosen").add(6446, request.get(6206)));
    }

    static String format(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
