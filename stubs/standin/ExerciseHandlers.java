// Stand-in for the broker's server (which can't be had): the option exercise web app ("JP" EXERCISE) gets its page as
// the other web apps get theirs; its handshake ("T":"HS" with the option's CEX) is answered with the handshake's reply
// (HS) and then (BT) the option's data from State: its symbol and the account's position of it.
package standin;

public class ExerciseHandlers {

    static void webApp(Session session, Fix request) throws Exception {
        State.Contract contract = InfoHandlers.handshakeContract(session, request);
        if (contract == null) {
            return;
        }
        State.Position position = session.getState().positions(session.getAccount()).get(contract.conid);
        InfoHandlers.handOver(session, request, "EXERCISE", "exercise_data", Json.object("symbol", contract.symbol, "position", InfoHandlers.quantity(position)));
    }
}
