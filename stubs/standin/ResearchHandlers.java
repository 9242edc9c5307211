// Stand-in for the broker's server (which can't be had): a contract's research ("gR"). The request names the
// contract (6103, "conid@exchange") under its 6206; the reply, under that 6206, is the research page (6441) worked
// out from the contract in State: its description, symbol, last price, currency and exchange. Only
// stocks have research (their market data's data flags 6062 say so, bit 1); another contract is refused with a text.
package standin;

public class ResearchHandlers {

    /** "gR": the research page of the contract named, or a refusal text. */
    static void research(Session session, Fix request) throws Exception {
        Fix reply = new Fix("gR").add(6206, request.get(6206));
        String page = page(session.getState().contract(request.get(6103)));
        session.send(page != null ? reply.add(6441, page) : reply.add(6647, "1").add(6664, "No research for " + request.get(6103)));
    }

    /** The data flags (6062) of the contract's market data: 1 when it has research. */
    static int dataFlags(State.Contract contract) {
        return hasResearch(contract) ? 1 : 0;
    }

    /** Only stocks have research. */
    private static boolean hasResearch(State.Contract contract) {
        return contract != null && "STK".equals(contract.secType);
    }

    /** The research page of a stock; null for other contracts. */
    static String page(State.Contract contract) {
        if (!hasResearch(contract)) {
            return null;
        }
        return "<html><body><h3>" + contract.description + " (" + contract.symbol + ")</h3><p>Last " + MarketDataHandlers.price(contract.last)
                + " " + contract.currency + " on " + contract.exchange + "</p></body></html>";
    }
}
