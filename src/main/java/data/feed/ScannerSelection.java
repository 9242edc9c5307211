package data.feed;

import alerts.EntryGroup;
import alerts.ScannerMessage;
import alerts.ScannerMessageHandler;
import alerts.ScannerProfile;
import alerts.ScannerResultListener;
import app.contract.ContractListItem;
import app.control.Control;
import app.control.MarketDataRequest;
import app.core.ObjectList;
import app.prompt.ContractInfo;
import app.prompt.ContractSpec;
import app.table.TableModel;
import data.quote.Quote;
import market.MarketDataProcessor;

import session.Dispatcher;

import java.util.List;

import android.os.Handler;
import android.os.Looper;

/**
 * What one scanner table shows and has selected: the scanner of its owner (a saved search or a
 * source symbol), the labels of the table's header and footer, and the key of the row last
 * expanded. While started, every change of the selection has the owner refresh its rows. Starting
 * runs the owner's saved search: its result gives the owner's rows, and the scanner's market data
 * (which the dispatcher hands to its scanner processor) updates their entries.
 */
public class ScannerSelection implements ScannerResultListener {

    private final ScannerQuoteOwner m_owner;
    private String m_selectedKey;
    private boolean m_started;
    private EntryGroup m_group;

    public ScannerSelection(ScannerQuoteOwner owner) {
        m_owner = owner;
    }

    /** Runs the owner's saved search; while started (a resubscribe before the screen resumes), once only. */
    public void start() {
        if (m_started) {
            return;
        }
        m_started = true;
        m_owner.refreshRows();
        if (m_owner.getQuote() != null) {
            m_group = new EntryGroup();
            ScannerMessageHandler handler = new ScannerMessageHandler(this);
            Control.getInstance().sendMessage(MarketDataRequest.fromPayload(m_owner.getQuote()), handler);
            setScannerProcessor(handler::onMessage);
        }
    }

    public void stop() {
        m_started = false;
        setScannerProcessor(null);
    }

    /** Hands the scanner's later market data to the processor (none: dropped), while connected. */
    private static void setScannerProcessor(MarketDataProcessor processor) {
        Dispatcher dispatcher = Control.getInstance().getDispatcherOrNull();
        if (dispatcher != null) {
            dispatcher.setScannerProcessor(processor);
        }
    }

    /** The scanner's failure text. */
    @Override
    public void onSymbols(String[] symbols) {
        m_owner.updateFields(symbols);
    }

    /** The scanner's result (one row a contract, with its entry), then the updates of its entries. */
    @Override
    public void onResult(final ScannerMessage result) {
        // the rows change on the UI thread, where the list reads them (on the network thread a redraw met a list that shrank)
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                TableModel model = m_owner.getTableModel();
                if (m_group.getEntries().isEmpty()) {
                    m_group.load(result);
                    List<ContractSpec> specs = EntryGroup.listSources(result);
                    ObjectList rows = new ObjectList();
                    for (int i = 0; i < specs.size(); i++) {
                        Quote quote = new Quote(specs.get(i));
                        quote.setSymbol(m_group.getEntries().get(i).getName());
                        ContractInfo record = new ContractInfo(quote.getSymbol(), quote.getExchange(), quote.getSecType(), quote.getCurrency(),
                                quote.getPrimaryExchange(), null, null, null, specs.get(i));
                        rows.add(new ContractListItem(quote, m_group.getEntries().get(i), record, false));
                    }
                    model.clearRows();
                    model.addRow(rows);
                } else {
                    m_group.applyUpdates(result);
                    model.notifyIndexes(model.getPendingIndexes());
                }
            }
        });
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
