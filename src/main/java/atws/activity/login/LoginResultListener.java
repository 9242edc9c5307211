package atws.activity.login;

/**
 * A screen that waits for the login result: it is told when the authentication succeeded, and it
 * says whether the application then goes on to its first screen.
 */
public interface LoginResultListener {
    void onAuthenticationOk();

    boolean fromLoginActivity();
}
