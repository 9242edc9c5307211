/*
 * Base for intro controllers. A subclass supplies the intro list and the storage, and says how to
 * load and save one from the other. This class runs the startup sequence: it creates the list,
 * then the storage, loads the saved state, lets the subclass settle entries still in their initial
 * state, and saves at once. markDone and shouldShow look entries up by id.
 */
package atws.shared.analytics;

import app.core.AppLog;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.BasePersistentStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.UserPersistentStorage;

abstract class IntroController<ST extends BasePersistentStorage, I extends IntroList<? extends IntroDescriptor>> {

    /**
     * The field initializers below run before this body. So the subclass createIntros and
     * createStorage run during construction, before any subclass field has been initialized.
     */
    IntroController() throws UserPersistentStorage.NoUserPersistentStorageException {
        loadFromStorage(storage, intros);
        String lastUpgradeState = ApplicationSettings.instance.getLastUpgradeState();
        // True only when the stored last upgrade state is the NEW_USER startup mode name.
        // setInitialState then turns initial entries DONE.
        boolean wasUpgradedFrom = AppLog.isNotEmpty(lastUpgradeState)
                && lastUpgradeState.equals(BaseTwsPlatform.StartupMode.NEW_USER.name());
        applyInitialState(wasUpgradedFrom);
        save();
    }

    protected abstract void loadFromStorage(ST userPersistentStorage, I intros);

    protected abstract void applyInitialState(boolean wasUpgradedFrom);

    protected abstract ST createStorage() throws UserPersistentStorage.NoUserPersistentStorageException;

    protected abstract void saveToStorage(ST userPersistentStorage, I intros);

    protected abstract I createIntros();

    public I getIntros() {
        return intros;
    }

    /**
     * A null storage skips the write silently.
     */
    public void save() {
        ST store = storage;
        if (null != store) {
            saveToStorage(store, intros);
        }
    }

    /**
     * Every entry with that id becomes DONE, and the change is saved at once.
     */
    public void markDone(String introId) {
        for (IntroDescriptor intro : intros) {
            if (intro.getId().equals(introId))
                intro.setState(IntroDescriptor.IntroState.DONE);
        }
        save();
    }

    /**
     * Answers for the first entry with the id; an unknown id gives false.
     */
    public boolean shouldShow(String introId) {
        for (IntroDescriptor desc : intros) {
            if (desc.getId().equals(introId)) {
                return desc.shouldShow();
            }
        }
        return false;
    }

    private final I intros = createIntros();
    private final ST storage = createStorage();

    /**
     * Extends the raw IntroController, so its subclasses override with BasePersistentStorage and
     * IntroList and cast to their own types.
     */
    protected static abstract class AccountIntroController<I extends IntroList<? extends IntroDescriptor>> extends IntroController {
        AccountIntroController() throws UserPersistentStorage.NoUserPersistentStorageException {
        }

        @Override
        protected BasePersistentStorage createStorage() {
            return accountStorage();
        }

        protected SharedPersistentStorage accountStorage() {
            return SharedPersistentStorage.getInstance();
        }
    }

    protected static abstract class UserStorageIntroController<I extends IntroList<? extends IntroDescriptor>> extends IntroController {

        UserStorageIntroController() throws UserPersistentStorage.NoUserPersistentStorageException {
        }

        @Override
        protected BasePersistentStorage createStorage() throws UserPersistentStorage.NoUserPersistentStorageException {
            return userStorage();
        }

        protected UserPersistentStorage userStorage() throws UserPersistentStorage.NoUserPersistentStorageException {
            return UserPersistentStorage.getInstance();
        }

    }
}
