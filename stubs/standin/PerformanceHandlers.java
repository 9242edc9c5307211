// Stand-in for the broker's server (which can't be had): the performance details web app ("JP" PERF) gets its page as
// the other web apps get theirs; its handshake ("T":"HS" with the contract's CEX and the quantity) is answered with the
// handshake's reply (HS) and then (BT) the performance from State: the quantity's value at the contract's last price,
// and the account's position of the contract with its unrealized P&L.
package standin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PerformanceHandlers {

    private static final Pattern QUANTITY = Pattern.compile("\"quantity\"\\s*:\\s*(-?\\d+)");

    static void webApp(Session session, Fix request) throws Exception {
        State.Contract contract = InfoHandlers.handshakeContract(session, request);
        if (contract == null) {
            return;
        }
        Matcher quantity = QUANTITY.matcher(request.get(6541));
        long amount = quantity.find() ? Long.parseLong(quantity.group(1)) : 1;
        State.Position position = session.getState().positions(session.getAccount()).get(contract.conid);
        InfoHandlers.handOver(session, request, "PERF", "performance_data", Json.object("symbol", contract.symbol, "quantity", String.valueOf(amount),
                "value", MarketDataHandlers.price(amount * contract.last), "position", InfoHandlers.quantity(position),
                "unrealized_pnl", MarketDataHandlers.price(position == null ? 0 : position.unrealizedPnl())));
    }
}
