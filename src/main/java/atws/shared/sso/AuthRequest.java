/*
 * Holds one SSO action together with its callback and options; allowUi defaults to true, channel
 * defaults to WEB, and the setters return this for chaining.
 */
package atws.shared.sso;

import app.sso.SsoAction;

public class AuthRequest {
  private final AuthCallback callback;
  private final SsoAction account;
  /**
   * When false, doAuthenticate skips the launching toast.
   */
  private boolean allowUi = true;
  private boolean silent;
  private String channel = "WEB";

  public AuthRequest(SsoAction account, boolean silent, AuthCallback callback) {
    this.account = account;
    this.silent = silent;
    this.callback = callback;
  }

  public SsoAction getAccount() {
    return account;
  }

  public boolean isSilent() {
    return silent;
  }

  public AuthCallback getCallback() {
    return callback;
  }

  public boolean isAllowUi() {
    return allowUi;
  }

  public String getChannel() {
    return channel;
  }

  public AuthRequest setAllowUi(boolean allowUi) {
    this.allowUi = allowUi;
    return this;
  }

  public AuthRequest setChannel(String channel) {
    this.channel = channel;
    return this;
  }

  /**
   * Builds a non-silent request with the default options.
   */
  public AuthRequest(SsoAction account, AuthCallback callback) {
    this(account, false, callback);
  }
}
