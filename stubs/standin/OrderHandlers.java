// Stand-in for the broker's server (which can't be had): the order rules of a contract ("c"), the preview of an
// order ("q"), its placing ("d"), its status ("m"), the live orders ("l"), cancels ("s"), trades ("j") and a trade's
// details ("k"), worked out from the contract's price in State and the order's own fields (its text fields come keyed,
// State.textKey).
// The server keeps each placed order in State.orders: it checks it against its rules (an account of the user's, a size, a price for a limit
// or stop order, a trigger for a market-if-touched order (its stop price field), an order value within MAX_ORDER_VALUE), fills it at the contract's last price when it is
// marketable (a market order, a buy limit at or above the last price, a sell limit at or below it, a stop that the
// last price reached) and leaves it working otherwise; only a working order can be cancelled (one, all of the account's,
// or those of a contract; the live orders too can be those of a contract). A fill is kept on the
// order (filled, fillPrice) and goes into the account's position. While the client subscribes to the live orders,
// each order that the session places or cancels is pushed to it as an update ("l" without a request id), and the book
// trader's ladder, while subscribed, is sent again with it. An order
// whose value is above CONFIRM_ORDER_VALUE waits for the user's answer to a warning before it is transmitted. A combo's
// order (its conidEx "conid;;;legs@exchange") is for the combo, kept in State priced from its legs. The
// swift order web app ("JP" SWIFT) gets its page and, on its handshake, the count of the contract's working orders.
// The rules of a contract whose trading is halted (State.Contract.halted) are refused; the rules carry the user's order
// presets for the contract's security type (State.presets). An order may come with attached
// orders, written after it in the same request (each from its own 6096 on): the server keeps them with the order's id as
// their parent, and an attached order fills only once its parent has.
package standin;


public class OrderHandlers {

    /** The largest order value (size times price) that the rules let an order have. */
    static final double MAX_ORDER_VALUE = 1_000_000;

    /** An order value above which the server asks the user to confirm the order before it transmits it. */
    static final double CONFIRM_ORDER_VALUE = 100_000;

    /**
     * "c": the rules for the contract (6008) and side (6494): order types (market if touched among them; the mid-price type too where the server allows it,
     * MID_PRICE), TIFs, size and price increments; refused for an unknown contract and for one whose trading is halted.
     */
    static void rules(Session session, Fix request) throws Exception {
        State.Contract contract = contract(session.getState(), request.get(6008));
        if (contract == null || contract.halted) {
            session.send(new Fix("c").add(6206, request.get(6206)).add(6647, 1).add(6664, contract == null
                    ? "Unknown contract " + request.get(6008) : "Trading in " + contract.symbol + " is halted"));
            return;
        }
        session.send(new Fix("c").add(6206, request.get(6206))
                .add(6379, "LIMIT/o,fqt;MARKET/o,fqt;STOP/o;MIT/o" + (session.getState().features.contains("MID_PRICE") ? ";MIDPRICE/o" : ""))
                .add(6561, "DAY/o;GTC/o")
                .add(6500, 1)
                .add(6497, 100)
                .add(6465, MarketDataHandlers.price(contract.last))
                .add(6466, MarketDataHandlers.price(contract.last))
                .add(6502, "Max order value " + MarketDataHandlers.price(MAX_ORDER_VALUE) + " " + contract.currency)
                .add(6414, "0")
                .add(6614, "0.01")
                .add(6419, presets(session.getState().presets(session.getUser().name).get(contract.secType))));
    }

    /**
     * The price rules' presets (6419) of the user's preset for the contract's security type: the order type (DV) with its
     * outside RTH (ORTH), the size, TIF and price management algo (D), flagged PNS (the contract has a preset); none without a
     * preset.
     */
    static String presets(java.util.Map<String, String> preset) {
        return preset == null ? null : "{\"DV\":{" + Json.quote(preset.get("order_type")) + ":" + Json.object("ORTH", preset.get("outside_rth"))
                + "},\"D\":" + Json.object("SIZE", preset.get("size"), "TIF", preset.get("tif"), "PMALGO", preset.get("use_algo")) + ",\"FG\":[\"PNS\"]}";
    }

    /** "q": the preview of the order: its value, the commission and the equity after it, or why it is refused. */
    static void preview(Session session, Fix request) throws Exception {
        if ("1".equals(request.get(6104))) {
            CurrencyHandlers.convert(session, request);
            return;
        }
        request = decoded(session, request);
        Fix reply = new Fix("q").add(6206, request.get(6206));
        String error = check(session, request);
        if (error != null) {
            session.send(reply.add(6538, 0).add(6147, error));
            return;
        }
        double value = value(session, request);
        double commission = commission(request);
        double[] totals = PortfolioHandlers.totals(session.getState(), request.get(6001, session.getAccount()));
        double equity = totals[3];
        String margin = MarketDataHandlers.price(totals[1] / 4) + ";" + MarketDataHandlers.price(value / 4) + ";" + MarketDataHandlers.price(totals[1] / 4 + value / 4);
        // amount;commission;total and current;change;post-trade (the equity: the account's net liquidation; the margin: a quarter of its gross position value)
        session.send(reply.add(6538, 1)
                .add(6042, MarketDataHandlers.price(value) + ";" + MarketDataHandlers.price(commission) + ";" + MarketDataHandlers.price(value + commission))
                .add(6146, MarketDataHandlers.price(equity) + ";" + MarketDataHandlers.price(-commission) + ";" + MarketDataHandlers.price(equity - commission))
                .add(6301, margin)
                .add(6297, margin));
    }

    /**
     * "d": places the order (or modifies the order 6373): the reply echoes it with its id, or tells why it is refused.
     */
    static void place(Session session, Fix request) throws Exception {
        if ("1".equals(request.get(6104))) {
            CurrencyHandlers.convert(session, request);
            return;
        }
        if (request.get(6330) != null) {
            answer(session, request);
            return;
        }
        request = decoded(session, request);
        String error = null;
        for (Fix order : orders(request)) {
            error = error != null ? error : check(session, order);
        }
        if (error != null) {
            session.send(new Fix("d").add(6206, request.get(6206)).add(6647, 1).add(6664, error));
            return;
        }
        double value = value(session, request);
        if (value > CONFIRM_ORDER_VALUE) {
            String id = session.nextId();
            session.putValue("confirm" + id, request);
            // the warning's key (6330), its message tag (6548) and text (6608), the answers (6152, ";"-separated)
            session.send(new Fix("d").add(6206, request.get(6206)).add(6236, "W").add(6330, "LARGE_ORDER").add(6096, id).add(6142, 0)
                    .add(6548, "LARGE_ORDER_VALUE").add(6608, "The order value " + MarketDataHandlers.price(value) + " is above " + MarketDataHandlers.price(CONFIRM_ORDER_VALUE))
                    .add(6152, "Transmit;Don't transmit"));
            return;
        }
        transmit(session, request, request.get(6206));
    }

    /**
     * The user's answer to a warning (6330, its order 6096, the answer chosen 6548): transmits the order or drops it. The
     * answer comes without a request id; the client waits for the reply under "30000".
     */
    static void answer(Session session, Fix answer) throws Exception {
        String replyId = answer.get(6206, "30000");
        Fix request = (Fix) session.getValue("confirm" + answer.get(6096));
        session.putValue("confirm" + answer.get(6096), null);
        if (request == null || !"Transmit".equals(answer.get(6548))) {
            session.send(new Fix("d").add(6206, replyId).add(6647, 1)
                    .add(6664, request == null ? "No order waits for " + answer.get(6096) : "The order was not transmitted"));
            return;
        }
        transmit(session, request, replyId);
    }

    /**
     * Keeps the order (new, or the modified one) and its attached orders, fills each when it is marketable and echoes the
     * order under the reply id.
     */
    static void transmit(Session session, Fix request, String replyId) throws Exception {
        State state = session.getState();
        java.util.List<State.Order> kept = new java.util.ArrayList<>();
        synchronized (state) {
            for (Fix each : orders(request)) {
                kept.add(keep(session, state, each, kept.isEmpty() ? null : kept.get(0).id));
            }
        }
        Fix reply = new Fix("d").add(6206, replyId).add(6373, kept.get(0).id);
        for (int tag : new int[] {6001, 6096, 6493, 6497, 6379, 6278, 6522, 6561, 6289}) {
            reply.add(tag, request.get(tag));
        }
        session.send(reply);
        for (State.Order order : kept) {
            push(session, order);
        }
        BookTraderHandlers.update(session);
    }

    /** Keeps one order of a request (attached to the parent given, else to the one it names, 6387) and fills it when it is marketable. */
    static State.Order keep(Session session, State state, Fix request, Long parent) {
        String modify = request.get(6373);
        State.Order order = modify != null ? state.orders.get(Long.valueOf(modify)) : null;
        if (order == null) {
            order = new State.Order();
            order.id = ++state.lastOrderId;
        }
        order.account = request.get(6001, session.getAccount());
        order.conid = contract(state, request.get(6096)).conid;
        order.side = request.get(6493).charAt(0);
        order.quantity = Double.parseDouble(request.get(6497));
        order.type = request.get(6379);
        order.limit = "LIMIT".equals(order.type) ? number(request.get(6278)) : null;
        order.stop = "STOP".equals(order.type) || "MIT".equals(order.type) ? number(request.get(6522)) : null; // a market-if-touched order's trigger
        order.tif = request.get(6561, "").isEmpty() ? "DAY" : request.get(6561);
        for (String[] field : request.fields()) {
            order.fields.put(Integer.valueOf(field[0]), field[1]);
        }
        order.parent = parent != null || request.get(6387, "").isEmpty() ? parent : Long.valueOf(request.get(6387));
        fill(state, order);
        state.orders.put(order.id, order);
        return order;
    }

    /** The orders of a request: each from its 6096 on (attached orders after their parent), with the fields before the first. */
    static java.util.List<Fix> orders(Fix request) {
        java.util.List<Fix> orders = new java.util.ArrayList<>();
        java.util.List<String[]> common = new java.util.ArrayList<>();
        for (String[] field : request.fields()) {
            if (field[0].equals("6096")) {
                orders.add(new Fix(null));
                orders.get(orders.size() - 1).fields().addAll(common);
            }
            (orders.isEmpty() ? common : orders.get(orders.size() - 1).fields()).add(field);
        }
        return orders.isEmpty() ? java.util.List.of(request) : orders;
    }

    /**
     * JP SWIFT (the swift order web app, subscription 6397): its page, as the other web apps get theirs; its handshake
     * ("T":"HS" with the contract CEX) is answered with the contract's data: its symbol and the count of the account's
     * working orders of it (working_qty).
     */
    static void swift(Session session, Fix request) throws Exception {
        State.Contract contract = InfoHandlers.handshakeContract(session, request);
        if (contract == null) {
            return;
        }
        State state = session.getState();
        int working = 0;
        synchronized (state) {
            for (State.Order order : state.orders.values()) {
                if (order.conid == contract.conid && "Submitted".equals(order.status) && order.account.equals(session.getAccount())) {
                    working++;
                }
            }
        }
        InfoHandlers.toPage(session, request, "SWIFT",
                "{\"T\":\"BC\",\"P\":{\"action\":\"contract_data\",\"data\":" + Json.object("symbol", contract.symbol, "working_qty", String.valueOf(working)) + "}}");
    }

    /** "m": the status of the order 6373, with the order it is attached to (6387), if any (no order id: the end of the subscription). */
    static void status(Session session, Fix request) throws Exception {
        Fix reply = new Fix("m").add(6206, request.get(6206));
        String id = request.get(6373);
        State state = session.getState();
        State.Order order;
        synchronized (state) {
            order = id != null ? state.orders.get(Long.valueOf(id)) : null;
        }
        if (id != null && order == null) {
            session.send(reply.add(6647, 1).add(6664, "Unknown order " + id));
            return;
        }
        session.send(order == null ? reply : row(state, order, reply).add(6387, order.parent));
    }

    /**
     * "l": the live orders of the account (6001), those of one contract (6103) if it names one: a snapshot under the
     * request's id, one row of columns an order; the session is then told of the account's changed orders. No account:
     * the end of the subscription.
     */
    static void liveOrders(Session session, Fix request) throws Exception {
        State state = session.getState();
        Fix reply = new Fix("l").add(6206, request.get(6206));
        session.putValue("liveOrders", request.get(6001));
        State.Contract contract = state.contract(request.get(6103));
        synchronized (state) {
            for (State.Order order : state.orders.values()) {
                if (order.account.equals(request.get(6001, session.getAccount())) && (contract == null || order.conid == contract.conid)) {
                    row(state, order, reply);
                }
            }
        }
        session.send(reply);
    }

    /**
     * "s": cancels the order 6096 (-1: all the account's working orders; none, with a contract 6103: the account's working
     * orders of the contract); a filled or cancelled order can't be.
     */
    static void cancel(Session session, Fix request) throws Exception {
        State state = session.getState();
        String id = request.get(6096);
        State.Contract contract = id == null ? state.contract(request.get(6103)) : null;
        boolean all = "-1".equals(id) || contract != null;
        Fix reply = new Fix("s").add(6206, request.get(6206)).add(6096, id);
        java.util.List<State.Order> cancelled = new java.util.ArrayList<>();
        synchronized (state) {
            State.Order order = all ? null : state.orders.get(Long.valueOf(id));
            if (!all && (order == null || !"Submitted".equals(order.status))) {
                session.send(reply.add(6540, order == null ? "Unknown order " + id : "Order " + id + " is " + order.status + " and can't be cancelled"));
                return;
            }
            for (State.Order each : state.orders.values()) {
                if ((each == order || order == null && each.account.equals(session.getAccount()) && (contract == null || each.conid == contract.conid))
                        && "Submitted".equals(each.status)) {
                    each.status = "Cancelled";
                    cancelled.add(each);
                }
            }
        }
        session.send(reply);
        for (State.Order each : cancelled) {
            push(session, each);
        }
        BookTraderHandlers.update(session);
    }

    /** Tells the session of the order's new state when it subscribes to the live orders of the order's account. */
    static void push(Session session, State.Order order) throws Exception {
        if (order.account.equals(session.getValue("liveOrders"))) {
            State state = session.getState();
            synchronized (state) {
                session.send(row(state, order, new Fix("l")));
            }
        }
    }

    /**
     * "j": the trades of the account (6001), those of one contract (6098) if it names one: each filled order, one group
     * at its execution id 6159 (the order id): symbol, side, size, price, commission, time.
     */
    static void trades(Session session, Fix request) throws Exception {
        State state = session.getState();
        Fix reply = new Fix("j").add(6206, request.get(6206));
        State.Contract contract = state.contract(request.get(6098));
        synchronized (state) {
            for (State.Order order : state.orders.values()) {
                if (order.filled > 0 && order.account.equals(request.get(6001, session.getAccount())) && (contract == null || order.conid == contract.conid)) {
                    trade(state, order, reply.add(6159, order.id));
                }
            }
        }
        session.send(reply);
    }

    /** "k": the details of the trade 6159: the account, exchange, net amount and order id besides the trade's row. */
    static void tradeDetails(Session session, Fix request) throws Exception {
        State state = session.getState();
        Fix reply = new Fix("k").add(6206, request.get(6206));
        synchronized (state) {
            Long id = number(request.get(6159)) != null ? Long.valueOf(request.get(6159)) : null;
            State.Order order = id != null ? state.orders.get(id) : null;
            if (order == null || order.filled == 0 || !session.getUser().accounts.contains(order.account)) {
                session.send(reply.add(6647, 1).add(6664, "Unknown trade " + request.get(6159)));
                return;
            }
            trade(state, order, reply.add(6159, order.id)).add(6001, order.account).add(6152, state.contracts.get(order.conid).exchange)
                    .add(6333, MarketDataHandlers.price((order.side == 'B' ? -1 : 1) * order.filled * order.fillPrice - commission(order.filled)))
                    .add(6239, order.id);
        }
        session.send(reply);
    }

    /** The trade's fields: symbol, side, size (6267), price (6409), commission (6088) and time (6269). */
    static Fix trade(State state, State.Order order, Fix trade) {
        return trade.add(6540, state.contracts.get(order.conid).symbol).add(6493, order.side).add(6267, number(order.filled))
                .add(6409, MarketDataHandlers.price(order.fillPrice)).add(6088, MarketDataHandlers.price(commission(order.filled))).add(6269, order.fields.get(6269))
                .add(6098, state.contracts.get(order.conid).conidEx());
    }

    /** The order's columns, as the live orders and the order status show them; its price (6346): the fill's, else its limit or stop price. */
    static Fix row(State state, State.Order order, Fix row) {
        State.Contract contract = state.contracts.get(order.conid);
        Double price = order.filled > 0 ? Double.valueOf(order.fillPrice) : order.limit != null ? order.limit : order.stop;
        return row.add(6373, order.id).add(6346, price != null ? MarketDataHandlers.price(price) : null).add(6097, contract.conidEx()).add(6540, contract.symbol).add(6476, contract.secType)
                .add(6493, order.side).add(6497, number(order.quantity)).add(6001, order.account).add(6379, order.type)
                .add(6277, order.limit != null ? MarketDataHandlers.price(order.limit) : null).add(6521, order.stop != null ? MarketDataHandlers.price(order.stop) : null)
                .add(6561, order.tif).add(6109, number(order.filled)).add(6376, order.status).add(6132, order.status).add(6024, contract.conidEx())
                .add(6367, "Filled".equals(order.status) || "Cancelled".equals(order.status) ? "0" : "1");
    }

    /**
     * The contract of an order: State's, or a combo's ("conid;;;leg conid/ratio,...@exchange", priced from its legs), kept in
     * State under a conid of its own the first time.
     */
    static State.Contract contract(State state, String conidEx) {
        State.Contract combo = conidEx != null && conidEx.contains(";;;") ? MarketDataHandlers.combo(state, conidEx) : null;
        if (combo == null) {
            return state.contract(conidEx);
        }
        synchronized (state) {
            for (State.Contract contract : state.contracts.values()) {
                if ("BAG".equals(contract.secType) && contract.description.equals(combo.description)) {
                    return contract;
                }
            }
            State.Contract kept = new State.Contract(800000000 + state.contracts.size(), combo.symbol, "BAG", combo.exchange, combo.currency,
                    combo.description, Math.round(combo.last * 100) / 100.0);
            state.addContract(kept);
            return kept;
        }
    }

    static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    /** Fills the order at the contract's last price when it is marketable (an attached order once its parent has filled). */
    static void fill(State state, State.Order order) {
        if (order.parent != null && state.orders.get(order.parent).filled == 0) {
            return;
        }
        double last = state.contracts.get(order.conid).last;
        boolean buy = order.side == 'B';
        boolean marketable = "MARKET".equals(order.type)
                || ("LIMIT".equals(order.type) && order.limit != null && (buy ? order.limit >= last : order.limit <= last))
                || ("STOP".equals(order.type) && order.stop != null && (buy ? last >= order.stop : last <= order.stop));
        if (marketable && order.filled < order.quantity) {
            order.filled = order.quantity;
            order.fillPrice = last;
            order.status = "Filled";
            order.fields.put(6269, java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss").format(java.time.LocalDateTime.now(java.time.ZoneOffset.UTC)));
            book(state, order.account, order.conid, buy ? order.quantity : -order.quantity, last);
        }
    }

    /** A fill of the quantity (negative: sold) at the price: the account's position, and its cash in the contract's currency by the trade's value less the commission in cents (as the preview shows it). */
    static void book(State state, String account, int conid, double quantity, double price) {
        state.addPosition(account, conid, quantity, price);
        state.cash(account).merge(state.contracts.get(conid).currency,
                -quantity * price - commission(Math.abs(quantity)), Double::sum);
    }

    /** Why the server refuses the order, or null: an unknown contract, an account not the user's (nor his group), no size, no limit, stop or trigger price, too large a value. */
    static String check(Session session, Fix request) {
        State.Contract contract = contract(session.getState(), request.get(6096));
        if (contract == null) {
            return "Unknown contract " + request.get(6096);
        }
        String account = request.get(6001, session.getAccount());
        if (!session.getUser().accounts.contains(account) && !session.getUser().groups.contains(account)) {
            return "Account " + account + " is not one of yours";
        }
        Double size = number(request.get(6497));
        if (size == null || size <= 0) {
            return "The order size must be above zero";
        }
        String type = request.get(6379);
        if ("LIMIT".equals(type) && number(request.get(6278)) == null) {
            return "A limit order needs a limit price";
        }
        if ("STOP".equals(type) && number(request.get(6522)) == null) {
            return "A stop order needs a stop price";
        }
        if ("MIT".equals(type) && number(request.get(6522)) == null) {
            return "A market-if-touched order needs a trigger price";
        }
        if (value(session, request) > MAX_ORDER_VALUE) {
            return "The order value exceeds " + MarketDataHandlers.price(MAX_ORDER_VALUE) + " " + contract.currency;
        }
        return null;
    }

    /** Size times the order's price (the limit price, else the stop price or trigger, else the last price). */
    static double value(Session session, Fix request) {
        String type = request.get(6379);
        Double price = "LIMIT".equals(type) ? number(request.get(6278)) : "STOP".equals(type) || "MIT".equals(type) ? number(request.get(6522)) : null;
        if (price == null) {
            price = contract(session.getState(), request.get(6096)).last;
        }
        return number(request.get(6497)) * price;
    }

    /** 0.005 a share, at least 1, in cents. */
    static double commission(Fix request) {
        return commission(number(request.get(6497)));
    }

    static double commission(double size) {
        return Double.parseDouble(MarketDataHandlers.price(Math.max(1, size * 0.005)));
    }

    /** The order's text fields (conid, account, type, TIF, ...) come keyed: the request with them in plain text. */
    static Fix decoded(Session session, Fix request) {
        Fix plain = new Fix(request.type());
        for (String[] field : request.fields()) {
            if (!field[0].equals("35")) {
                plain.add(Integer.parseInt(field[0]), TEXT_TAGS.contains(field[0]) ? decode(session.getState().textKey, field[1]) : field[1]);
            }
        }
        return plain;
    }

    static final java.util.Set<String> TEXT_TAGS = new java.util.HashSet<>(java.util.Arrays.asList(
            "6096", "6001", "6561", "6379", "6582", "6516", "6144", "6289", "6387", "6574", "6374", "6329", "6118"));

    /** Hex of the keyed bytes (each the previous one plus the text's byte, xored with the key), after 4 random bytes. */
    static String decode(String key, String hex) {
        byte[] k = key.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        StringBuilder text = new StringBuilder();
        byte previous = k[7];
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            byte b = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
            text.append((char) (byte) ((k[(i / 2) % 8] ^ b) + previous));
            previous = b;
        }
        return text.length() > 4 ? text.substring(4) : "";
    }

    static Double number(String text) {
        try {
            return text != null ? Double.valueOf(text) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
