// Stand-in for the broker's server (which can't be had): the book trader's depth ("y"). A subscription names the
// contract (6096 conid), the number of rows (6461) and the exchange (6019); the reply, under the request's 6206, is a
// ladder of that many price rows (6575 the row count, 6569 the contract's symbol), one tick (0.01) apart and centred
// on the contract's last price in State: each row (6463 its index) has its price (6228), the bid size (6573) on the
// rows at and below the last price and the ask size (6262) on the rows above it, the size growing by 100 a tick away
// from the last price; the row at the last price is the selected one (6480=1). An unknown contract is refused (6538=0,
// 6150). A request without 6461 ends the subscription.
package standin;

public class BookTraderHandlers {

    /** "y": the depth ladder of the contract, or the end of the subscription. */
    static void depth(Session session, Fix request) throws Exception {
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
            reply.add(ticks > 0 ? 6262 : 6573, 100 * (Math.abs(ticks) + 1));
            if (ticks == 0) {
                reply.add(6480, 1);
            }
        }
        session.send(reply);
    }
}
