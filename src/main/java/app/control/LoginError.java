/*
 * Describes login outcomes as server responses with a code, a text, a visibility flag and an
 * optional link. Shared constants cover the fixed codes. The text constructor always uses code
 * 100, and the copying constructor and errorFromReason turn another response or an auth failure
 * into a LoginError.
 */
package app.control;

import com.connection.auth2.AuthSession;
import com.connection.util.ServerResponse;

import text.TextTemplates;

/**
 * A server response that ends or refuses a login; it may carry a link that tells more.
 */
public class LoginError extends ServerResponse {
    /**
     * Codes 0 and 2 carry empty text and are not visible; none of these constants carries a link.
     */
    public static final LoginError NO_ERROR = new LoginError(0, "", false, null);
    public static final LoginError SILENT = new LoginError(2, "", false, null);
    public static final LoginError UNKNOWN_ERROR = new LoginError(3, "Unknown error", true, null);
    public static final LoginError SECURE_CONNECT_FAILED = new LoginError(4, "Secure connection failed", true, null);
    public static final LoginError CERTIFICATE_EXPIRED = new LoginError(5, "The server certificate has expired", true, null);
    public static final LoginError CERTIFICATE_NOT_YET_VALID = new LoginError(6, "The server certificate is not yet valid", true, null);
    public static final LoginError READ_ONLY_LOGIN_FAILED = new LoginError(7, "Read-only login failed", true, null);
    public static final LoginError TST_LOGIN_FAILED = new LoginError(8, "Login failed", true, null);
    public static final LoginError ERROR_300 = new LoginError(300, "Login failed", true, null);
    public static final LoginError ERROR_500 = new LoginError(500, "Server error", true, null);
    public static final LoginError ERROR_510 = new LoginError(510, "Server error", false, null);

    private final boolean visible;
    private final String href;

    public LoginError(String text) {
        this(100, text, true, null);
    }

    /** Copies the given response, its text preceded by the prefix. */
    public LoginError(ServerResponse response, String prefix) {
        // A null response falls back to UNKNOWN_ERROR's code and text and is visible; otherwise
        // visibility follows the response's isRetryable.
        this(response != null ? response.getCode() : UNKNOWN_ERROR.getCode(),
             prefix + (response != null ? response.getText() : UNKNOWN_ERROR.getText()),
             response == null || response.isRetryable(), null);
    }

    public LoginError(int id, String text, boolean visible, String href) {
        super(id, text, visible);
        this.visible = visible;
        this.href = href;
    }

    public static LoginError errorFromReason(AuthSession.AuthFailure failure) {
        // Null returns the shared UNKNOWN_ERROR; any other failure's string form is the key for
        // the text template, under code 100.
        return failure == null ? UNKNOWN_ERROR : new LoginError(TextTemplates.getText(String.valueOf(failure)));
    }

    /**
     * getId and getMessage are aliases of getCode and getText.
     */
    public int getId() {
        return getCode();
    }

    public String getMessage() {
        return getText();
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Only the four-argument constructor can set a link; every other path leaves it null.
     */
    public String getHref() {
        return href;
    }
}
