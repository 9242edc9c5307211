package app.control;

import java.util.List;

/**
 * Gets the links that were requested, and the one the user picks.
 */
public interface LinkListener {
    void onLinksReceived(List<String> links);

    void onLinkSelected(String link);
}
