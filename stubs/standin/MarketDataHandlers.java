// Stand-in for the broker's server (which can't be had): market data ("v" -> "i" for each record that the
// client subscribes, with the sec type, chart capabilities, trading restriction (none), derivative types (a stock's
// options, a future's the underlying's futures), data flags (research: ResearchHandlers), a derivative's expiry, availability and prices of the contract it
// names, from State; the bid and ask also as the named fields that the details' price panel reads, 6197/6222 bid
// and size, 6076/6198 ask and size, 6569 change, 6535 change percent; the description also as 44, the details' title;
// the symbol and description as 6663/6640, a watchlist row's instrument) and the contract search ("f": the contracts whose symbol or description holds
// the typed text, then the spec of the one picked; a derivative's selection: ContractHandlers); the position of
// the contract in the account that the record names (the order ticket's) or the session's (an option's with its exercise flag). A quick session's record (a snapshot) is answered
// with its snapshot time; a streaming one gets an "i" again when its contract's last price in State changes. A combo's
// record is priced from its legs, and tells them (41); a future spread's from its two legs, which it tells too.
package standin;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MarketDataHandlers {

    /**
     * "v": the records of a market data request, each opened by its server id (6482) with the contract (6540),
     * the hex bitmask of the field ids wanted (6184; none: unsubscribe) and the account that its values are asked for
     * (6001, the order ticket's; none: the session's). A scanner run ("v" with 6238) is not market data: it goes to the
     * scanners' handler.
     */
    static synchronized void subscribe(Session session, Fix request) throws Exception {
        if (request.get(6238) != null) {
            ScannerHandlers.run(session, request);
            return;
        }
        Fix reply = new Fix("i");
        String serverId = null;
        String conidEx = null;
        String filter = null;
        String account = null;
        for (String[] field : request.fields()) {
            if (field[0].equals("6482")) {
                addRecord(session, reply, serverId, conidEx, filter, account);
                serverId = field[1];
                conidEx = null;
                filter = null;
                account = null;
            } else if (field[0].equals("6540")) {
                conidEx = field[1];
            } else if (field[0].equals("6184")) {
                filter = field[1];
            } else if (field[0].equals("6001")) {
                account = field[1];
            }
        }
        addRecord(session, reply, serverId, conidEx, filter, account);
        if (reply.get(6482) != null) {
            session.send(reply);
        }
    }

    /**
     * Adds the record's fields that were asked for (those the contract has), its position that of the account named (or
     * the session's); an unsubscribed record is dropped.
     */
    private static void addRecord(Session session, Fix reply, String serverId, String conidEx, String filter, String account) {
        if (serverId == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<String> subscribed = (List<String>) session.getValue("md.subscribed");
        if (subscribed == null) {
            subscribed = new ArrayList<>();
            session.putValue("md.subscribed", subscribed);
        }
        if (filter == null || filter.isEmpty()) {
            subscribed.remove(serverId);
            records(session).remove(serverId);
            return;
        }
        if (conidEx != null && conidEx.endsWith("@ACCOUNT")) {
            PortfolioHandlers.accountRecord(session, reply, serverId, conidEx, account);
            return;
        }
        State.Contract contract = conidEx != null && conidEx.contains(";;;") ? combo(session.getState(), conidEx) : session.getState().contract(conidEx);
        boolean spread = contract == null;
        if (spread) { // a future spread's: priced from its legs
            contract = SpreadHandlers.spread(session.getState(), conidEx);
        }
        if (contract == null) {
            return;
        }
        if (!subscribed.contains(serverId)) {
            subscribed.add(serverId);
        }
        if (!serverId.startsWith("QS")) { // a streaming record: what it asked and the last price sent, for its updates
            records(session).put(serverId, new String[] {conidEx, filter, price(contract.last), account});
        }
        BigInteger bits = new BigInteger(filter, 16);
        double close = close(contract);
        reply.add(6482, serverId).add(6330, contract.secType);
        reply.add(6285, ChartHandlers.capabilities(contract.secType));
        reply.add(6452, 0).add(6478, "STK".equals(contract.secType) ? "OPT" : null);
        reply.add(6062, ResearchHandlers.dataFlags(contract)); // the data flags: 1 research
        if (contract.underConid != 0) { // a derivative's expiry; a future's derivative types: its underlying's (its spreads' legs)
            reply.add(6162, contract.expiry).add(6478, "FUT".equals(contract.secType)
                    ? String.join(";", ContractHandlers.derivativeTypes(session.getState(), session.getState().contract(String.valueOf(contract.underConid)))) : null);
        }
        addIf(reply, bits, 182, contract.symbol);
        if (bits.testBit(182)) { // also as the named fields that a watchlist row's instrument column reads
            reply.add(6663, contract.symbol).add(6640, contract.description);
        }
        addIf(reply, bits, 59, contract.description);
        addIf(reply, bits, 104, price(contract.last));
        addIf(reply, bits, 16, price(contract.last - 0.05));
        addIf(reply, bits, 8, price(contract.last + 0.05));
        if (bits.testBit(16) && bits.testBit(8)) { // also as the bid/ask fields (sizes: the book's, 5 ticks off the last)
            reply.add(6197, price(contract.last - 0.05)).add(6222, OrderHandlers.number(BookTraderHandlers.size(session.getState(), contract, -5)))
                    .add(6076, price(contract.last + 0.05)).add(6198, OrderHandlers.number(BookTraderHandlers.size(session.getState(), contract, 5)));
        }
        addIf(reply, bits, 39, price(close));
        addIf(reply, bits, 35, price(contract.last - close));
        reply.add(6569, bits.testBit(35) ? price(contract.last - close) : null); // also as the named field that the rows and price panel read
        addIf(reply, bits, 44, contract.description);
        String changePercent = price((contract.last - close) * 100 / Math.abs(close)) + "%";
        addIf(reply, bits, 36, changePercent);
        reply.add(6535, bits.testBit(36) ? changePercent : null); // also as the named field that the price panel reads
        addIf(reply, bits, 201, String.valueOf(contract.conid % 1000 * 1000));
        addIf(reply, bits, 72, contract.exchange);
        addIf(reply, bits, 48, contract.currency);
        addIf(reply, bits, 114, contract.availability);
        addIf(reply, bits, 41, conidEx.contains(";;;") ? contract.description.replace(", ", "<br>") : spread ? SpreadHandlers.legs(session.getState(), conidEx) : null); // a combo's legs
        String owner = account != null ? account : session.getAccount();
        Double quantity = null;
        for (String member : PortfolioHandlers.members(session, owner)) {
            State.Position position = session.getState().positions(member).get(contract.conid);
            if (position != null) {
                quantity = (quantity == null ? 0 : quantity.doubleValue()) + position.quantity;
            }
        }
        @SuppressWarnings("unchecked")
        Map<String, String> owners = (Map<String, String>) session.getValue("md.owners");
        if (owners == null) {
            owners = new HashMap<>();
            session.putValue("md.owners", owners);
        }
        String answered = owners.put(serverId, owner);
        // the account's position (6399; 0 where the record showed another account's); an option's also offers its exercise (6573)
        if (bits.testBit(142) && (quantity != null || answered != null && !answered.equals(owner))) {
            reply.add(6399, String.valueOf(quantity == null ? 0 : (long) quantity.doubleValue()))
                    .add(6573, quantity != null && bits.testBit(128) && "OPT".equals(contract.secType) ? "true" : null);
        }
        if (serverId.startsWith("QS")) {
            reply.add(6505, System.currentTimeMillis()); // a quick session's snapshot: its time
        }
    }

    /** The session's streaming records by server id; the first starts their updates. */
    @SuppressWarnings("unchecked")
    private static Map<String, String[]> records(Session session) {
        Map<String, String[]> records = (Map<String, String[]>) session.getValue("md.records");
        if (records == null) {
            records = new HashMap<>();
            session.putValue("md.records", records);
            update(session, records);
        }
        return records;
    }

    /**
     * As a streaming server: each tick (as the chart's) an "i" for each subscribed record whose contract's last price in
     * State changed since it was sent, with its fields asked again.
     */
    private static void update(Session session, Map<String, String[]> records) {
        Thread updates = new Thread(() -> {
            try {
                while (!session.isClosed()) {
                    Thread.sleep(ChartHandlers.TICK_MILLIS);
                    synchronized (MarketDataHandlers.class) { // not while a request changes the records
                        for (Map.Entry<String, String[]> record : new HashMap<>(records).entrySet()) {
                            Fix reply = new Fix("i");
                            addRecord(session, reply, record.getKey(), record.getValue()[0], record.getValue()[1], record.getValue()[3]);
                            if (!record.getValue()[2].equals(records.get(record.getKey())[2])) {
                                session.send(reply);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // the session closed
            }
        }, "standin-market-data");
        updates.setDaemon(true);
        updates.start();
    }

    /**
     * A combo ("conid;;;leg conid/ratio,...@exchange"): its legs' contracts of State, priced as the sum of their lasts
     * times their ratios; its symbol joins the legs' symbols, its description tells each leg ("Buy 1 AAPL, Sell 1
     * MSFT"; its legs field 41 splits them with <br>). Null when a leg is not State's.
     */
    static State.Contract combo(State state, String conidEx) {
        double last = 0;
        StringBuilder symbol = new StringBuilder();
        StringBuilder legs = new StringBuilder();
        for (String leg : conidEx.replaceAll("@.*", "").split(";;;")[1].split(",")) {
            State.Contract contract = state.contract(leg.split("/")[0]);
            if (contract == null) {
                return null;
            }
            int ratio = Integer.parseInt(leg.split("/")[1]);
            last += ratio * contract.last;
            symbol.append(symbol.length() > 0 ? "-" : "").append(contract.symbol);
            legs.append(legs.length() > 0 ? ", " : "").append(ratio > 0 ? "Buy " : "Sell ").append(Math.abs(ratio)).append(' ').append(contract.symbol);
        }
        return new State.Contract(Integer.parseInt(conidEx.split(";")[0]), symbol.toString(), "BAG", "SMART", "USD", legs.toString(), last);
    }

    private static void addIf(Fix reply, BigInteger bits, int fieldId, String value) {
        if (bits.testBit(fieldId)) {
            reply.add(fieldId, value);
        }
    }

    static String price(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * "f": a search (the text in 6540, no sec type 6477) answers a group per contract found (6539 opens it; its
     * items by sec type at 6477, each naming the contract in 6252), or an error text when none matches; a request
     * for one item (6595 = the item, 6477 its sec type) answers its spec (exchanges 6153) and its listings
     * (groups at 6250, each with the conid 6096, exchange 6152 and the description 6123/6125 shown for it).
     */
    static void lookup(Session session, Fix request) throws Exception {
        State state = session.getState();
        Fix reply = new Fix("f").add(6206, request.get(6206));
        String secType = request.get(6477);
        if (secType == null) {
            List<State.Contract> found = find(state, request.get(6540));
            if (found.isEmpty()) {
                session.send(reply.add(6150, "No security definition has been found for the request"));
                return;
            }
            for (State.Contract contract : found) {
                reply.add(6539, contract.symbol).add(6540, contract.symbol).add(6096, contract.conid)
                        .add(6090, contract.description).add(6152, contract.exchange)
                        .add(6477, contract.secType).add(6252, contract.conid);
                for (String type : ContractHandlers.derivativeTypes(state, contract)) {
                    reply.add(6477, type).add(6252, contract.conid);
                }
            }
            session.send(reply);
            return;
        }
        if (ContractHandlers.derivative(session, request, reply)) {
            return;
        }
        State.Contract contract = state.contract(request.get(6595));
        if (contract == null) {
            session.send(reply.add(6150, "No security definition has been found for the request"));
            return;
        }
        reply.add(6477, contract.secType).add(6153, contract.exchange + ";true").add(6222, contract.description);
        if (!FundHandlers.passes(request, contract)) { // the bond filters that the request carries
            session.send(reply);
            return;
        }
        reply.add(6250, contract.conid).add(6096, contract.conid).add(6477, contract.secType)
                .add(6540, contract.symbol).add(6090, contract.description).add(6123, contract.symbol).add(6125, contract.exchange)
                .add(6152, contract.exchange)
                .add(6281, contract.exchange).add(6111, contract.currency);
        session.send(reply);
    }

    /** The contracts whose symbol starts with the text or whose description holds it. */
    static List<State.Contract> find(State state, String text) {
        List<State.Contract> found = new ArrayList<>();
        String upper = text == null ? "" : text.toUpperCase(Locale.US);
        synchronized (state) {
            for (State.Contract contract : state.contracts.values()) {
                if (!upper.isEmpty() && contract.underConid == 0 && (contract.symbol.startsWith(upper) || contract.description.contains(upper))) {
                    found.add(contract);
                }
            }
        }
        return found;
    }

    /** The contract's previous close: 1% under its last, to the cent. */
    static double close(State.Contract contract) {
        return Math.round(contract.last * 99) / 100.0;
    }
}
