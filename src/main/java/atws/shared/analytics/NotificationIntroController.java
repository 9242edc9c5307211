/*
 * Keeps the rating intros in per-user storage and offers them as FYI notifications. The base
 * constructor loads the intros and calls applyInitialState, which builds the in-memory
 * notification list. markShown, removeById and countUnseen then work on that list, while state
 * changes on intros are saved through save. The notification list itself is never saved and is
 * built only during construction.
 */
package atws.shared.analytics;

import app.core.AppLog;
import atws.shared.fyi.FyiItem;
import fyi.FyiNotification;
import atws.shared.localization.AppResources;
import atws.shared.persistent.BasePersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import com.ib.util.Mapper;
import fyi.source.FyiNotificationSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NotificationIntroController extends IntroController.UserStorageIntroController implements FyiNotificationSource {

    @Override
    protected void loadFromStorage(BasePersistentStorage userPersistentStorage, IntroList intros) {
        loadUserStorage((UserPersistentStorage) userPersistentStorage, (RatingIntroList) intros);
    }

    @Override
    public void markDone(String introId) {
        super.markDone(introId);
    }

    @Override
    protected IntroList createIntros() {
        return createIntroList();
    }

    @Override
    protected void saveToStorage(BasePersistentStorage userPersistentStorage, IntroList intros) {
        saveUserStorage((UserPersistentStorage) userPersistentStorage, (RatingIntroList) intros);
    }

    @Override
    public boolean shouldShow(String introId) {
        return super.shouldShow(introId);
    }

    @Override
    public void save() {
        super.save();
    }

    protected RatingIntroList createIntroList() {
        return new RatingIntroList();
    }

    protected void loadUserStorage(UserPersistentStorage userPersistentStorage, RatingIntroList intros) {
        userPersistentStorage.loadFyiIntros(intros);
    }

    protected void saveUserStorage(UserPersistentStorage userPersistentStorage, RatingIntroList intros) {
        userPersistentStorage.saveFyiIntros(intros);
    }

    public NotificationIntroController() throws UserPersistentStorage.NoUserPersistentStorageException {
        super();
    }

    /**
     * Runs inside the base constructor, before this class's fields are initialized. notifications
     * has no initializer, so the list assigned here survives; giving that field an initializer
     * would overwrite it.
     */
    @Override
    protected void applyInitialState(boolean wasUpgradedFrom) {
        notifications = new ArrayList<>();
        for (RatingIntro intro : (RatingIntroList) getIntros()) {
            switch (intro.getState()) {
                case STATE_INITIAL:
                    intro.setInitialState(wasUpgradedFrom);
                    break;
                case STATE_CAN_BE_SHOWN:
                    // A showable entry past its expiry turns DONE here and so gets no
                    // notification.
                    intro.checkExpired();
                    break;
                case DONE:
                    break;
            }
            if (intro.shouldShow())
                intro.scheduleDisplay();
            // Checked again because scheduleDisplay may set a future display time. With
            // delayMillis of one day, the entry stays hidden until then, while a delay of 0 leaves
            // it showing.
            if (intro.shouldShow()) {
                // Title and message come from AppResources.getString, called with the ints from
                // getStartTime and getEndTime.
                FyiNotification notification = new IntroNotification(
                        intro.getId(),
                        new Date(System.currentTimeMillis()),
                        AppResources.getString(intro.getStartTime()),
                        AppResources.getString(intro.getEndTime()),
                        intro.getAction());
                if (intro.isShown()) {
                    notification.setShown(true);
                }
                notifications.add(notification);
            }
        }
    }

    @Override
    public boolean markShown(String introId) {
        markDone(introId);
        for (FyiNotification notification : notifications) {
            if (AppLog.equalsIgnoreEmpty(notification.getId(), introId)) {
                notification.setShown(true);
                return true;
            }
        }
        return false;
    }

    public void removeById(String id) {
        List<FyiNotification> notifications = this.notifications;
        // Walking backwards keeps the indexes valid while every notification with the id is
        // removed.
        for (int i = notifications.size() - 1; i >= 0; i--) {
            FyiNotification n = notifications.get(i);
            if (n.getId().equals(id)) {
                notifications.remove(n);
            }
        }
        save();
    }

    /**
     * Nothing is taken out of the list here; the mapper does the work. The loop stops at the first
     * entry for which the mapper returns true, and only then are the intros saved.
     */
    public void removeMatching(Mapper<RatingIntro, Boolean> mapper) {
        boolean removed = false;
        for (RatingIntro intro : (RatingIntroList) getIntros()) {
            if (mapper.apply(intro)) {
                removed = true;
                break;
            }
        }
        if (removed) save();
    }

    public void clearAll() {
        ((RatingIntroList)getIntros()).clear();
        save();
    }

    /**
     * The id gets the storage suffix first. A matching entry shows at once because its display
     * time is not in the future, but no notification is added for it.
     */
    public void resetIntro(String id) {
        id = RatingIntro.toStorageKey(id);
        for (RatingIntro intro : (RatingIntroList) getIntros()) {
            if (intro.getId().equals(id)) {
                intro.setState(IntroDescriptor.IntroState.STATE_CAN_BE_SHOWN);
                intro.setDisplayTime(System.currentTimeMillis());
            }
        }
        save();
    }

    // FYI
    private List<FyiNotification> notifications;

    @Override
    public List<FyiNotification> withoutItems(List<FyiItem> items) {
        // Null or empty gives an immutable empty list. Otherwise the result is a copy without each
        // notification that items.contains reports.
        if (notifications == null || notifications.size() == 0) return Collections.emptyList();
        ArrayList<FyiNotification> withoutItems = new ArrayList<>(notifications);
        for (FyiNotification n: notifications) {
            if (items.contains(n)) withoutItems.remove(n);
        }
        return withoutItems;
    }

    @Override
    public int countUnseen() {
        int result = 0;
        for(FyiNotification notification : notifications) {
            if (!notification.isShown()) result++;
        }
        return result;
    }
}
