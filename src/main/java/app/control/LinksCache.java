package app.control;

import links.LinkItem;
import links.LinkRequest;
import links.LinksCallback;
import links.LinksRequestCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The links the server gave, by link type, and the requests for more.
 */
public class LinksCache {
    private static final LinksCache s_instance = new LinksCache();

    private final Map<String, List<LinkItem>> m_links = new ConcurrentHashMap<String, List<LinkItem>>();

    public static LinksCache getInstance() {
        return s_instance;
    }

    public Map<String, List<LinkItem>> getLinks() {
        return m_links;
    }

    public void requestLinks(String linkType, LinksCallback callback) {
        Control.getInstance().sendLinkRequest(LinkRequest.create(linkType), new LinksRequestCallback(callback));
    }

    public void requestLinksFor(String[] linkTypes, LinksCallback callback) {
        Control.getInstance().sendLinkRequest(LinkRequest.create(String.join(",", linkTypes)), new LinksRequestCallback(callback));
    }

    /** @return the first link of the given type in the map, or null */
    public static LinkItem findFirstLink(String linkType, Map<String, List<LinkItem>> links) {
        List<LinkItem> items = links != null ? links.get(linkType) : null;
        return items != null && !items.isEmpty() ? items.get(0) : null;
    }
}
