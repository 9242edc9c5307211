package atws.activity.funds;

import atws.activity.webdrv.section.CexRequest;

/**
 * Handshake of the mutual funds web app; it carries the contract's conid-exchange as "CEX".
 */
public class MFundsHandshakePayload extends CexRequest {

    public MFundsHandshakePayload(String conidExchange) {
        super("1", conidExchange);
    }
}
