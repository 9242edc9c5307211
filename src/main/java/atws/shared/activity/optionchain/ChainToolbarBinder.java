/*
 * Builds the toolbar title from the symbol and, while active with a known record, the record's
 * last price and change, each appended after a space only when non-empty. The constructor and
 * setActive redraw at once on the calling thread. updateFromRecord stores the record and posts the
 * redraw through the bridge, so the title is set on the UI thread whichever thread delivers the
 * record.
 */
package atws.shared.activity.optionchain;

import app.control.ContractRecord;
import app.core.AppLog;
import atws.shared.ui.TwsToolbar;

/**
 * Shows the underlying of the option chain in the toolbar title: its symbol and, while active, its
 * last price and change as the records bring them.
 */
public class ChainToolbarBinder implements OptionChainCallback {
    private final OptionChainBridge m_bridge;
    private final TwsToolbar m_toolbar;
    private final String m_symbol;
    private ContractRecord m_record;
    private boolean m_active = true;

    public ChainToolbarBinder(OptionChainBridge bridge, TwsToolbar toolbar, ContractRecord record, String symbol) {
        m_bridge = bridge;
        m_toolbar = toolbar;
        m_record = record;
        m_symbol = symbol;
        updateTitle();
    }

    @Override
    public void setActive(boolean active) {
        m_active = active;
        updateTitle();
    }

    @Override
    public void updateFromRecord(ContractRecord record) {
        m_record = record;
        m_bridge.runOnUi(new Runnable() {
            @Override
            public void run() {
                updateTitle();
            }
        });
    }

    private void updateTitle() {
        // A null symbol gives an empty base, so symbol null, last 12.5 and change +0.3 give the
        // title " 12.5 +0.3".
        StringBuilder title = new StringBuilder(m_symbol != null ? m_symbol : "");
        if (m_active && m_record != null) {
            String last = m_record.getLastPrice();
            String change = m_record.getPriceChange();
            if (AppLog.isNotEmpty(last)) {
                title.append(' ').append(last);
            }
            if (AppLog.isNotEmpty(change)) {
                title.append(' ').append(change);
            }
        }
        m_toolbar.setTitleText(title.toString());
    }
}
