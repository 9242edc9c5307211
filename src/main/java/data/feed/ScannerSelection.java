package data.feed;

import alerts.ScannerProfile;

/**
 * What one scanner table shows and has selected: the scanner of its owner (a saved search or a
 * source symbol), the labels of the table's header and footer, and the key of the row last
 * expanded. While started, every change of the selection has the owner refresh its rows.
 */
public class ScannerSelection {

    private final ScannerQuoteOwner m_owner;
    private String m_selectedKey;
    private boolean m_started;

    public ScannerSelection(ScannerQuoteOwner owner) {
        m_owner = owner;
    }

    public void start() {
        m_started = true;
        m_owner.refreshRows();
    }

    public void stop() {
        m_started = false;
    }

    public String getSelectedKey() {
        return m_selectedKey;
    }

    public void setSelectedKey(String selectedKey) {
        m_selectedKey = selectedKey;
        if (m_started) {
            m_owner.refreshRows();
        }
    }

    /**
     * The saved search's name, or the source's symbol.
     */
    public String getFirstLabel() {
        ScannerProfile profile = m_owner.getQuote();
        return (profile != null) ? profile.getName() : m_owner.getSymbol();
    }

    /**
     * The saved search's instrument; a source has none.
     */
    public String getSecondLabel() {
        ScannerProfile profile = m_owner.getQuote();
        return (profile != null) ? profile.getInstrument() : null;
    }
}
