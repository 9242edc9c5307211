/*
 * Runs the market-data farm login over an AuthSession, either by answering a password challenge or
 * by presenting a session token. onAuthData is the entry point. A non-empty auth string goes to
 * the inherited handleAuthStart, which calls back into continueAuth and sendAuthQuery to load the
 * session parameters. The raw bytes are then dispatched by class id: a challenge is answered
 * directly, a challenge response is parsed, and anything else becomes an AuthenticationMessage
 * that the session handles, with the listener forwarding outcomes to the callbacks. Every request
 * to change the auth method ends in fail.
 */
package com.connection.auth2;

import com.connection.connect.SessionSettings;
import com.connection.util.AppLog;
import com.connection.util.BaseUtils;
import com.connection.util.BigNum;
import com.connection.util.DelimitedTokenizer;
import com.connection.util.ServerResponse;
import java.util.Map;

/**
 * The <code>SimpleAuthHandler</code> class is responsible for the authentication process using simple authentication method to connect
 * to XYZ server.
 * <p>
 * It relies on the {@link AuthSession} to handle all the low level messages exchange with the server.
 */
public class SimpleAuthHandler extends AuthStartHandler {
  private final AuthSession session;
  private final Integer connectionId;
  private final AuthHandlerCallbacks callbacks;
  /**
   * Set once an auth string arrives and never cleared; afterwards sendAuthQuery only configures
   * the session and does not send the first message itself.
   */
  private boolean challengeSeen;

  private final AuthenticationMessageReceiver messageParser = new AuthenticationMessageReceiver();

  /**
   * Bridges AuthSession events to the callbacks; the mechanism callbacks and onFinished do
   * nothing.
   */
  AuthSession.AuthListener listener = new AuthSession.AuthListener() {

    @Override
    public void onMechanism(AuthMechanism mechanism) {
    }

    @Override
    public void onMechanismInfo(AuthMechanism mechanism, SwtkAuthMessage.SwtkInfo xyzMiInfo) {
    }

    @Override
    public void onByteMechanism(ByteAuthMechanism mechanism) {
    }

    @Override
    public void onTokenMechanism(TokenAuthMechanism mechanism) {
    }

    @Override
    public void onMessage(AuthenticationMessage message) {
      // Any reply produced by the session is sent first; the challenge then counts as passed while
      // the session still needs a password or soft authentication.
      if (message != null) {
        sendXyzResponse(message);
      }
      if (session.isPasswordRequired() || session.isSoftAuthRequired()) {
        callbacks.onChallengePassed();
      }
    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onReady() {
      callbacks.onReady();
    }

    @Override
    public void onRetry() {
      callbacks.onRetry();
    }

    @Override
    public void onServerMessage(String text) {
      callbacks.onError(new ServerResponse(text));
    }

    @Override
    public void onAuthFailure(AuthSession.AuthFailure msg) {
      callbacks.onAuthResult(msg);
    }

    @Override
    public void onLogError(String msg) {
      AppLog.logError(msg);
    }
  };

  public SimpleAuthHandler(AuthHandlerCallbacks callbacks, Integer connectionId, String name) {
    this.callbacks = callbacks;
    this.session = new AuthSession(callbacks.getSocket(), name);
    this.connectionId = connectionId;
  }

  public Integer getConnectionId() {
    return connectionId;
  }

  /**
   * Compares by reference with the PERMANENT_TYPE constant, and holds only while no authentication
   * is in progress.
   */
  private boolean isPermanentUnverified() {
    return callbacks.getAuthType() == AuthType.PERMANENT_TYPE && !isInProgress();
  }

  public void onAuthData(byte[] bytes, String authString, Map<String, String> messageMap) {
    if (!BaseUtils.isEmptySequence(authString)) {
      challengeSeen = true;
      processAuthString(authString, messageMap);
    }
    // Bytes are dispatched after any auth string has been processed, so the session is already
    // configured when the message is handled.
    dispatchMessage(bytes);
  }

  private void dispatchMessage(byte[] bytes) {
    int classId = ByteUtils.bytesToInt(bytes);
    if (AppLog.isDebug()) {
      AppLog.logInfo("Received MD auth msg classid = " + Integer.toString(classId));
    }
    // While permanent auth is unverified, each incoming message is dropped with a warning, and
    // nothing is sent or reported.
    if (isPermanentUnverified()) {
      AppLog.logWarning("Farm authentication protocol not verified! Jamming authentication to retry!");
      return;
    }
    if (classId == 1691) { // challenge
      ResponseMessage response = new ResponseMessage();
      // Answered and reported only when parsing succeeds; answerChallenge logs its own errors, so
      // onChallengePassed still runs if sending failed.
      if (response.parseResponse(bytes.length, bytes, 0)) {
        answerChallenge(response);
        callbacks.onChallengePassed();
      }

    } else if (classId == 1693) { // challenge response
      ChallengeResponse response = new ChallengeResponse();
      response.parseMessage(bytes.length, bytes, 8);
      response.isSuccess();

    } else { // we should have an objfied message here
      AuthenticationMessage message = messageParser.parse(bytes);
      try {
        // Handling errors are logged rather than thrown, so one bad message does not escape
        // onAuthData.
        message.handle(session, listener);
      } catch (Exception exception) {
        AppLog.logException(exception);
      }
    }
  }

  private void answerChallenge(ResponseMessage response) {
    try {
      byte[] tokenBytes = response.getTokenBytes();

      Digester digester = Digester.create();
      // The first 16 bytes of the challenge token are XORed with the password digest, and the
      // result is digested again; both arrays need at least 16 bytes, and a shorter one ends in
      // the logged exception.
      byte[] password = digester.digest(callbacks.getSocket().getPassword().getBytes());
      byte[] md5password = new byte[16];
      for (int i = 0; i < 16; i++) {
        md5password[i] = (byte) (tokenBytes[i] ^ password[i]);
      }
      byte[] doublemd5 = digester.digest(md5password);
      PasswordTypeAuthMessage pwdMsg = new PasswordTypeAuthMessage(doublemd5, response.getSize());
      // 1692: challenge answer
      byte[] pwdMsgBytes = new ByteUtils(1692, pwdMsg.toBytes()).toBytes();
      callbacks.sendBytes(pwdMsgBytes);
    } catch (Exception exception) {
      AppLog.logThrowable("fail to send ChallengeAnswer", exception);
    }
  }

  private void sendXyzResponse(AuthenticationMessage msg) {
    try {
      callbacks.sendMessage(msg.toByteArray());
    } catch (Exception e) {
      AppLog.logError("Failed to send XYZ message - " + e);
    }
  }

  public void processAuthString(String authString, Map<String, String> messages) {
    DelimitedTokenizer tokenizer = new DelimitedTokenizer(authString, ";");
    // The auth string is split on semicolons: the first field is the numeric security type, the
    // second is skipped, and parseAuthConfig reads the rest. For example "4;x;..." gives type 4,
    // and a non-numeric first field throws NumberFormatException out of onAuthData.
    String secType = tokenizer.nextToken();
    tokenizer.nextToken();
    int type = Integer.parseInt(secType);
    AuthConfig cfg = parseAuthConfig(type, tokenizer, messages);
    handleAuthStart(type, cfg, null, callbacks.getSettings(), isPermanentUnverified(), false);
  }

  @Override
  protected void continueAuth(int selectedAuthType, BigNum prevToken, AuthConfig cfg) {
    SessionToken newToken = getToken();
    // Without soft mode or a token, the password path is used with mode 1, soft mode 0, state 0
    // and no token.
    if (cfg.getSoftMode() == 0 || newToken == null) {
      AppLog.logMessage("authenticating to mkt farm with pwd", true);
      sendAuthQuery(selectedAuthType, 1, 0, 0, null, null);
    } else {
      AppLog.logMessage("authenticating to mkt farm with session token", true);
      sendAuthQuery(selectedAuthType, cfg.getPwdMode(), cfg.getSoftMode(), cfg.getSelectedType(), newToken, null);
    }
  }

  protected void sendAuthQuery(int selectedAuthType, int pwdMode, int softMode, int state, SessionToken newToken, BigNum newS) {
    try {
      // Every parameter is set before the first message is sent, so that message is built from
      // them.
      session.setToken(newToken);
      session.setCardType(selectedAuthType);
      session.setMode(pwdMode);
      session.setState(state);
      session.setPendingType(softMode);
      if (!challengeSeen) {
        session.sendNextMessage(listener);
      }
    } catch (Exception exception) {
      AppLog.logError("Failed to send AUTH_QUERY - " + exception);
    }
  }

  @Override
  protected void onError(String text, Exception err) {
    // The exception is dropped, and only the text reaches callbacks.onError.
    onResult(new ServerResponse(text));
  }

  @Override
  protected void onResult(ServerResponse response) {
    callbacks.onError(response);
  }

  @Override
  protected void onFailure(AuthSession.AuthFailure failure) {
    callbacks.onAuthResult(failure);
  }

  @Override
  protected void startAuth(int selectedAuthType, AuthConfig cfg, BigNum prevToken) {
    // Like downgrade, upgrade and tryMigrate, this logs and calls fail, since simple auth cannot
    // switch method.
    AppLog.logError("SimpleAuthHandler requested to migrate from ST to TST!");
    fail("Simple authentication can not switch to secure connect!");

  }

  @Override
  protected void downgrade(int selectedAuthType, AuthConfig cfg, BigNum prevToken) {
    AppLog.logError("SimpleAuthHandler requested to migrate from ST to PST!");
    fail("Simple authentication can not switch to secure connect!");
  }

  @Override
  protected void upgrade(int selectedAuthType, AuthConfig cfg, BigNum prevToken) {
    AppLog.logError("SimpleAuthHandler requested to migrate to ST!");
    fail("Simple authentication can not switch to secure connect!");
  }

  @Override
  protected boolean tryMigrate(int selectedAuthType, AuthConfig cfg, BigNum prevToken) {
    AppLog.logError("SimpleAuthHandler requested to askedFingerPrintAndStartedXyz!");
    fail("Simple authentication can not switch to secure connect!");
    return false;
  }

  /**
   * Supplies the socket, settings and auth type, and receives each outcome of the handshake.
   */
  public interface AuthHandlerCallbacks {
    void onReady();

    void onAuthResult(AuthSession.AuthFailure failure);

    void onError(ServerResponse response);

    void sendBytes(byte[] bytes);

    void sendMessage(byte[] bytes);

    void onChallengePassed();

    void onRetry();

    SessionSettings getSocket();

    MobileAuthParams getSettings();

    AuthType getAuthType();
  }

}
