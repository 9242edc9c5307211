package app.fyi.lib.model;

import java.util.List;

/**
 * Gets the notifications and their counts as they arrive.
 */
public interface NotificationsListener {

  /** Whether the notifications came unasked (a subscription update) or as a page that was asked for. */
  enum LoadMode {
    SUBSCRIPTION, MORE
  }

  /** Which notifications a count is of. */
  enum Section {
    ALL
  }

  void onTotal(Section section, LoadMode mode, int total, int unread);

  void onNotification(LoadMode mode, NotificationData notification);

  void onNotifications(LoadMode mode, List<NotificationData> notifications);
}
