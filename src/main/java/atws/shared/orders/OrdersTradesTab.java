package atws.shared.orders;

/**
 * The tabs of the orders and trades screen, in pager order.
 */
public enum OrdersTradesTab {
    ORDERS(0),
    TRADES(1);

    private final int m_index;

    OrdersTradesTab(int index) {
        m_index = index;
    }

    public int index() {
        return m_index;
    }
}
