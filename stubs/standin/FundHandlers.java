// Stand-in for the broker's server (which can't be had): the fund description web app ("JP" MFUNDS) gets its page as
// the other web apps get theirs; its handshake ("T":"HS" with the fund's CEX) is answered with the handshake's reply (HS)
// and then (BT) the fund's data from State: its symbol, name, currency, net asset value (its last price) and the
// account's position of it.
package standin;

public class FundHandlers {

    static void webApp(Session session, Fix request) throws Exception {
        State.Contract fund = InfoHandlers.handshakeContract(session, request);
        if (fund == null) {
            return;
        }
        State.Position position = session.getState().positions(session.getAccount()).get(fund.conid);
        InfoHandlers.handOver(session, request, "MFUNDS", "fund_data", Json.object("symbol", fund.symbol, "name", fund.description,
                "currency", fund.currency, "nav", MarketDataHandlers.price(fund.last), "position", InfoHandlers.quantity(position)));
    }
}
