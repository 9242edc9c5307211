// Stand-in for the broker's server (which can't be had): the scanners. "p" hands out the scanner types that State
// holds, grouped by the instrument they scan (and, when the client asks for them, a profile of each type); a scanner
// run ("v" with an instrument 6238 and a type 6593) ranks State's contracts of the instrument's security type as the
// type says (highest or lowest last price first) within the run's price filters, at most the size that the request
// asks (6499), and answers their conidEx rows, then streams the rows' last prices as the scanner's market data.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ScannerHandlers {

    /**
     * "p": one section (6471 code, 6330 name) an instrument, its types (6592 code, 6330 name) and its price filters
     * (6184 key, 6330 name: priceAbove, priceBelow, which a run applies); with the profiles flag
     * (6424=1) the flag and one profile a type (6330 name, 6471 instrument, 6592 type).
     */
    static void parameters(Session session, Fix request) throws Exception {
        Fix reply = new Fix("p").add(6206, request.get(6206));
        Map<String, List<State.ScanType>> byInstrument = new LinkedHashMap<>();
        for (State.ScanType type : session.getState().scanTypes) {
            byInstrument.computeIfAbsent(type.instrument, k -> new ArrayList<>()).add(type);
        }
        for (List<State.ScanType> types : byInstrument.values()) {
            reply.add(6471, types.get(0).instrument).add(6330, types.get(0).instrumentName);
            for (State.ScanType type : types) {
                reply.add(6592, type.code).add(6330, type.name);
            }
            reply.add(6184, "priceAbove").add(6330, "Price Above").add(6184, "priceBelow").add(6330, "Price Below");
        }
        if ("1".equals(request.get(6424))) {
            reply.add(6424, "1");
            for (State.ScanType type : session.getState().scanTypes) {
                reply.add(6330, type.name).add(6471, type.instrument).add(6592, type.code);
            }
        }
        session.send(reply);
    }

    /**
     * "v" with an instrument (6238): the scanner run of that instrument and type (6593): State's contracts of the
     * instrument's security type within the price filters of 6186 ("priceAbove=200;priceBelow=300") ranked by their
     * last price (HIGH_PRICE: highest first, LOW_PRICE: lowest first), at most 6499 of them, one row a contract (6624
     * its key, 6625 its symbol, 6626 its conidEx); then the scanner's market data without a request id (6482 S and the
     * request's id; per row 6624 its key, 104 its last price). Other "v" requests (market data) are not the scanners'.
     */
    static void run(Session session, Fix request) throws Exception {
        if (request.get(6238) == null) {
            System.err.println("stand-in: no market data handler for " + request);
            return;
        }
        Fix reply = new Fix("v").add(6206, request.get(6206));
        String type = request.get(6593);
        State.ScanType scan = null;
        for (State.ScanType candidate : session.getState().scanTypes) {
            if (candidate.code.equals(type) && candidate.instrument.equals(request.get(6238))) {
                scan = candidate;
            }
        }
        if (scan == null) {
            session.send(reply.add(6647, "1").add(6664, "No scanner " + type));
            return;
        }
        double above = -Double.MAX_VALUE, below = Double.MAX_VALUE;
        for (String filter : request.get(6186, "").split(";")) {
            String[] pair = filter.split("=");
            if (pair.length == 2 && pair[0].equals("priceAbove")) {
                above = Double.parseDouble(pair[1]);
            } else if (pair.length == 2 && pair[0].equals("priceBelow")) {
                below = Double.parseDouble(pair[1]);
            }
        }
        List<State.Contract> contracts = new ArrayList<>();
        for (State.Contract contract : session.getState().contracts.values()) {
            if (scan.instrument.startsWith(contract.secType + ".") && contract.last > above && contract.last < below) {
                contracts.add(contract);
            }
        }
        contracts.sort((a, b) -> Double.compare(a.last, b.last));
        if (scan.code.equals("HIGH_PRICE")) {
            Collections.reverse(contracts);
        }
        int size = Integer.parseInt(request.get(6499, "14"));
        Fix prices = new Fix("i").add(6482, "S" + request.get(6206));
        for (State.Contract contract : contracts.subList(0, Math.min(size, contracts.size()))) {
            reply.add(6624, contract.symbol).add(6625, contract.symbol).add(6626, contract.conidEx());
            prices.add(6624, contract.symbol).add(104, String.format(Locale.US, "%.2f", contract.last));
        }
        session.send(reply);
        session.send(prices);
    }
}
