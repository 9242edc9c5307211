/*
 * Persists at most one demo login credential through EncryptingPersistentStorage. Each
 * LoginCredentials is turned into a list of three strings (login, password, paper flag) and
 * rebuilt from such a list.
 */
package atws.shared.persistent;

import app.auth.LoginCredentials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DemoEmailsStorage extends EncryptingPersistentStorage {

    @Override
    protected List toFields(Object item) {
        return flatten((LoginCredentials)item);
    }

    @Override
    protected Object fromFields(List fields) {
        return unflatten(fields);
    }

    public List<LoginCredentials> getEmails() {
        return getItems();
    }

    public void setEmails(List<LoginCredentials> unames) {
        setItems(unames);
    }

    /**
     * Empties the list before adding, so only the latest credential is kept. A null argument
     * leaves the list untouched and returns false.
     */
    public boolean setEmail(LoginCredentials cred) {
        if (cred == null) {
            return false;
        }
        List<LoginCredentials> items = getItems();
        items.clear();
        // When storing demo passwords is turned off, a copy with a null password is stored in
        // place of the given credential.
        if (!ApplicationSettings.instance.isStoreDemoPwd()) {
            cred = new LoginCredentials(cred.getLogin(), null, cred.isPaper());
        }
        items.add(cred);
        return true;
    }

    /**
     * Returns the password of the first credential whose login equals name. A null name or no
     * match gives null.
     */
    public String findValue(String name) {
        for (LoginCredentials item : (List<LoginCredentials>) getItems()) {
            if (name != null && name.equals(item.getLogin())) {
                return item.getPassword();
            }
        }
        return null;
    }

    protected List<String> flatten(LoginCredentials item) {
        return new ArrayList<String>(Arrays.asList(item.getLogin(), item.getPassword(), Boolean.toString(item.isPaper())));
    }

    /**
     * Accepts short lists: a missing login or password becomes null and a missing paper flag
     * becomes false. For example, ["a","b"] gives login a, password b and paper false.
     */
    protected LoginCredentials unflatten(List<String> arr) {
        int i = arr.size();
        final String serverTypeStr = i > 2 ? arr.get(2) : null;
        return new LoginCredentials(i > 0 ? arr.get(0) : null, i > 1 ? arr.get(1) : null, serverTypeStr != null ? Boolean.parseBoolean(serverTypeStr) : false);
    }

    @Override
    protected String getDataName() {
        return "Demo Emails";
    }
}
