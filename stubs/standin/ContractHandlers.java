// Stand-in for the broker's server (which can't be had): the selection of an option or a future ("f" with the
// derivative's sec type, for the underlying that the search named): its spec (the expiries that State holds for the
// underlying), the strikes of an expiry and right, and the listings of the contracts that match what was chosen.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class ContractHandlers {
    private static final String RS = "\u001e";

    /**
     * The sec types of the derivatives of the contract (the search lists an item for each): options for a stock (its
     * chain: OptionChainHandlers), and those that State holds for it.
     */
    static List<String> derivativeTypes(State state, State.Contract under) {
        List<String> types = new ArrayList<>();
        if (under.secType.equals("STK")) {
            types.add("OPT");
        }
        synchronized (state) {
            for (State.Contract contract : state.contracts.values()) {
                if (contract.underConid == under.conid && !types.contains(contract.secType)) {
                    types.add(contract.secType);
                }
            }
        }
        return types;
    }

    /**
     * "f" for a derivative (6477 OPT/FUT of the underlying in 6595), narrowed by what is chosen: expiry 6162, right 6455
     * (C/Call, P/Put), strike 6523. A strike of "*" asks the strikes (6523, RS-separated); else the reply is the spec
     * (exchanges 6153, expiries 6163) with the listings of the contracts that match (groups at 6250). False: the
     * underlying has no derivative of that sec type.
     */
    static boolean derivative(Session session, Fix request, Fix reply) throws Exception {
        State state = session.getState();
        String under = request.get(6595);
        String secType = request.get(6477);
        String expiry = request.get(6162);
        String right = request.get(6455);
        String strike = request.get(6523);
        TreeSet<String> expiries = new TreeSet<>();
        TreeSet<Double> strikes = new TreeSet<>();
        List<State.Contract> listings = new ArrayList<>();
        synchronized (state) {
            for (State.Contract contract : state.contracts.values()) {
                if (!String.valueOf(contract.underConid).equals(under) || !contract.secType.equals(secType)) {
                    continue;
                }
                expiries.add(contract.expiry);
                if ((expiry == null || expiry.equals("*") || expiry.equals(contract.expiry))
                        && (right == null || right.startsWith(contract.right))) {
                    strikes.add(contract.strike);
                    if (strike == null || strike.equals("*") || Double.parseDouble(strike) == contract.strike) {
                        listings.add(contract);
                    }
                }
            }
        }
        if (expiries.isEmpty()) {
            return false;
        }
        if ("*".equals(strike)) {
            List<String> values = new ArrayList<>();
            for (double value : strikes) {
                values.add(String.valueOf((long) value));
            }
            session.send(reply.add(6523, String.join(RS, values)));
            return true;
        }
        reply.add(6477, secType).add(6153, listings.isEmpty() ? "SMART;true" : listings.get(0).exchange + ";true")
                .add(6163, String.join(",", expiries));
        for (State.Contract contract : listings) {
            reply.add(6250, contract.conid).add(6096, contract.conid).add(6477, contract.secType).add(6540, contract.symbol)
                    .add(6090, contract.description).add(6123, contract.symbol + " " + contract.description).add(6125, contract.exchange)
                    .add(6152, contract.exchange).add(6281, contract.exchange).add(6111, contract.currency);
        }
        session.send(reply);
        return true;
    }
}
