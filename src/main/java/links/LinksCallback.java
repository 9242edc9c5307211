package links;

import java.util.List;
import java.util.Map;

/**
 * Hears the links that a links request got, by link type, or its failure. Its implementations
 * answer under one of the names below; each of them falls back to the next.
 */
public interface LinksCallback {

    default void onLinksLoaded(Map<String, List<LinkItem>> links) {
        onLinksReceived(links);
    }

    default void onLinksReceived(Map<String, List<LinkItem>> links) {
        onLinks(links);
    }

    default void onLinks(Map<String, List<LinkItem>> links) {
    }

    default void onLinksFailed(String error) {
        onError(error);
    }

    default void onError(String error) {
    }
}
