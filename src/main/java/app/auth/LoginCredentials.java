/*
 * Holds a login and password only in UserCredentials' encoded form and decodes them on every
 * getter call, alongside a paper flag that the constructor takes from its secure argument.
 */
package app.auth;

import app.core.AppLog;

import java.util.Objects;

import com.connection.auth2.AuthConfig;

public class LoginCredentials {

    private final String encryptedLogin;
    private String encryptedPassword;
    private boolean paper;

    public String getLogin() {
        return UserCredentials.decrypt(encryptedLogin);
    }

    public String getPassword() {
        return UserCredentials.decrypt(encryptedPassword);
    }

    public boolean isPaper() {
        return paper;
    }

    public void setPaper(boolean paper) {
        this.paper = paper;
    }

    public LoginCredentials(String login, String password, boolean secure) {
        this.encryptedLogin = UserCredentials.encrypt(login);
        this.encryptedPassword = UserCredentials.encrypt(password);
        this.paper = secure;
    }

    @Override
    public String toString() {
        boolean verbose = AuthConfig.isVerbose();
        // Verbose mode shows the decoded login; the password stays encoded in the text in every
        // case.
        return new StringBuilder(verbose ? getLogin() : encryptedLogin).append("; pwd=").append(encryptedPassword).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LoginCredentials)) {
            return false;
        }
        if (o == this) {
            return true;
        }
        LoginCredentials credentials = (LoginCredentials) o;

        // Logins compare treating empty and null alike, passwords compare strictly; paper is
        // ignored, and hashCode is overridden to match.
        return AppLog.equalsIgnoreEmpty(getLogin(), credentials.getLogin()) && AppLog.equalsNullSafe(getPassword(), credentials.getPassword());
    }

    @Override
    public int hashCode() {
        // Hashing the password alone keeps the hashes of equal objects equal, since equals
        // requires the passwords to match.
        return Objects.hashCode(getPassword());
    }
}
