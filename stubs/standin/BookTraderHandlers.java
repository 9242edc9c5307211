// Stand-in for the broker's server (which can't be had): the book trader's depth ("y"). A subscription names the
// contract (6096 conid), the number of rows (6461) and the exchange (6019); the reply, under the request's 6206, is a
// ladder of that many price rows (6575 the row count, 6569 the contract's symbol), one tick (0.01) apart and centred
// on the contract's last price in State: each row (6463 its index) has its price (6228), the bid size (6573) on the
// rows at and below the last price and the ask size (6262) on the rows above it, the size growing by 100 a tick away
// from the last price, plus the working orders' at the row's limit price (size, which the quotes' sizes take too); the
// row at the last price is the selected one (6480=1). An unknown contract is refused (6538=0, 6150). A request without
// 6461 ends the subscription.
// The account's working orders of the contract show on the rows of their (limit or stop) price: the buy orders' ids
// in 6196 and the sell orders' in 6227 (";"-separated, each marked "/P" as one that the user can move), and the
// order type as the colour of its side's cell (bid 6497, ask 6399: "kind/": 00F000 limit, E60014 stop). While the
// session subscribes, each change of its orders sends the ladder again under the subscription's 6206.
package standin;

public class BookTraderHandlers {

    /** "y": the depth ladder of the contract, or the end of the subscription. */
    static void depth(Session session, Fix request) throws Exception {
        session.putValue("bookTrader", request.get(6461) != null ? request : null);
        if (request.get(6461) == null) {
            return;
        }
        Fix reply = new Fix("y").add(6206, request.get(6206));
        State.Contract contract = session.getState().contract(request.get(6096));
        if (contract == null) {
            session.send(reply.add(6538, 0).add(6150, "No market depth for " + request.get(6096)));
            return;
        }
        int rows = Integer.parseInt(request.get(6461));
        long last = Math.round(contract.last * 100);
        reply.add(6575, rows).add(6569, contract.symbol);
        for (int i = 0; i < rows; i++) {
            long ticks = rows / 2 - i;
            reply.add(6463, i).add(6228, MarketDataHandlers.price((last + ticks) / 100.0));
            reply.add(ticks > 0 ? 6262 : 6573, OrderHandlers.number(size(session.getState(), contract, ticks)));
            if (ticks == 0) {
                reply.add(6480, 1);
            }
            orders(session, contract, last + ticks, reply);
        }
        session.send(reply);
    }

    /**
     * The book's size at the price ticks (0.01) off the contract's last: the bid's at and below it, the ask's above, 100 more a
     * tick away from it, and the working buy (bid) or sell (ask) orders' sizes at that limit price.
     */
    static double size(State state, State.Contract contract, long ticks) {
        double size = 100 * (Math.abs(ticks) + 1);
        long price = Math.round(contract.last * 100) + ticks;
        synchronized (state) {
            for (State.Order order : state.orders.values()) {
                if (order.conid == contract.conid && "Submitted".equals(order.status) && order.limit != null
                        && Math.round(order.limit * 100) == price && (order.side == 'B') == (ticks <= 0)) {
                    size += order.quantity - order.filled;
                }
            }
        }
        return size;
    }

    /** The account's working orders of the contract at the row's price (in ticks): ids and type colour by side. */
    static void orders(Session session, State.Contract contract, long price, Fix row) {
        StringBuilder buys = new StringBuilder();
        StringBuilder sells = new StringBuilder();
        String buyType = null;
        String sellType = null;
        State state = session.getState();
        synchronized (state) {
            for (State.Order order : state.orders.values()) {
                Double at = order.limit != null ? order.limit : order.stop;
                if (order.conid == contract.conid && "Submitted".equals(order.status) && order.account.equals(session.getAccount())
                        && at != null && Math.round(at * 100) == price) {
                    (order.side == 'B' ? buys : sells).append(order.id).append("/P;");
                    String type = order.limit != null ? "00F000/" : "E60014/";
                    if (order.side == 'B') {
                        buyType = type;
                    } else {
                        sellType = type;
                    }
                }
            }
        }
        row.add(6196, buys.length() > 0 ? buys.toString() : null).add(6497, buyType);
        row.add(6227, sells.length() > 0 ? sells.toString() : null).add(6399, sellType);
    }

    /** Sends the session's ladder again (after a change of its orders) while it subscribes. */
    static void update(Session session) throws Exception {
        Fix request = (Fix) session.getValue("bookTrader");
        if (request != null) {
            depth(session, request);
        }
    }
}
