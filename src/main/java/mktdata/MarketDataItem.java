/*
 * Holds one market data subscription record. Most values are fixed by the constructor, while the
 * details flag and the contract spec string can be changed later. appendTo copies the record into
 * a request: server id and symbol are always written, and the filter, spec and note only when
 * present.
 */
package mktdata;

import app.core.AppLog;
import messages.Message2;
import messages.fields.MessageFields;
import request.RequestFilter;

/**
 * One record of a market data subscription: the server id the updates come under, the symbol,
 * the fields wanted, and the parent spec of a combo leg.
 */
public class MarketDataItem {
    private final String m_serverId;
    private final String m_symbol;
    private final RequestFilter m_filter;
    private final Integer m_quantity;
    private final String m_states;
    private final String m_note;
    private boolean m_showDetails;
    private String m_specString;

    /**
     * Parameter order puts the symbol before the server id, the reverse of the field order, so
     * callers must not swap them.
     */
    public MarketDataItem(String symbol, String serverId, RequestFilter filter, Integer quantity, String states, String note) {
        m_serverId = serverId;
        m_symbol = symbol;
        m_filter = filter;
        m_quantity = quantity;
        m_states = states;
        m_note = note;
    }

    public String getServerId() {
        return m_serverId;
    }

    public String getSymbol() {
        return m_symbol;
    }

    public RequestFilter getFilter() {
        return m_filter;
    }

    public Integer getQuantity() {
        return m_quantity;
    }

    public String getStates() {
        return m_states;
    }

    public String getNote() {
        return m_note;
    }

    public boolean isShowDetails() {
        return m_showDetails;
    }

    public void setShowDetails(boolean showDetails) {
        m_showDetails = showDetails;
    }

    public String getSpecString() {
        return m_specString;
    }

    /**
     * Set this before appendTo, or the spec is left out of the request.
     */
    public void setSpecString(String specString) {
        m_specString = specString;
    }

    /** Adds the fields of this item to a market data request. */
    public void appendTo(Message2 request) {
        request.addField(MessageFields.SERVER_ID.create(m_serverId));
        request.addField(MessageFields.SYMBOL.create(m_symbol));
        if (m_filter != null) {
            // The filter is not added as an object but converted to its tag-value text first.
            request.addField(MessageFields.FILTER.create(RequestFilter.toTagValue(m_filter)));
        }
        // Spec and note are each skipped unless AppLog.isNotEmpty accepts them.
        if (AppLog.isNotEmpty(m_specString)) {
            request.addField(MessageFields.CONTRACT_SPEC.create(m_specString));
        }
        if (AppLog.isNotEmpty(m_note)) {
            request.addField(MessageFields.NOTE.create(m_note));
        }
    }
}
