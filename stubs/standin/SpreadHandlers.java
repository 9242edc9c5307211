// Stand-in for the broker's server (which can't be had): the future spreads ("Q" with the future's conidEx 6098, the
// combo's sec type 6477 BAG and its legs' 6275 FUT): the calendar spreads of the futures that State holds on the
// future's underlying, one front month per future with a back month for each later future, each back month holding
// the spread of the two (its legs' currencies and descriptions left and right, as the sheet's title takes each side's
// currency from its first three letters). The reply (6257 JSON) goes by the request's id; an
// unknown contract gets an error text. A spread's market data ("front/back" conids) is priced from its two legs, which
// it names (the front bought, the back sold).
package standin;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SpreadHandlers {

    /** "Q": the spreads of the future's underlying, expiries as epoch milliseconds (noon UTC of the expiry day). */
    static void futureSpreads(Session session, Fix request) throws Exception {
        State state = session.getState();
        Fix reply = new Fix("Q").add(6206, request.get(6206));
        State.Contract future = state.contract(request.get(6098));
        if (future == null || future.underConid == 0) {
            session.send(reply.add(6647, 1).add(6664, "No spreads for " + request.get(6098)));
            return;
        }
        List<State.Contract> futures = new ArrayList<>();
        synchronized (state) {
            for (State.Contract contract : state.contracts.values()) {
                if (contract.underConid == future.underConid && contract.secType.equals(future.secType)) {
                    futures.add(contract);
                }
            }
        }
        futures.sort(Comparator.comparing(contract -> contract.expiry));
        StringBuilder fronts = new StringBuilder();
        for (int i = 0; i < futures.size(); i++) {
            State.Contract front = futures.get(i);
            StringBuilder backs = new StringBuilder();
            for (State.Contract back : futures.subList(i + 1, futures.size())) {
                String spread = Json.object("conid", front.conid + "/" + back.conid, "ldesc", front.currency + " " + front.description,
                        "rdesc", back.currency + " " + back.description);
                backs.append(backs.length() == 0 ? "" : ",").append("{\"expiry\":").append(millis(back.expiry))
                        .append(",\"desc\":").append(Json.quote(front.symbol + " " + front.description + " - " + back.description))
                        .append(",\"contracts\":[").append(spread, 0, spread.length() - 1).append(",\"regular\":true}]}");
            }
            fronts.append(fronts.length() == 0 ? "" : ",").append("{\"expiry\":").append(millis(front.expiry))
                    .append(",\"back\":[").append(backs).append("]}");
        }
        session.send(reply.add(6257, "{\"C\":{\"expiries\":[" + fronts + "]}}"));
    }

    /**
     * A spread as the list names it, "front/back" by its legs' conids: a BAG of the two, priced at the front's last
     * less the back's (symbol, exchange and currency the front's); null when it names no two futures.
     */
    static State.Contract spread(State state, String conidEx) {
        String[] legs = conidEx == null ? new String[0] : conidEx.split("@")[0].split("/");
        State.Contract front = legs.length == 2 ? state.contract(legs[0]) : null;
        State.Contract back = legs.length == 2 ? state.contract(legs[1]) : null;
        if (front == null || back == null) {
            return null;
        }
        return new State.Contract(0, front.symbol, "BAG", front.exchange, front.currency, front.symbol + " " + front.description + " - " + back.description,
                Math.round((front.last - back.last) * 100) / 100.0);
    }

    /** A spread's legs as the details list them, "Buy 1 front<br>Sell 1 back"; null when it names no two futures. */
    static String legs(State state, String conidEx) {
        String[] legs = spread(state, conidEx) == null ? null : conidEx.split("@")[0].split("/");
        return legs == null ? null : "Buy 1 " + state.contract(legs[0]).symbol + " " + state.contract(legs[0]).description
                + "<br>Sell 1 " + state.contract(legs[1]).symbol + " " + state.contract(legs[1]).description;
    }

    private static long millis(String expiry) {
        return LocalDate.parse(expiry, DateTimeFormatter.BASIC_ISO_DATE).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
    }
}
