/*
 * Tracks the three default intros in account-wide shared storage. The base constructor loads their
 * saved states, settles any entry still in its initial state, and writes them back. The casts in
 * the overrides hold because the storage comes from AccountIntroController and the list comes from
 * createIntroList. markSeen lets the caller replace every state at once from a list of seen ids.
 */
package atws.shared.analytics;

import app.core.AppLog;
import atws.shared.persistent.BasePersistentStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

import java.util.List;

public class HomepageIntroController extends IntroController.AccountIntroController {
    @Override
    protected void loadFromStorage(BasePersistentStorage userPersistentStorage, IntroList intros) {
        loadFromAccount((SharedPersistentStorage) userPersistentStorage, (DefaultIntroList) intros);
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
        saveToAccount((SharedPersistentStorage) userPersistentStorage, (DefaultIntroList) intros);
    }

    @Override
    public boolean shouldShow(String introId) {
        return super.shouldShow(introId);
    }

    @Override
    public void save() {
        super.save();
    }

    protected DefaultIntroList createIntroList() {
        return new DefaultIntroList();
    }

    protected void loadFromAccount(SharedPersistentStorage storage, DefaultIntroList intros) {
        storage.setNewIntroItems(intros);
    }

    protected void saveToAccount(SharedPersistentStorage storage, DefaultIntroList intros) {
        storage.saveNewIntroItems(intros);
    }

    public HomepageIntroController() throws UserPersistentStorage.NoUserPersistentStorageException {
        super();
    }

    @Override
    protected void applyInitialState(boolean wasUpgradedFrom) {
        // Only entries still in STATE_INITIAL change here. Unlike the notification controller,
        // showable entries get no expiry check.
        for (IntroDescriptor intro : (DefaultIntroList) getIntros()) {
            switch (intro.getState()) {
                case STATE_INITIAL:
                    intro.setInitialState(wasUpgradedFrom);
                    break;
                case STATE_CAN_BE_SHOWN:
                case DONE:
                    break;
            }
        }
    }

    /**
     * Example: with seenItemIds holding just CALENDAR, CALENDAR becomes DONE, while NEW_AND_VIDEO
     * and HOMEPAGE become showable with no time gate. An empty list makes all three showable.
     */
    public void markSeen(List<String> seenItemIds) {
        for (IntroDescriptor descriptor : (DefaultIntroList)getIntros()) {
            String id = descriptor.getId();
            boolean seen = false;
            for (String x : seenItemIds) {
                if (AppLog.equalsIgnoreEmpty(id, x)) {
                    seen = true;
                    break;
                }
            }
            descriptor.setState(seen ? IntroDescriptor.IntroState.DONE : IntroDescriptor.IntroState.STATE_CAN_BE_SHOWN);
            // A display time of 0 means shouldShow applies no time gate, so unseen entries can
            // show at once.
            if (!seen)
                descriptor.setDisplayTime(0);
        }
        // One save after the loop persists all the states together.
        save();
    }
}
