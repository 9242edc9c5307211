// Stand-in for the broker's server (which can't be had): the portfolio ("O", and the FX "P" and the options' exercise "OE"
// lists), worked out from the account's positions in State and the contracts' last prices (the FX list adds after them
// the account's cash in currencies other than the base, as CASH positions at the pairs' rates): a subscription ("S",
// 6398 the account, 6515 the rows of the viewport, 6612 its first row, 6509 the sort; "C" in 6271 adds after them a cash
// row for each currency of the account's cash; "OE=EXP_DAYS" with "DAYS=n" keeps the options expiring within n days)
// gets the positions of its
// live rows (one viewport before and after the visible ones), a sort ("T", 6193 reversed), a full resync ("F"), a viewport move
// ("M") and a search ("J") answer the latest subscription; an "S" without account ends it. An account under the
// PARTITIONED_PORTFOLIO feature gets its partition tree ("Z": the account's, and under it one a security type of its
// positions, the first of which holds them until the session expands another) before the first snapshot. The account
// values ("n": 6448 the account, 6450 the page: B balances, M margin, K key values, F futures) are worked out from the
// same positions and the account's cash, and so are the account summary's records that ride on market data. The home
// page's web app ("JP" HOME) asking for its top positions ("T":"IN", action get_top_positions) gets them (BT
// top_positions): the account's positions, largest market value first; its news sections, their headlines (InfoHandlers).
package standin;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortfolioHandlers {

    /** JP HOME: the page's get_top_positions gets the account's positions by market value; the rest as any web app's. */
    static void home(Session session, Fix request) throws Exception {
        if (request.get(6541, "").matches(".*\"get_top_(portfolio_)?news\".*")) {
            InfoHandlers.topNews(session, request);
            return;
        }
        if (!request.get(6541, "").contains("\"get_top_positions\"")) {
            InfoHandlers.webApp(session, request);
            return;
        }
        List<State.Position> positions = new ArrayList<>(session.getState().positions(session.getAccount()).values());
        positions.sort(Comparator.comparingDouble(position -> -Math.abs(position.marketValue())));
        StringBuilder data = new StringBuilder();
        for (State.Position position : positions) {
            data.append(data.length() > 0 ? "," : "").append(Json.object("symbol", position.contract.symbol, "position",
                    InfoHandlers.quantity(position), "market_value", String.format(Locale.US, "%.2f", position.marketValue())));
        }
        InfoHandlers.toPage(session, request, "HOME", "{\"T\":\"BT\",\"P\":{\"action\":\"top_positions\",\"data\":[" + data + "]}}");
    }

    /** The session's portfolio subscription of one list type (O, P, OE). */
    static class Subscription {
        String account;
        int rows = 1;
        int viewport;
        String sort;
        boolean reverse;
        /** The exercise list (OE): the option positions only. */
        boolean options;
        /** The exercise list's expiry filter ("OE=EXP_DAYS" and "DAYS=n" in 6271): the options expiring within n days (null: all). */
        Integer days;
        /** The FX portfolio (P): the positions, then the account's currencies other than the base. */
        boolean fx;
        /** The cash balances ("C" in 6271): after the rows, one cash row a currency of the account's cash. */
        boolean cash;
        /** The partitioned portfolio: the security type whose partition holds the positions (null: all). */
        String holder;
    }

    /** "O" / "P" / "OE": the portfolio requests by their sub-type (6326). */
    static void portfolio(Session session, Fix request) throws Exception {
        String key = "portfolio." + request.type();
        String type = request.get(6326);
        Subscription sub = (Subscription) session.getValue(key);
        if ("S".equals(type)) {
            if (request.get(6398) == null) {
                session.putValue(key, null);
                return;
            }
            sub = new Subscription();
            sub.account = request.get(6398);
            if (session.getUser().accounts.contains(sub.account)) {
                session.setAccount(sub.account); // the account the client chose, which the account summary's records ("ACCOUNT") follow
            }
            sub.rows = Math.max(1, Integer.parseInt(request.get(6515, "1")));
            sub.viewport = Integer.parseInt(request.get(6612, "0"));
            sub.sort = request.get(6509);
            sub.reverse = "1".equals(request.get(6193));
            sub.options = "OE".equals(request.type());
            sub.fx = "P".equals(request.type());
            List<String> params = List.of(request.get(6271, "").split("\u001e"));
            sub.cash = params.contains("C");
            sub.days = params.contains("OE=EXP_DAYS") ? params.stream().filter(p -> p.startsWith("DAYS=")).map(p -> Integer.valueOf(p.substring(5)))
                    .findFirst().orElse(null) : null;
            session.putValue(key, sub);
            if (!sub.options && session.getState().features.contains("PARTITIONED_PORTFOLIO")) {
                partitions(session, request, sub);
            }
            send(session, request, sub, "S");
        } else if (sub == null) {
            session.send(new Fix(request.type()).add(6206, request.get(6206)).add(6647, 1).add(6664, "No portfolio subscription"));
        } else if ("T".equals(type) || "F".equals(type)) {
            sub.sort = request.get(6509, sub.sort);
            sub.reverse = "1".equals(request.get(6193));
            sub.viewport = Integer.parseInt(request.get(6612, String.valueOf(sub.viewport)));
            send(session, request, sub, type);
        } else if ("M".equals(type)) {
            sub.viewport = Integer.parseInt(request.get(6612, "0"));
            List<State.Position> positions = positions(session, sub);
            Fix reply = new Fix(request.type()).add(6206, request.get(6206)).add(6326, "M").add(6612, sub.viewport);
            addRows(reply, positions, sub, session.getState());
            session.send(reply);
        } else if ("E".equals(type)) {
            // a partition expanded: the one named the positions holder (6215), when of a security type and not the
            // holder yet, takes the positions: the tree with the new holder and a snapshot of its positions
            String holder = request.get(6215, "");
            if (holder.startsWith(sub.account + ".") && !holder.equals(sub.account + "." + sub.holder)) {
                sub.holder = holder.substring(sub.account.length() + 1);
                partitions(session, request, sub);
                send(session, request, sub, "S");
            }
        } else if ("J".equals(type)) {
            String symbol = request.get(6259, "").toUpperCase(Locale.ROOT);
            List<State.Position> positions = positions(session, sub);
            int found = -1;
            for (int i = 0; i < positions.size() && found < 0; i++) {
                if (positions.get(i).contract.symbol.startsWith(symbol)) {
                    found = i;
                }
            }
            Fix reply = new Fix(request.type()).add(6206, request.get(6206)).add(6326, "J");
            if (found < 0) {
                session.send(reply.add(6647, 1).add(6664, "No position for " + symbol));
            } else {
                session.send(reply.add(6195, 1).add(6612, found));
            }
        }
    }

    /** The subscription's account positions in its sort (by symbol, by position, by unrealized P&L; 6193: reversed). */
    static List<State.Position> positions(Session session, Subscription sub) {
        State state = session.getState();
        List<State.Position> positions;
        synchronized (state) {
            positions = new ArrayList<>(state.positions(sub.account).values());
        }
        positions.removeIf(p -> sub.options && !"OPT".equals(p.contract.secType) || sub.holder != null && !sub.holder.equals(p.contract.secType)
                || sub.days != null && expiry(p.contract).isAfter(LocalDate.now().plusDays(sub.days)));
        Comparator<State.Position> order = Comparator.comparing(p -> p.contract.symbol);
        if ("P".equals(sub.sort)) {
            order = Comparator.comparingDouble((State.Position p) -> p.quantity);
        } else if ("UNREALIZED_PL".equals(sub.sort)) {
            order = Comparator.comparingDouble(State.Position::unrealizedPnl);
        }
        positions.sort(sub.reverse ? order.reversed() : order);
        if (sub.fx) {
            positions.addAll(currencies(state, sub.account));
        }
        if (sub.cash) {
            synchronized (state) {
                state.cash(sub.account).forEach((currency, amount) -> positions.add(new State.Position(
                        new State.Contract(0, currency, null, null, currency, null, 1), amount, 1)));
            }
        }
        return positions;
    }

    /** An option's expiry: its own, else the date its symbol names (as the chains' options: "MSFT 20270115 420 P"); none told: never. */
    static LocalDate expiry(State.Contract option) {
        Matcher date = Pattern.compile("\\b\\d{8}\\b").matcher(option.symbol);
        return option.expiry != null || date.find() ? LocalDate.parse(option.expiry != null ? option.expiry : date.group(), DateTimeFormatter.BASIC_ISO_DATE) : LocalDate.MAX;
    }

    /** The account's balances of currencies other than the base as positions (CASH), valued at their rates to the base. */
    static List<State.Position> currencies(State state, String account) {
        List<State.Position> currencies = new ArrayList<>();
        synchronized (state) {
            for (Map.Entry<String, Double> balance : state.cash(account).entrySet()) {
                if (!balance.getKey().equals(state.baseCurrency) && balance.getValue() != 0) {
                    double rate = CurrencyHandlers.rate(state, balance.getKey(), state.baseCurrency);
                    State.Contract pair = state.pairs().stream().filter(c -> c.symbol.startsWith(balance.getKey() + ".")).findFirst().orElse(null);
                    State.Contract currency = new State.Contract(pair != null ? pair.conid : 0, balance.getKey(), "CASH", "IDEALPRO",
                            state.baseCurrency, pair != null ? pair.description : balance.getKey(), rate);
                    currencies.add(new State.Position(currency, balance.getValue(), rate));
                }
            }
        }
        return currencies;
    }

    /**
     * The partition tree ("Z") of an account that the server partitions (the PARTITIONED_PORTFOLIO feature): the
     * account's partition (6554 its id, 6025 its name) with its net liquidation ("nl" in 6486) and excess liquidity above
     * the margin ("el"), and under it (6263 the parent) a partition a security type of its positions (id "account.type",
     * 6243 expanding it makes it the positions holder); each with its positions' values. The first type's partition
     * holds the positions (6215) until another is expanded ("E"), for the session's later subscriptions too, and the
     * subscription sends only the holder's.
     */
    private static void partitions(Session session, Fix request, Subscription sub) throws Exception {
        State state = session.getState();
        double[] totals = totals(state, sub.account);
        Map<String, List<State.Position>> types = new TreeMap<>();
        synchronized (state) {
            for (State.Position p : state.positions(sub.account).values()) {
                types.computeIfAbsent(p.contract.secType, t -> new ArrayList<>()).add(p);
            }
        }
        if (sub.holder == null) {
            sub.holder = (String) session.getValue("portfolio.holder." + sub.account); // the session's holder, kept over subscriptions
        }
        if (sub.holder == null || !types.containsKey(sub.holder)) {
            sub.holder = types.isEmpty() ? null : types.keySet().iterator().next();
        }
        session.putValue("portfolio.holder." + sub.account, sub.holder);
        Fix reply = new Fix(request.type()).add(6206, request.get(6206)).add(6326, "Z").add(6215, sub.holder == null ? sub.account : sub.account + "." + sub.holder)
                .add(6462, sub.account).add(6554, sub.account).add(6025, sub.account)
                .add(6486, "nl=" + money(totals[3]) + '\u001e' + "el=" + money(totals[3] - totals[1] / 4) + '\u001e' + values(state, sub.account, null, types.values().stream().flatMap(List::stream).toList()));
        types.forEach((type, positions) -> reply.add(6462, sub.account + "." + type).add(6554, sub.account + "." + type).add(6025, type)
                .add(6263, sub.account).add(6243, 1).add(6486, values(state, sub.account, type, positions)));
        session.send(reply);
    }

    /**
     * A partition's values (6486) from its positions: market value ("mv"), unrealized P&L ("fupl"), maintenance margin
     * ("mm": a quarter of their gross value, as the preview has it) and daily P&L from the previous close with the open
     * positions ("dpl") and of the positions closed today only ("dplt", and as the realized P&L "rpl": State.closedToday,
     * of the partition's security type, or all for the account's).
     */
    private static String values(State state, String account, String type, List<State.Position> positions) {
        double value = 0;
        double gross = 0;
        double unrealized = 0;
        double closed = 0;
        synchronized (state) {
            for (Map.Entry<Integer, Double> pnl : state.closedToday.getOrDefault(account, Map.of()).entrySet()) {
                if (type == null || type.equals(state.contracts.get(pnl.getKey()).secType)) {
                    closed += pnl.getValue();
                }
            }
        }
        double daily = closed;
        for (State.Position p : positions) {
            value += p.marketValue();
            gross += Math.abs(p.marketValue());
            unrealized += p.unrealizedPnl();
            daily += p.quantity * (p.contract.last - MarketDataHandlers.close(p.contract));
        }
        return "mv=" + money(value) + '\u001e' + "fupl=" + money(unrealized) + '\u001e' + "mm=" + money(gross / 4) + '\u001e' + "dpl=" + money(daily)
                + '\u001e' + "dplt=" + money(closed) + '\u001e' + "rpl=" + money(closed);
    }

    /** A snapshot of the live rows with its key (S, T or F). */
    private static void send(Session session, Fix request, Subscription sub, String key) throws Exception {
        List<State.Position> positions = positions(session, sub);
        Fix reply = new Fix(request.type()).add(6206, request.get(6206)).add(6326, key).add(6195, 1)
                .add(6612, sub.viewport).add(6105, positions.size());
        addRows(reply, positions, sub, session.getState());
        session.send(reply);
    }

    /** The rows from one viewport before to one after the visible ones, each with its index. */
    private static void addRows(Fix reply, List<State.Position> positions, Subscription sub, State state) {
        int rows = Math.min(sub.rows, positions.size());
        int start = Math.max(0, Math.min(sub.viewport, positions.size() - 1) - rows);
        int end = Math.min(sub.viewport - 1 + 2 * rows, positions.size() - 1);
        for (int i = start; i <= end; i++) {
            State.Position p = positions.get(i);
            State.Contract c = p.contract;
            if (c.secType == null) {
                // a cash balance (secType null): the currency as symbol and as the action (6013, the converter's "from" on Convert), flag 16 a cash row,
                // the amount where the cash row reads it (6001), 6072 C when a close of currencies takes it
                reply.add(6462, "cash." + c.symbol).add(6254, "cash." + c.symbol).add(6402, i).add(6316, i).add(6540, c.symbol).add(6013, c.symbol).add(6086, 16)
                        .add(6001, money(p.quantity)).add(6072, CurrencyHandlers.closable(state, c.symbol, p.quantity) ? "C" : null);
                continue;
            }
            // an option's local symbol (6290) names its terms, as the chains' options' symbols do: "TSLA 20270130 240 P"
            reply.add(6462, c.conid).add(6254, c.conid).add(6540, c.conidEx())
                    .add(6402, i).add(6316, i)
                    .add(6290, c.right == null ? c.symbol : c.symbol + " " + c.expiry + " " + number(c.strike) + " " + c.right).add(6663, c.symbol).add(6640, c.description).add(6477, c.secType).add(6111, c.currency).add(6123, c.description)
                    .add(6399, number(p.quantity)).add(6049, price(c, p.avgCost)).add(6265, price(c, c.last))
                    .add(6669, money(p.marketValue())).add(6601, money(p.unrealizedPnl()));
        }
    }

    static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** A price: a currency's rate in full, others to the cent. */
    static String price(State.Contract contract, double value) {
        return "CASH".equals(contract.secType) ? number(value) : money(value);
    }

    static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    /** "n": one group of the account's values for the page asked (6450), by their names (6182) and values (6183). */
    static void accountValues(Session session, Fix request) throws Exception {
        State state = session.getState();
        String account = request.get(6448);
        String page = request.get(6450, "B");
        Fix reply = new Fix("n").add(6206, request.get(6206));
        if (account == null || session.getUser() == null || !session.getUser().accounts.contains(account)) {
            session.send(reply.add(6647, 1).add(6664, "Unknown account " + account));
            return;
        }
        double[] totals = totals(state, account);
        double cash = totals[0];
        double gross = totals[1];
        double pnl = totals[2];
        double netLiquidation = totals[3];
        double margin = gross * 0.25;
        reply.add(6010, account).add(6005, account).add(6007, account);
        if ("M".equals(page)) {
            value(reply, "Initial Margin", margin);
            value(reply, "Maintenance Margin", margin);
            value(reply, "Excess Liquidity", netLiquidation - margin);
        } else if ("F".equals(page)) {
            value(reply, "Futures P&L", futuresPnl(state, account));
        } else {
            value(reply, "Net Liquidation Value", netLiquidation);
            value(reply, "Total Cash", cash);
            value(reply, "Gross Position Value", gross);
            value(reply, "Unrealized P&L", pnl);
            if ("K".equals(page)) {
                value(reply, "Buying Power", (netLiquidation - margin) * 4);
            }
        }
        session.send(reply);
    }

    /** The unrealized P&L of the account's futures positions. */
    static double futuresPnl(State state, String account) {
        double pnl = 0;
        synchronized (state) {
            for (State.Position p : state.positions(account).values()) {
                pnl += "FUT".equals(p.contract.secType) ? p.unrealizedPnl() : 0;
            }
        }
        return pnl;
    }

    /** The account's cash (all currencies at their rates to the base), gross position value, unrealized P&L and net liquidation value. */
    static double[] totals(State state, String account) {
        double cash = 0;
        double gross = 0;
        double value = 0;
        double pnl = 0;
        synchronized (state) {
            for (Map.Entry<String, Double> balance : state.cash(account).entrySet()) {
                cash += balance.getValue() * CurrencyHandlers.rate(state, balance.getKey(), state.baseCurrency);
            }
            for (State.Position p : state.positions(account).values()) {
                gross += Math.abs(p.marketValue());
                value += p.marketValue();
                pnl += p.unrealizedPnl();
            }
        }
        return new double[]{cash, gross, pnl, cash + value};
    }

    /**
     * A record of the account summary ("-N@ACCOUNT" in a market data request): the account (1) that the request names
     * (the order ticket's) or the session's, the value (2) and its currency (6111) of -10 net liquidation, -20 total cash,
     * -11 gross position value, -12 unrealized P&L; a group's are its accounts' together (members). The -11 record, which
     * the order ticket subscribes, also carries the account's buying power (16): what its equity above the margin (a quarter
     * of its gross position value, as the preview has it) buys at that margin.
     */
    static void accountRecord(Session session, Fix reply, String serverId, String conidEx, String account) {
        int index = List.of("-20@ACCOUNT", "-11@ACCOUNT", "-12@ACCOUNT", "-10@ACCOUNT").indexOf(conidEx);
        if (index >= 0) {
            String owner = account != null ? account : session.getAccount();
            double[] totals = new double[4];
            for (String member : members(session, owner)) {
                double[] each = totals(session.getState(), member);
                for (int i = 0; i < totals.length; i++) {
                    totals[i] += each[i];
                }
            }
            reply.add(6482, serverId).add(1, owner).add(2, money(totals[index])).add(6111, session.getState().baseCurrency)
                    .add(16, index == 1 ? money(4 * (totals[3] - totals[1] / 4)) : null);
        }
    }

    /** The accounts whose values an account's are: an advisor's group's, his accounts; another's, itself. */
    static List<String> members(Session session, String account) {
        return session.getUser() != null && session.getUser().groups.contains(account) ? session.getUser().accounts : List.of(account);
    }

    private static void value(Fix reply, String name, double value) {
        reply.add(6012, name).add(6182, name).add(6183, money(value));
    }
}
