package atws.shared.fyi;

import java.util.List;

import app.fyi.config.FyiConfiguration;
import app.fyi.lib.model.NotificationData;

import atws.shared.connection.Providers;

import fyi.FyiEngine;
import fyi.FyiListener;

/**
 * Hands each FYI that the engine delivers on its own (an updated or pushed notification) to the app,
 * which shows it as a message. Lists loaded page by page and counts are left to the screens and the badge.
 */
public class FyiMessageDispatcher {
    private static final FyiMessageDispatcher s_instance = new FyiMessageDispatcher();

    private final FyiListener m_listener = new FyiListener() {
        @Override
        public void onCount(int count) {
            //ignored
        }

        @Override
        public void onNotifications(List<NotificationData> data) {
            //ignored
        }

        @Override
        public void onNotificationUpdated(NotificationData details, List<FyiConfiguration> configs) {
            dispatch(details);
        }

        @Override
        public void onSaved(List<FyiConfiguration> configs) {
            //ignored
        }

        @Override
        public void onReset() {
            //ignored
        }
    };

    public static FyiMessageDispatcher getInstance() {
        return s_instance;
    }

    public void subscribe(FyiEngine engine) {
        if (engine != null) {
            engine.addFetchListener(m_listener);
        }
    }

    public void unsubscribe(FyiEngine engine) {
        if (engine != null) {
            engine.removeListener(m_listener);
        }
    }

    /**
     * A dismissed FYI is not shown again.
     */
    private void dispatch(NotificationData fyi) {
        if (fyi == null || fyi.isDismissed()) {
            return;
        }
        long timestamp = fyi.getPublishDate() != null ? fyi.getPublishDate().getTime() : System.currentTimeMillis();
        Providers.getAppFacade().showMessage(fyi.getSummary(), fyi.getExpandText(), timestamp);
    }
}
