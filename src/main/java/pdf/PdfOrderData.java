/*
 * Carries a contract's order data read from a field map: greeks, exchange, quantity, implied
 * volatility and prices. merge folds in newer data, overwriting only the fields that data has set,
 * and clearPricing drops the price, underlying price and exchange. The copy constructor re-reads
 * the source's original map, merges the source's current values, and then copies the three pricing
 * fields exactly.
 */
package pdf;

import app.prompt.ContractDescription;
import messages.GroupedFieldMap;
import messages.fields.MessageFields;

public class PdfOrderData extends ContractDescription {

    /**
     * The original field map, kept so the copy constructor can rebuild from it.
     */
    private final GroupedFieldMap m_msg;
    private Double m_delta;
    private Double m_gamma;
    private Double m_theta;
    private Double m_vega;
    private Double m_rho;
    private String m_exchange;
    private Integer m_quantity;
    private Double m_impliedVolatility;
    private Double m_price;
    private Double m_underlyingPrice;

    public Double getDelta() {
        return m_delta;
    }

    public Double getGamma() {
        return m_gamma;
    }

    public Double getTheta() {
        return m_theta;
    }

    public Double getVega() {
        return m_vega;
    }

    public Double getRho() {
        return m_rho;
    }

    public String getExchange() {
        return m_exchange;
    }

    public Integer getQuantity() {
        return m_quantity;
    }

    public Double getImpliedVolatility() {
        return m_impliedVolatility;
    }

    public Double getPrice() {
        return m_price;
    }

    public Double getUnderlyingPrice() {
        return m_underlyingPrice;
    }

    /**
     * Reads the greeks, exchange, quantity and prices from the message.
     *
     * @param msg
     */
    public PdfOrderData(final GroupedFieldMap msg) {
        super(msg);

        m_msg = msg;
        // Two read styles are mixed here. Delta, gamma, vega, rho and price are read and then
        // parsed with the DOUBLE kind, while theta, implied volatility, quantity and underlying
        // price come back already typed.
        m_delta = MessageFields.Kind.DOUBLE.parse(MessageFields.DELTA.get(msg));
        m_gamma = MessageFields.Kind.DOUBLE.parse(MessageFields.GAMMA.get(msg));
        m_theta = MessageFields.THETA.get(msg);
        m_vega = MessageFields.Kind.DOUBLE.parse(MessageFields.VEGA.get(msg));
        m_rho = MessageFields.Kind.DOUBLE.parse(MessageFields.RHO.get(msg));
        m_exchange = MessageFields.EXCHANGE.get(msg);
        m_quantity = MessageFields.QUANTITY.get(msg);
        m_impliedVolatility = MessageFields.IMPLIED_VOLATILITY.get(msg);
        m_price = MessageFields.Kind.DOUBLE.parse(MessageFields.PRICE.get(msg));
        m_underlyingPrice = MessageFields.UNDERLYING_PRICE.get(msg);
    }

    /**
     * merge alone skips nulls, so it would let the map's values win over pricing fields the source
     * cleared with clearPricing. Assigning exchange, price and underlying price directly
     * afterwards copies those nulls exactly.
     */
    public PdfOrderData(final PdfOrderData data) {
        this(data.m_msg);
        merge(data);
        m_exchange = data.m_exchange;
        m_price = data.m_price;
        m_underlyingPrice = data.m_underlyingPrice;
    }

    public void merge(final PdfOrderData data) {
        // A null in data never erases a value. For example, a current delta of 0.5 stays when the
        // incoming delta is null, but an incoming 0.6 replaces it. Among these methods, only
        // clearPricing sets fields back to null.
        m_delta = data.getDelta() == null ? m_delta : data.getDelta();
        m_gamma = data.getGamma() == null ? m_gamma : data.getGamma();
        m_theta = data.getTheta() == null ? m_theta : data.getTheta();
        m_vega = data.getVega() == null ? m_vega : data.getVega();
        m_rho = data.getRho() == null ? m_rho : data.getRho();

        m_exchange = data.getExchange() == null ? m_exchange : data.getExchange();
        m_quantity = data.getQuantity() == null ? m_quantity : data.getQuantity();
        m_impliedVolatility = data.getImpliedVolatility() == null ? m_impliedVolatility : data.getImpliedVolatility();

        m_price = data.getPrice() == null ? m_price : data.getPrice();
        m_underlyingPrice = data.getUnderlyingPrice() == null ? m_underlyingPrice : data.getUnderlyingPrice();
    }

    public void clearPricing() {
        m_price = null;
        m_underlyingPrice = null;
        m_exchange = null;
    }

}
