package atws.shared.fyi;

import android.app.Activity;

import app.core.AppLog;
import app.fyi.config.FyiConfiguration;
import app.fyi.lib.model.NotificationData;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.connection.Providers;
import atws.shared.util.BadgeUtils;

import fyi.FyiEngine;
import fyi.FyiListener;

import java.util.List;

import static app.core.AppLog.isEmpty;

/**
 * Lazily created singleton that holds the FYI count text; unsubscribe clears the instance, so the
 * next getInstance() builds a fresh one with no text.
 */
public class FyiBadge {
    private String countText;
    private String overrideText;
    private static FyiBadge instance;

    /**
     * Only onCount is acted on; the other callbacks are ignored.
     */
    private final FyiListener listener = new FyiListener() {
        @Override
        public void onNotifications(List<NotificationData> list) {
        }

        @Override
        public void onCount(int count) {
            setCount(count);
        }

        @Override
        public void onSaved(List<FyiConfiguration> configs) {
            //ignored
        }

        @Override
        public void onNotificationUpdated(NotificationData fyi, List<FyiConfiguration> configs) {
            //ignored
        }

        @Override
        public void onReset() {
            //ignored
        }
    };

    public static FyiBadge getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    public void unsubscribe(FyiEngine engine) {
        if (engine != null) {
            engine.removeListener(listener);
        }
        instance = null;
    }

    private static void createInstance() {
        instance = new FyiBadge();
    }

    public  void subscribe(FyiEngine engine) {
        // Throws if engine is null, whereas unsubscribe accepts null.
        engine.addFetchListener(listener);
    }

    /**
     * @return override text if set, otherwise the count text.
     */
    public String getText() {
        return overrideText == null ? countText : overrideText;
    }

    /**
     * @return badge text, or "0" when there is none.
     */
    public String getDisplayText() {
        String r = getText();
        return isEmpty(r) ? "0" : r;
    }

    public void setCount(int count) {
        // A zero count gives empty text, so getDisplayText shows "0" and the painter may draw
        // nothing.
        countText = (count == 0) ? "" : String.valueOf(count);
        applyCount(count);
        notifyBadgeChanged();
    }

    public void setOverride(String override, Activity activity) {
        overrideText = override;
        // Non-numeric override text is logged and leaves the app badge count unchanged, but it is
        // still shown as text.
        setCountFromString(override);
        notifyBadgeChanged();
    }

    public static void clearCount() {
        applyCount(0);
    }

    /**
     * @param countBadge string representing FYI badge count. Can be empty or null
     */
    public static void setCountFromString(String countBadge) {
        try {
            if (isEmpty(countBadge)) {
                FyiBadge.clearCount();
            } else {
                applyCount(Integer.parseInt(countBadge));
            }
        } catch (NumberFormatException e) {
            AppLog.logException(e);
        }
    }

    /**
     * method sets count on application badge
     *
     * @param count mobile app badge number.
     */
    public static void applyCount(int count) {
        try {
            BadgeUtils.setBadgeCount(count);
        } catch (Exception ex) { // catch some badge exceptions
            AppLog.logException(ex);
        }
    }

    /**
     * method notifies an observer that FYI badge count has changed
     */
    protected static void notifyBadgeChanged() {
        // The dialog is shown later through post, outside this call, and only when a
        // provider and a controller exist.
        if (Providers.isProviderSet()) {
            final FyiDialogController controller = Providers.getFyiController();
            if (controller != null) {
                BaseTwsPlatform.post(new Runnable() {
                    @Override
                    public void run() {
                        controller.show(Providers.getCurrentActivity());
                    }
                });
            }
        }
    }
}
