// Stand-in for the broker's server (which can't be had): close all positions ("CL" with 6447=P: the share 6292 in
// percent, the sec type 6540 and the long/short filter 6291) of the session's account in State. It works out the
// positions that the request takes and asks the user with a prompt ("R", 6537=C, 6517=C, the orders in 6551, the
// options in 6361); the user's answer ("R" with the prompt's 6206 and the chosen option in 6361) closes them at the
// contracts' last prices (OrderHandlers.book: positions and cash) or leaves them, and the lookup ends with "CL" under the request's
// 6206. The logon reply carries the accounts' property bits (6320) that let them close all (State.features, sent
// after the logon, allows it). A "CL" with 6013=C (close currencies) and the answers to its prompts go to CurrencyHandlers.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChainHandlers {

    static final String TRANSMIT = "Transmit";
    static final String CANCEL = "Cancel";

    /** One close-all lookup waiting for the user's answer: its request id and the closing quantities by conid. */
    static class CloseAll {
        String requestId;
        String account;
        final List<int[]> closes = new ArrayList<>();
    }

    /** The accounts' property bits, one an account (separated by RS) in the logon reply: 1 lets the account close all (one with positions). */
    static String accountProperties(State state, State.User user) {
        List<String> bits = new ArrayList<>();
        for (String account : user.accounts) {
            bits.add(state.positions(account).isEmpty() ? "0" : "1");
        }
        return String.join("\u001e", bits);
    }

    /** "CL" with 6447=P: the positions to close, put to the user in a prompt. */
    static void closeAll(Session session, Fix request) throws Exception {
        if ("C".equals(request.get(6013))) {
            CurrencyHandlers.closeCurrencies(session, request);
            return;
        }
        if (!"P".equals(request.get(6447))) {
            System.err.println("stand-in: no handler for " + request);
            return;
        }
        State state = session.getState();
        CloseAll lookup = new CloseAll();
        lookup.requestId = request.get(6206);
        lookup.account = session.getAccount();
        int percent = Integer.parseInt(request.get(6292, "100"));
        String secType = request.get(6540, "ALL");
        String side = request.get(6291, "SHORT_LONG");
        StringBuilder text = new StringBuilder();
        synchronized (state) {
            for (Map.Entry<Integer, State.Position> e : state.positions(lookup.account).entrySet()) {
                State.Position p = e.getValue();
                boolean type = "ALL".equals(secType) || ("Stock".equals(secType) && "STK".equals(p.contract.secType));
                boolean sideOk = "SHORT_LONG".equals(side) || ("LONG".equals(side) == (p.quantity > 0));
                int quantity = (int) Math.round(Math.abs(p.quantity) * percent / 100.0);
                if (type && sideOk && quantity > 0) {
                    lookup.closes.add(new int[]{e.getKey(), p.quantity > 0 ? -quantity : quantity});
                    text.append(text.length() == 0 ? "" : ", ").append(p.quantity > 0 ? "SELL " : "BUY ")
                            .append(quantity).append(' ').append(p.contract.symbol);
                }
            }
        }
        if (lookup.closes.isEmpty()) {
            session.send(new Fix("CL").add(6206, lookup.requestId).add(6647, 1).add(6664, "No positions to close"));
            return;
        }
        String promptId = session.nextId();
        session.putValue("closeall." + promptId, lookup);
        session.send(new Fix("R").add(6206, promptId).add(6537, "C").add(6517, "C")
                .add(6551, "Close " + lookup.closes.size() + " positions of " + lookup.account + ": " + text)
                .add(6361, TRANSMIT + ";" + CANCEL));
    }

    /** "R": the user's answer to a close-all prompt; Transmit closes the positions at the last prices. */
    static void answer(Session session, Fix request) throws Exception {
        if (CurrencyHandlers.answer(session, request)) {
            return;
        }
        CloseAll lookup = (CloseAll) session.getValue("closeall." + request.get(6206));
        if (lookup == null) {
            System.err.println("stand-in: no prompt for " + request);
            return;
        }
        session.putValue("closeall." + request.get(6206), null);
        State state = session.getState();
        Fix done = new Fix("CL").add(6206, lookup.requestId);
        if (TRANSMIT.equals(request.get(6361))) {
            synchronized (state) {
                for (int[] close : lookup.closes) {
                    OrderHandlers.book(state, lookup.account, close[0], close[1], state.contracts.get(close[0]).last);
                }
            }
            done.add(6517, "F");
        } else {
            done.add(6517, "C");
        }
        session.send(done);
    }
}
