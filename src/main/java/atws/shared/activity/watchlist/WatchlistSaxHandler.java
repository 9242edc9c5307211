/*
 * Builds watchlist pages from a Settings, Watchlists, WList, row element tree as SAX events
 * arrive. Three flags track how deep the parse is: a level is entered only after its parent, and
 * elements found anywhere else are ignored. A named WList starts a page, each row inside adds a
 * Quote, and the closing WList appends the page to the list that getWatchlists returns once
 * parsing ends.
 */
package atws.shared.activity.watchlist;

import data.quote.Quote;

import atws.shared.activity.quotes.QuotePage;
import atws.shared.persistent.QuotePagePersistentItem;

import app.core.AppLog;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.prompt.ContractSpec;
import app.prompt.SecType;

/**
 * Simple SAX handler to parse watchlist items into simple data objects.
 */
public class WatchlistSaxHandler extends DefaultHandler {

    private boolean inSettings;
    private boolean inWatchlists;
    private boolean inWList;
    /**
     * The page being filled; null outside a named WList.
     */
    private QuotePagePersistentItem current;
    private Vector<QuotePagePersistentItem> watchlists = new Vector<QuotePagePersistentItem>();

    @Override public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (!inSettings) {
            if (AppLog.areEqual("Settings", localName)) {
                inSettings = true;
            }
        } else if (!inWatchlists) {
            if (AppLog.areEqual("Watchlists", localName)) {
                inWatchlists = true;
            }
        } else if (!inWList) {
            if (AppLog.areEqual("WList", localName)) {
                final String name = attributes.getValue("name");
                // A WList without a name is ignored, and because inWList stays false its rows are
                // ignored too.
                if (AppLog.isNotEmpty((CharSequence) name)) {
                    inWList = true;
                    current = new QuotePagePersistentItem(new QuotePage(name, false, false));
                }
            }
        } else if (current != null && AppLog.areEqual("row", localName)) {
            final String conidEx = attributes.getValue("conidEx");
            final String conidEx2 = attributes.getValue("conidEx2");
            // conidEx2 wins when it is non-empty; a contract with legs is forced to the BAG type,
            // otherwise the secType attribute is used.
            final ContractSpec spec = new ContractSpec(AppLog.isNotEmpty((CharSequence) conidEx2) ? conidEx2 : conidEx);
            final String secType = spec.hasLegs() ? SecType.BAG.getCode() : attributes.getValue("secType");
            Quote row = new Quote(spec);
            row.setSecType(secType);
            current.getInstruments().add(row);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Each flag is cleared only by its own closing tag, checking the innermost open level
        // first.
        if (inWList) {
            if (AppLog.areEqual("WList", localName)) {
                inWList = false;
                watchlists.add(current);
                current = null;
            }
        } else if (inWatchlists) {
            if (AppLog.areEqual("Watchlists", localName)) {
                inWatchlists = false;
            }
        } else if (inSettings) {
            if (AppLog.areEqual("Settings", localName)) {
                inSettings = false;
            }
        }
    }

    public Vector<QuotePagePersistentItem> getWatchlists() {
        return watchlists;
    }
}
