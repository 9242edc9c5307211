/*
 * Holds the account tokens, the fragment manager and the prompt text for one credential request,
 * and turns the outcome into a single UserCredentials passed to onResult. Title and message are
 * kept in the form returned by UserCredentials.encrypt and are only decrypted in finish. cancel
 * reports NULL_CREDENTIALS through the same onResult.
 */
package atws.shared.auth.token;

import app.auth.UserCredentials;

import android.support.v4.app.FragmentManager;

import com.connection.auth2.LoadedTokenDataList;

public abstract class TokenRequest  {
    private String message;
    private String title;
    private boolean silent;
    private final FragmentManager fragmentManager;
    private final LoadedTokenDataList tokens;

    public void setTitle(String value) {
        title = UserCredentials.encrypt(value);
    }

    public void setMessage(String value) {
        message = UserCredentials.encrypt(value);
    }

    public void setSilent(boolean value) {
        silent = value;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public LoadedTokenDataList getTokens() {
        return tokens;
    }

    /**
     * Takes the stored title and message as they are, already encrypted, so they are not passed
     * through encrypt a second time.
     */
    protected TokenRequest(TokenRequest source) {
        this.tokens = source.getTokens();
        this.fragmentManager = source.getFragmentManager();
        this.silent = source.silent;
        this.message = source.message;
        this.title = source.title;
    }

    protected TokenRequest(LoadedTokenDataList tokens, FragmentManager fragmentManager) {
        // A null token list becomes an empty one, so getTokens on a request built here does not
        // return null. The fragment manager may stay null, as EmptyTokenRequest passes.
        this.tokens = tokens == null ? new LoadedTokenDataList() : tokens;
        this.fragmentManager = fragmentManager;
    }

    public void finish(LoadedTokenDataList result) {
        result = new LoadedTokenDataList(result);
        onResult(new UserCredentials(UserCredentials.decrypt(message), UserCredentials.decrypt(title), result, silent));
    }

    /**
     * A cancel reaches subclasses through the same onResult as a finish, with the null credentials
     * object instead of real data.
     */
    public void cancel() {
        onResult(UserCredentials.NULL_CREDENTIALS);
    }

    public abstract void onResult(UserCredentials result);

    public static abstract class EmptyTokenRequest extends TokenRequest {
        protected EmptyTokenRequest() {
            super(null, null);
        }
    }
}
