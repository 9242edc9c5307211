/*
 * Keeps a persisted list of user groups, where each group holds the ids known to belong to one
 * user. The encrypting base class stores each group as its list of ids through toFields and
 * fromFields. addUser merges an incoming group into the first stored group that shares any id with
 * it, or appends it when none does.
 */
package atws.shared.persistent;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class KnownUsersStorage  extends EncryptingPersistentStorage<KnownUsersStorage.UserGroup> {
    @Override protected List toFields(UserGroup line) {
        return userIds(line);
    }

    @Override protected UserGroup fromFields(List fields) {
        return createUser(fields);
    }

    public void addUser(UserGroup user) {
        // Only this first match takes the new ids; another stored group that also shares an id
        // with the incoming one stays separate.
        UserGroup found = findUser(user);
        if (found == null) {
            getItems().add(user);
        } else {
            found.addAllFrom(user);
        }
    }

    public UserGroup findUser(UserGroup user) {
        List<UserGroup> storedUsers = getItems();
        // Incoming ids are tried in their own order: for ids [a, b], a stored group holding a wins
        // over an earlier-stored group that holds only b.
        for (String userId: user.getIds()) {
            for (UserGroup storedUser: storedUsers) {
                if (storedUser.containsId(userId)) {
                    return storedUser;
                }
            }
        }
        return null;
    }

    protected List<String> userIds(UserGroup user) {
        // Returns a copy, so the field list handed to the base class is not the group's live list.
        return new ArrayList<>(user.getIds());
    }

    protected UserGroup createUser(List<String> ids) {
        return new UserGroup(ids);
    }

    @Override protected String getDataName() {
        return "Known Users";
    }

    public static class UserGroup {
        private final List<String> ids = new ArrayList<>();

        public UserGroup(String id) {
            // Unlike the list constructor and addId, this adds the id without the empty or
            // duplicate check.
            this.ids.add(id);
        }

        public UserGroup(List<String> ids) {
            for (String userId: ids) {
                addId(userId);
            }
        }

        Collection<String> getIds() {
            return ids;
        }

        boolean containsId(String id) {
            // An empty id never matches, even though the single-id constructor can store one.
            return AppLog.isNotEmpty(id) && ids.contains(id);
        }

        public void addId(String id) {
            if (AppLog.isNotEmpty(id) && !ids.contains(id)) {
                ids.add(id);
            }
        }

        private void addAllFrom(UserGroup other) {
            for (String id: other.getIds()) {
                addId(id);
            }
        }

        @Override
        public String toString() {
            return ids.toString();
        }
    }
}
