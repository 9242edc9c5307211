/*
 * Serializes watchlists into a UTF-8 XML byte array shaped as Settings, then Watchlists, then one
 * WList element per non-empty watchlist holding one row element per instrument. toXml builds a DOM
 * document, walks or creates the path with findOrCreatePath, fills it through addWatchlists and
 * addRows, and writes it out with writeNode. The add methods first detach existing child elements
 * keyed by name or conidEx, then append elements in the incoming watchlist and instrument order.
 */
package atws.shared.activity.watchlist;

import android.util.Xml;

import atws.shared.persistent.QuotePagePersistentItem;

import app.prompt.ContractSpec;

import app.core.AppLog;
import app.core.StringUtils;

import data.quote.Quote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public final class WatchlistXml {
    /**
     * Element path from the document root to the node that holds the WList elements.
     */
    private static final String[] PATH_SEGMENTS = {"Settings", "Watchlists"};

    public static byte[] toXml(Vector<QuotePagePersistentItem> watchlists) throws IOException, ParserConfigurationException {
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // On a fresh document both segments are missing, so this creates Settings under the
        // document and Watchlists under Settings.
        Node wlistsNode = findOrCreatePath(xml, xml, PATH_SEGMENTS);
        addWatchlists(xml, wlistsNode, watchlists);
        return serialize(xml);
    }

    private static byte[] serialize(Document xml) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.setOutput(out, "UTF-8");
        serializer.startDocument("UTF-8", null);
        // The first child of the document is the Settings root; writeNode emits it and everything
        // below it.
        writeNode(serializer, xml.getFirstChild());
        serializer.endDocument();
        // The string copy is only for trace logging; the returned bytes come straight from the
        // stream.
        String s = out.toString();
        if (AppLog.isTraceEnabled()) {
            AppLog.warn("Watchlists upload file contents \n");
            AppLog.warn(s);
        }
        return out.toByteArray();
    }

    /**
     * Recursive depth-first writer: opens a tag, copies attributes with their namespaces, writes
     * the children, then closes the tag. Every node is written as a tag, which matches the
     * element-only trees built here.
     */
    private static void writeNode(XmlSerializer s, Node node) throws IOException {
        s.startTag(node.getNamespaceURI(), node.getNodeName());
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null && attributes.getLength() > 0) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node a = attributes.item(i);
                s.attribute(a.getNamespaceURI(), a.getNodeName(), a.getNodeValue());
            }
        }
        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            writeNode(s, childNodes.item(i));
        }
        s.endTag(node.getNamespaceURI(), node.getNodeName());
    }

    private static void addWatchlists(Document xml, Node parent, Vector<QuotePagePersistentItem> wlists) {
        // Existing WList elements with a non-empty name are indexed and detached. Each is
        // reattached below only if a watchlist with that symbol is written; unmatched ones are
        // left out.
        Map<String, Element> elMap = new HashMap<String, Element>();
        NodeList childNodes = parent.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if (AppLog.equalsText("WList", child.getNodeName())) {
                Element el = (Element) child;
                String name = el.getAttribute("name");
                if (AppLog.hasText(name)) {
                    elMap.put(name, el);
                    parent.removeChild(child);
                }
            }
        }

        for (QuotePagePersistentItem item : wlists) {
            // Watchlists without instruments produce no WList element.
            if (AppLog.isEmptyList(item.getInstruments())) {
                continue;
            }

            // The watchlist symbol serves both as the WList name attribute and as the lookup key.
            Element e = elMap.get(item.getSymbol());
            if (e == null) {
                e = xml.createElement("WList");
                e.setAttribute("name", item.getSymbol());
            }
            addRows(xml, e, item);
            parent.appendChild(e);
        }
    }

    private static void addRows(Document xml, Element w, QuotePagePersistentItem item) {
        // Same detach-and-reattach pass as for WList, keyed by the conidEx attribute.
        Map<String, Element> rowMap = new HashMap<String, Element>();
        NodeList childNodes = w.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            if (AppLog.equalsText("row", child.getNodeName())) {
                Element row = (Element) child;
                String conidEx = row.getAttribute("conidEx");
                if (AppLog.hasText(conidEx)) {
                    rowMap.put(conidEx, row);
                    w.removeChild(child);
                }
            }
        }

        for (Quote entry : item.getInstruments()) {
            ContractSpec spec = entry.getContract();
            String specString = spec.getSpecString();
            Element row = rowMap.get(specString);
            if (row == null) {
                row = xml.createElement("row");
                // Routed contracts store the conid with a symbol suffix in conidEx and the full
                // spec string in conidEx2; unrouted ones store the spec string alone in conidEx.
                if (spec.hasRoute()) {
                    row.setAttribute("conidEx", StringUtils.formatWithSuffix(spec.getConid(), spec.getSymbol()));
                    row.setAttribute("conidEx2", specString);
                } else {
                    row.setAttribute("conidEx", specString);
                }
            }
            // Appending a reused row moves it back under the WList in instrument order.
            w.appendChild(row);
        }
    }

    /**
     * For each segment, matches the first child with that node name at the current level, creates
     * it if absent, and descends. Returns the node for the last segment, or current itself when
     * the path is empty.
     */
    private static Node findOrCreatePath(Document xml, Node current, String[] pathSegments) {
        Node subNode = current;
        for (int i = 0; i < pathSegments.length; i++) {
            String segment = pathSegments[i];
            NodeList childNodes = current.getChildNodes();
            Node existingNode = null;
            for (int j = 0; j < childNodes.getLength(); j++) {
                Node child = childNodes.item(j);
                if (AppLog.equalsText(child.getNodeName(), segment)) {
                    existingNode = child;
                    break;
                }
            }
            if (existingNode == null) {
                Node n = xml.createElement(segment);
                subNode = current.appendChild(n);
            } else {
                subNode = existingNode;
            }
            current = subNode;
        }

        return current;
    }
}
