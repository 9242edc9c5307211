package fyi.source;

import java.util.List;

import atws.shared.fyi.FyiItem;
import fyi.FyiNotification;

/**
 * A source of notifications that the app makes itself, shown among the server's.
 */
public interface FyiNotificationSource {

    /** Marks the notification of the id as shown; false when the source has none of that id. */
    boolean markShown(String id);

    /** The source's notifications that are not among the items already listed. */
    List<FyiNotification> withoutItems(List<FyiItem> items);

    /** How many of the source's notifications have not been shown yet. */
    int countUnseen();
}
