/*
 * Runs single sign-on requests on a background thread and hands the outcome to a callback.
 * authenticate and runRequest wrap an SsoAction in an AuthRequest and start the shared
 * AuthWorkerTask, whose HandlerThread calls doAuthenticate. doAuthenticate checks the
 * preconditions, then getSsoResult posts URL-encoded parameters to the server and parses the XML
 * reply into Properties; if the reply has a Challenge, it posts a second time with a SHA-1
 * response. The resulting Properties, holding a URL or an ERROR entry, go to the request's
 * AuthCallback. The default UiAuthCallback clears the worker state and then opens the URL or shows
 * an error dialog, using the static lastToast and sharedTask fields it shares with doAuthenticate
 * and createDialog.
 */
package atws.shared.sso;

import account.Account;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.Toast;

import app.auth.UserCredentials;
import app.control.Control;
import app.core.AppLog;
import app.core.NetworkIdentity;
import app.core.SsoError;
import app.sso.SsoAction;
import app.user.UserSession;

import atws.shared.ResourceIds.StringIds;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.connection.AppFacade;
import atws.shared.connection.Providers;
import atws.shared.dialogs.DetailedErrorDialog;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import com.connection.auth2.AuthConfig;
import com.connection.auth2.BigIntegers;
import com.connection.auth2.SessionToken;
import com.connection.util.BigNum;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class AssoAuthenticator {

  /**
   * Every request made through authenticate uses this callback, so those results are handled by
   * UiAuthCallback.
   */
  private static final AuthCallback defaultCallback = new UiAuthCallback();

  /**
   * Set on the main thread when the launching toast is posted, and cancelled by UiAuthCallback
   * once a result arrives; only the most recent toast is kept.
   */
  private static Toast lastToast;
  /**
   * Set by UiAuthCallback on failure and read later by createDialog when it builds the error
   * dialog.
   */
  private static SsoError sharedTask;

  /**
   * Always uses the WEB channel and the default UI callback; returns true when the request was
   * handed to the worker and false when Providers.handleEvent turned it down.
   */
  public static boolean authenticate(final SsoAction account, final boolean silent) {
    return runRequest(new AuthRequest(account, silent, defaultCallback).setChannel("WEB"));
  }

  /**
   * When handleEvent returns true, the callback's onCancel runs and nothing is started; otherwise
   * the shared AuthWorkerTask takes this request and starts.
   */
  private static boolean runRequest(final AuthRequest request) {
    final SsoAction account = request.getAccount();
    if (!Providers.handleEvent(account)) {
      // obtain reuses a single task instance, so this request replaces any earlier one still held
      // by it.
      AuthWorkerTask.obtain(request).start2();
      return true;
    } else {
      request.getCallback().onCancel();
      AppLog.logWithFlag("SSO action omitted due to read-only login! " + account, true);
    }
    return false;
  }

  /**
   * Unlike runRequest, the caller chooses the thread by running the returned Runnable itself; on
   * the same veto path it returns null, so callers must check for null.
   */
  public static Runnable createTask(final AuthRequest request) {
    SsoAction account = request.getAccount();
    if (!Providers.handleEvent(account)) {
      return new Runnable() {
        @Override
        public void run() {
          doAuthenticate(request);
        }
      };
    } else {
      request.getCallback().onCancel();
      AppLog.logWithFlag("SSO action omitted due to read-only login! " + account, true);
      return null;
    }
  }

  /**
   * All three must hold: NetworkIdentity reports isConnected, the user is logged in, and a pending
   * account hint exists. doAuthenticate dereferences that hint without a further null check.
   */
  public static boolean canAuthenticate() {
    Control control = Control.getInstance();
    boolean haveCoverage = NetworkIdentity.getInstance().isConnected();
    boolean loggedIn = control.isLoggedIn();
    Account baseAccount = control.getPendingAccountHint();
    return haveCoverage && loggedIn && (baseAccount != null);
  }

  /**
   * Each branch ends by passing a Properties to onResult: the server's reply, or an ERROR entry
   * naming unmet preconditions, a missing server name, or missing credentials or token.
   */
  private static void doAuthenticate(final AuthRequest request) {
    Properties res;

    AuthCallback callback = request.getCallback();
    Control control = Control.getInstance();
    // Read before canAuthenticate so the failure log can print it; its code is later sent as
    // acct_id.
    Account baseAccount = control.getPendingAccountHint();

    if (canAuthenticate()) {
      if (AppLog.isNotEmpty(Providers.getAppFacade().getServerName())) {
        if (request.isAllowUi()) {
          // set pending screen (Toast) if requested
          if (SsoAction.isNotFeedback(request.getAccount())) {
            // The toast must be built on the main thread, so it is posted from the worker.
            BaseTwsPlatform.post(new Runnable() {
              @Override
              public void run() {
                lastToast = Toast.makeText(Providers.getServiceProvider().getContext(), StringIds.LAUNCHING_ACCOUNT_MANAGEMENT, Toast.LENGTH_LONG);
                lastToast.show();
              }
            });
          }
        }

        final UserCredentials uc;
        // Sent as hardware_info only when non-empty (see buildParams).
        String hardware_info = NetworkIdentity.getInstance().getCompositeKey();
        UserSession db = Providers.getAppFacade().getDatabase();
        // Without a database there are no credentials, and the request falls through to the
        // "UserCredentials is undefined" error.
        if (db != null) {
          uc = db.getAccount();
        } else {
          uc = null;
        }

        SessionToken tkn = AuthConfig.getCurrentToken();
        if (uc != null && tkn != null) {
          // The normalized, lower-cased name is sent as user_name and compared in buildParams to
          // decide whether prod_user is added.
          String userName = AppLog.normalize(uc.getUserName()).toLowerCase();
          res = getSsoResult(userName, tkn, baseAccount.getCode(), request.getAccount(), hardware_info, request.getChannel());
        } else {
          AppLog.logWithFlag("AssoAuthenticator error: " + (uc == null ? "UserCredentials is undefined" : "Session-token is undefined"), true);
          res = new Properties();
          // The value stored under "ERROR" names the missing part, so onResult reports it as the
          // error text.
          res.put("ERROR", uc == null ? "UserCredentials is undefined" : "Session-token is undefined");
        }
      } else {
        AppLog.logWithFlag("AssoAuthenticator error: ssoBaseUrl is null", true);
        res = new Properties();
        res.put("ERROR", AppResources.getString(StringIds.ACCOUNT_MANAGEMENT_NOT_AVAILABLE));
      }
    } else {
      AppLog.logWithFlag("AssoAuthenticator error: " + "haveCoverage=" + NetworkIdentity.getInstance().isConnected() +
          ", isLoggedIn=" + control.isLoggedIn() + ", baseSsoAccount=" + baseAccount, true);
      res = new Properties();
      res.put("ERROR", AppResources.getString(StringIds.ACCOUNT_MANAGEMENT_ACCESS_FAILED));
    }
    callback.onResult(request, res);
  }

  /**
   * On a single round it returns the server's parsed reply; when that reply has Challenge, it
   * returns the reply to a second POST that repeats the parameters plus "response". A non-200
   * status gives only an ERROR of message and code, and an exception gives only an ERROR of its
   * text.
   */
  private static Properties getSsoResult(String userName, SessionToken tkn, String acctId,
                                         SsoAction account, String hardware_info, String channel) {
    Properties res;
    try {
      URL url = new URL(Providers.getAppFacade().getServerName());

      // Taken before the first POST because the challenge response hashes it.
      BigNum st = tkn.getSessionToken();

      AppLog.logWithFlag("SSO at " + url.toString() +
                         (AppLog.isNotEmpty(hardware_info) ? " hardware_info=" + hardware_info : ""), true);

      Map<String, String> p = buildParams(userName, acctId, account, hardware_info, channel);
      // With a permanent token, only actions for which isIbKeyHelpOrWebApp is true go on, tagged
      // stoken_type=PST; any other action throws, and the catch below turns that into an ERROR
      // entry.
      if (tkn.getType().isPermanentType()) {
        // read-only session token: only actions permitted in read-only mode may proceed
        if (account.isIbKeyHelpOrWebApp()) {
          p.put("stoken_type", "PST");
        } else {
          throw new Exception("Attempt to use SSO action in Read-Only mode! TokenType="+tkn.getType()+ " Action:" + account);
        }
      }

      String queryParam = encodeParams(p);

      // The parameters are logged only while Control.isAuthenticating is true.
      AppLog.logWithFlag("SSO Params: " + UiUtils.formatWithCurrency(queryParam), Control.isAuthenticating());

      // A new connection is needed for every POST because postParams disconnects each one.
      HttpURLConnection conn = openConnection(url);

      String sResp = postParams(conn, queryParam);

      // Error statuses of 400 and above usually surface earlier as an IOException from
      // getInputStream in postParams, and so reach the generic catch.
      if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        res = parseResponse(sResp);
        String challenge = res.getProperty("Challenge");
        if (challenge != null) {
          // The challenge is parsed as hex, for example "1f" becomes 31, and hashed with the
          // token; all parameters are then re-encoded so the second POST carries the first set
          // plus response.
          p.put("response", computeResponse(new BigNum(challenge, 16), st));
          queryParam = encodeParams(p);
          conn = openConnection(url);
          sResp = postParams(conn, queryParam);
          if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            res = parseResponse(sResp);
            // A 200 reply without a URL is logged with the challenge and body but still returned;
            // UiAuthCallback then reports the MISSING_URL text.
            if (res.getProperty("URL") == null) {
              AppLog.logAlert("Auth Error! Ch,Resp: " + challenge + "," + sResp);
            }
          } else {
            res = new Properties();
            res.setProperty("ERROR", conn.getResponseMessage() + " " + conn.getResponseCode());
          }
        }
      } else {
        res = new Properties();
        res.setProperty("ERROR", conn.getResponseMessage() + " " + conn.getResponseCode());
      }
    } catch (SAXParseException e) {
      res = new Properties();
      res.put("ERROR", "invalid SSO response: " + e.getMessage());
    } catch (Exception e) {
      AppLog.logError("getSsoResult error: " + e, e);
      res = new Properties();
      res.put("ERROR", e.toString());
    }

    // Raises one alert for every ERROR result, whichever path above set it.
    if (res.containsKey("ERROR")) {
      AppLog.logAlert("URL connection Error: " + res.getProperty("ERROR"));
    }
    return res;
  }

  /**
   * setDoOutput(true) makes HttpURLConnection send a POST, with the body written by postParams.
   */
  private static HttpURLConnection openConnection(URL url) throws IOException {
    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    conn.setDoOutput(true);
    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.5) Gecko/20091102 Firefox/3.5.5");
    conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
    return conn;
  }

  /**
   * Writes the whole query, then joins the reply lines without separators, which the XML parse
   * tolerates. The finally block closes both streams and disconnects even on failure, so each
   * connection serves one request.
   */
  private static String postParams(HttpURLConnection conn, String query) throws IOException {
    BufferedWriter writer = null;
    BufferedReader reader = null;
    StringBuilder sb = new StringBuilder();
    String line;
    try {
      writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
      writer.write(query);
      writer.flush();
      reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
      while ((line = reader.readLine()) != null) {
        sb.append(line);
      }
    } finally {
      if (writer != null) {
        writer.close();
      }
      if (reader != null) {
        reader.close();
      }
      conn.disconnect();
    }
    return sb.toString();
  }

  /**
   * Always sets user_name, ACCESS_TYPE, acct_id, action and client_app; hardware_info, prod_user
   * and service are added only when non-empty. The action's extra params go in last, so they
   * override any earlier key of the same name.
   */
  private static Map<String, String> buildParams(String userName, String acctId,
                                                 SsoAction account, String hardware_info, String channel) {

    Map<String, String> res = new HashMap<String, String>();
    res.put("user_name", userName);
    if (AppLog.isNotEmpty(hardware_info)) {
      res.put("hardware_info", hardware_info);
    }
    String prod_name = Providers.getAppFacade().getAccountId();
    // prod_user is added only when the facade's account id is set and AppLog.equalsIgnoreEmpty
    // finds it different from userName.
    if (AppLog.isNotEmpty(prod_name) && !AppLog.equalsIgnoreEmpty(userName, prod_name)) {
      res.put("prod_user", Providers.getAppFacade().getAccountId());
    }

    res.put("ACCESS_TYPE", channel);

    res.put("acct_id", acctId);
    // action params
    if (AppLog.isNotEmpty(account.getService())) {
      res.put("service", account.getService());
    }
    res.put("action", account.getAction());

    res.put("client_app", "YOUR_CLIENT_APP_ID");

    Map<String, String> moreParams = account.getExtraParams();
    if (moreParams != null && !moreParams.isEmpty()) {
      for (String key: moreParams.keySet()) {
        res.put(key, moreParams.get(key));
      }
    }
    return res;
  }

  /**
   * Joins UTF-8 URL-encoded key=value pairs with "&"; for example action "a b" becomes action=a+b.
   * The order follows HashMap iteration, so it is not fixed. A null value makes URLEncoder.encode
   * throw, which getSsoResult catches.
   */
  private static String encodeParams(Map<String, String> p) throws UnsupportedEncodingException {
    boolean firstParam = true;
    StringBuilder sb = new StringBuilder();
    for (String key : p.keySet()) {
      if (firstParam) {
        firstParam = false;
      } else {
        sb.append("&");
      }
      sb.append(URLEncoder.encode(key, "UTF-8"));
      sb.append("=");
      sb.append(URLEncoder.encode(p.get(key), "UTF-8"));
    }
    return sb.toString();
  }

  /**
   * XmlPropertiesHandler collects the parsed values; callers then look up ERROR, URL and
   * Challenge. Malformed input throws SAXParseException.
   */
  private static Properties parseResponse(String paramString) throws IOException, ParserConfigurationException, SAXException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    SAXParser parser = factory.newSAXParser();
    XMLReader reader = parser.getXMLReader();
    // external entities resolve to empty content
    reader.setEntityResolver(new EntityResolver() {
      @Override
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });
    XmlPropertiesHandler sh = new XmlPropertiesHandler();
    reader.setContentHandler(sh);
    StringReader sr = null;
    try {
      sr = new StringReader(paramString);
      InputSource is = new InputSource(sr);
      reader.parse(is);
    } finally {
      if (sr != null) {
        sr.close();
      }
    }
    return sh.getProperties();
  }

  // SHA-1 over the challenge and the session token, as a hex string
  private static String computeResponse(BigNum challenge, BigNum st) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update(BigIntegers.toUnsignedBytes(challenge.toBigInteger()));
      md.update(BigIntegers.toUnsignedBytes(st.toBigInteger()));
      return new BigNum(1, md.digest()).toString(16);
    } catch (NoSuchAlgorithmException e) {
      AppLog.logException(e);
      return null;
    }
  }

  /**
   * Runs on the worker thread and acts only if tryCancelTask finds this action's worker still
   * pending, so a result for a cancelled or replaced request is dropped.
   */
  private static class UiAuthCallback implements AuthCallback {


    @Override
    public void onResult(AuthRequest request, Properties res) {
      final SsoAction action = request.getAccount();
      if (tryCancelTask(action)) {
        final Activity activity = Providers.getCurrentActivity();
        // With no foreground activity the result is dropped, after the worker state has already
        // been cleared.
        if (activity == null) {
          return;
        }
        final String error = res.getProperty("ERROR");
        final String url = res.getProperty("URL");
        // Used only for logging on failure; when neither ERROR nor URL is present, the MISSING_URL
        // text is logged.
        final String errorMsg = AppLog.isNotEmpty(error) ? error : AppResources.getString(StringIds.MISSING_URL);

        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (lastToast != null) {
              lastToast.cancel();
            }
            if (error == null && url != null) {
              // The action's extra params are appended with "&", for example "u?x=1" with "y=2"
              // gives "u?x=1&y=2".
              final String extraParams = (action != null) ? action.extraParamsQuery() : "";
              final String correctUrl = (AppLog.isNotEmpty(extraParams)) ? url + "&" + extraParams : url;
              AppLog.logWithFlag("Account management auth done. openUrl: " + correctUrl, true);
              Providers.getAppFacade().setFlagWithHandler(correctUrl, request.isSilent(), action);
            } else {
              AppLog.logAlert("Failed to access to account management:" + errorMsg);
              sharedTask = new SsoError(AppResources.getString(StringIds.ACCOUNT_MANAGEMENT_ACCESS_FAILED));
              // For IBKEY_HELP_TOOL the binder's dialog is dismissed; any other action shows
              // dialog 48, which createDialog builds from sharedTask.
              if (SsoAction.IBKEY_HELP_TOOL == action) {
                final ActivityStateBinder binder = (ActivityStateBinder) Providers.getAppFacade().getSettings();
                binder.dismissDialog();
              } else {
                activity.showDialog(48);
              }
            }
          }
        });
      }
    }

    @Override
    public void onCancel() {
    }
  }

  /**
   * A single shared instance holds the current request as an activity progress state. onExecute
   * posts a message to a HandlerThread started lazily, and that thread runs doAuthenticate for
   * whichever request is current when the message is handled. done marks cancellation, so
   * tryCancelTask ignores a finished task.
   */
  public static class AuthWorkerTask extends ActivityStateBinder.ProgressDialogState {
    private static AuthWorkerTask sharedInstance;
    /**
     * volatile because reset writes it on the caller's thread and the worker thread reads it.
     */
    private volatile AuthRequest request;
    private Handler handler;
    private volatile boolean done;

    boolean isDone() {
      return done;
    }

    public AuthWorkerTask(final ActivityStateBinder binder, AuthRequest request) {
      binder.super(true);
      // Cancelling the progress dialog marks the task done, so a late result is ignored.
      setCancelCallback(new Runnable() {
        @Override
        public void run() {
          done = true;
          binder.clearState(AuthWorkerTask.this);
        }
      });
      this.request  = request;
    }

    /**
     * Reuse path: swaps in the new request, clears done and drops this state from the binder
     * before it runs again.
     */
    private void reset(ActivityStateBinder binder, AuthRequest request) {
      this.request  = request;
      this.done = false;
      binder.clearState(this);
    }

    @Override
    protected void onExecute() {
      // The thread is created on the first execution and kept for later requests.
      if (handler == null) {
        startWorker();
      }
      // Drops any message still queued, so one execution leads to one doAuthenticate call.
      handler.removeCallbacksAndMessages(null);
      Message task = Message.obtain();
      handler.sendMessage(task);
    }

    /**
     * Creates the singleton on first use; on later calls it resets it with the new request and the
     * current binder.
     */
    static AuthWorkerTask obtain(AuthRequest request) {
      final ActivityStateBinder binder = (ActivityStateBinder) Providers.getAppFacade().getSettings();
      if (sharedInstance == null) {
        sharedInstance = new AuthWorkerTask(binder, request);
      } else {
        sharedInstance.reset(binder, request);
      }
      return sharedInstance;
    }

    private void startWorker() {
      HandlerThread thread = new HandlerThread("AssoAuthenticatorWorker");
      thread.start();
      handler = new Handler(thread.getLooper()) {
        @Override public void handleMessage(Message msg) {
          doAuthenticate(request);
        }
      };
    }
  }

  /**
   * Returns true, and clears the binder state, only when the current state is an unfinished
   * AuthWorkerTask whose action is the same object as the given one.
   */
  private static boolean tryCancelTask(SsoAction action) {
    ActivityStateBinder binder = (ActivityStateBinder) Providers.getAppFacade().getSettings();
    final ActivityStateBinder.AbstractState currState = binder.getCurrentState();
    if (currState instanceof AuthWorkerTask) {
      AuthWorkerTask state = (AuthWorkerTask) currState;
      if (!state.isDone() && state.request.getAccount() == action) {
        binder.clearState(state);
        return true;
      }
    }
    return false;
  }

  /**
   * Builds the dialog for id 48 from the last stored error, which is null until a failure has
   * occurred.
   */
  public static DetailedErrorDialog createDialog(final Activity activity) {
    return UiUtils.createCallbackDialog(activity, 48, sharedTask);
  }

  /**
   * A link that SsoAction.parse recognises starts a silent SSO; any other link goes to setFlag,
   * and an exception there shows a short toast.
   */
  public static void handleLink(final Context context, final String link) {
    final AppFacade fasade = Providers.getAppFacade();
    final SsoAction action = SsoAction.parse(link);
    if (action != null){
      AppLog.info("handled SSO Link '" + link + "'");
      authenticate(action, true);
    } else {
      try {
        fasade.setFlag(link, true);
      } catch (Exception e) {
        Toast.makeText(context, StringIds.LOADING_FAILED, Toast.LENGTH_SHORT).show();
        AppLog.logAlert("Bulletins: failed to open Link'" + link + "'");
      }
    }
  }

  /**
   * When APP_COMPLETE has a target, its URL is opened directly if set, and otherwise it is
   * authenticated; without a target, PEND_ACC_COMPLETE_IB_APP is authenticated. Each authenticate
   * call here is silent.
   */
  public static void completeApplication() {
    final SsoAction ca = SsoAction.APP_COMPLETE;
    if (ca.hasTarget()) {
      if (AppLog.isEnabled()) {
        AppLog.info(String.format("AssoAuthenticator: using %s to 'Complete Application'", ca));
      }
      if (AppLog.isNotEmpty(ca.getUrl())) {
        Providers.getAppFacade().setFlag(ca.getUrl(), false);
      } else {
        authenticate(ca, true);
      }
    } else {
      if (AppLog.isEnabled()) {
        AppLog.info(String.format("AssoAuthenticator: using %s to 'Complete Application'", SsoAction.PEND_ACC_COMPLETE_IB_APP));
      }
      authenticate(SsoAction.PEND_ACC_COMPLETE_IB_APP, true);
    }
  }
}
