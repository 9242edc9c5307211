package fyi.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.AppLog;
import app.fyi.lib.model.NotificationData;
import atws.shared.fyi.FyiItem;
import fyi.FyiNotification;
import fyi.source.FyiNotificationSource;

/**
 * Puts the app's own notifications among the server's: they add to the unread count, they are
 * listed after the loaded ones, and marking one seen stays on the device.
 */
public class FyiSettings {

    private final FyiNotificationSource source;

    public FyiSettings(FyiNotificationSource source) {
        this.source = source;
    }

    /** The app's notifications not shown yet. */
    public int getOffset() {
        return source.countUnseen();
    }

    /** The app's notifications that are not among the loaded ones. */
    public List<NotificationData> getPinnedNotifications(List<NotificationData> loaded) {
        List<NotificationData> result = new ArrayList<NotificationData>();
        for (FyiNotification n : source.withoutItems(Collections.<FyiItem>emptyList())) {
            boolean isLoaded = false;
            for (NotificationData data : loaded) {
                if (AppLog.isEqual(data.getId(), n.getId())) {
                    isLoaded = true;
                    break;
                }
            }
            if (!isLoaded) {
                result.add(n.getNotification());
            }
        }
        return result;
    }

    /** Marks the app's notification of the id shown; false when the id is not one of the app's. */
    public boolean isNewestId(String id) {
        return source.markShown(id);
    }
}
