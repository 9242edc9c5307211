// Stand-in for the broker's server (which can't be had): the option exercise web app ("JP" EXERCISE) gets its page as
// the other web apps get theirs; its handshake ("T":"HS" with the option's CEX) is answered with the handshake's reply
// (HS) and then (BT) the option's data from State: its symbol and the account's position of it.
package standin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExerciseHandlers {

    static void webApp(Session session, Fix request) throws Exception {
        String payload = request.get(6541, "");
        Matcher cex = Pattern.compile("\"CEX\"\\s*:\\s*\"([^\"]+)\"").matcher(payload);
        State state = session.getState();
        State.Contract contract = payload.contains("\"HS\"") && cex.find() ? state.contract(cex.group(1)) : null;
        if (contract == null) {
            InfoHandlers.webApp(session, request);
            return;
        }
        State.Position position = state.positions(session.getAccount()).get(contract.conid);
        String quantity = position == null ? "0" : String.valueOf((long) position.quantity);
        session.send(new Fix("JP").add(6206, session.nextId()).add(6537, "EXERCISE").add(6237, request.get(6397)).add(6651, "{\"T\":\"HS\",\"P\":{}}"));
        session.send(new Fix("JP").add(6206, session.nextId()).add(6537, "EXERCISE").add(6237, request.get(6397)).add(6651,
                "{\"T\":\"BT\",\"P\":{\"action\":\"exercise_data\",\"data\":" + Json.object("symbol", contract.symbol, "position", quantity) + "}}"));
    }
}
