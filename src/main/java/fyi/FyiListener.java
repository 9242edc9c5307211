/*
 * Receives FyiEngine's changes: unread counts including the offset, notification batches, updated
 * details, saved configurations and resets.
 */
package fyi;

import app.fyi.config.FyiConfiguration;
import app.fyi.lib.model.NotificationData;

import java.util.List;

public interface FyiListener {

    void onCount(int count);

    void onNotifications(List<NotificationData> data);

    void onNotificationUpdated(NotificationData details, List<FyiConfiguration> configs);

    void onSaved(List<FyiConfiguration> configs);

    void onReset();

}
