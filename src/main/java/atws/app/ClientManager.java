/*
 * Coordinates the app's single connection session. It builds server connection parameters from the
 * session type and the settings, runs the login sequence, and reacts to the login, logout,
 * redirect and disconnect events that BaseClient delivers to its overridden hooks. A login request
 * from handleMessageFrom is queued on the WorkerThread, where it stores a new UserSession and
 * waits for an SSL check; continueLogin2 then connects Control, and reconnects and redirects use
 * the same connect path. Most queries read the current UserSession from getDatabase.
 * loginController, redirectHelper and haltedAlerts are per-instance state that is handed out to
 * other code.
 */
package atws.app;

import alerts.SettingsStore;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import atws.activity.base.BaseActivity;
import atws.activity.base.SharedActivityMenuController;
import atws.activity.trades.TradesListAdapter;
import atws.ibkey2.IbKeyPlatform;
import atws.shared.activity.links.SsoLinks;
import atws.shared.activity.login.LoginActLogic;
import atws.shared.activity.quotes.RolloverProcessor;
import atws.shared.activity.scanner.ScannerCache;
import atws.shared.activity.watchlist.UserStorageInitializer;
import atws.shared.app.AppCallbacks;
import atws.shared.app.ConnectionStatusListener;
import atws.shared.app.MiscUrlsChecker;
import atws.shared.app.WorkerThread;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.MiscUrlStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TokenStorage;
import atws.shared.sso.AssoAuthenticator;
import atws.shared.ui.table.BaseTableAdapter;

import auth.Capabilities;
import app.auth.PermissionInfoRequest;
import app.auth.UserCredentials;

import bulletins.SessionParams;

import cache.SessionCache;
import cache.SessionRegistry;
import cache.SessionStore;
import cache.SessionTracker;

import account.CompletionListener;

import com.connection.auth2.AuthConfig;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionParams;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.ServerMode;
import com.raltara.service.PushCallback;

import app.control.Control;
import app.control.MktDataAvailability;

import app.core.AppLog;
import app.core.AsyncLogger;
import app.core.NetworkIdentity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import prompt.HaltListener;

import request.RequestFilter;
import dispatch.RolloverHandler;

import app.sso.SsoAction;

import tasks.TaskStore;

import app.user.UserSession;

// Singleton that drives login, redirect and disconnect handling for the current session.
public class ClientManager extends BaseClient {

    /**
     * Set when continueLogin2 begins a connection attempt. handleMessageFrom drops a new,
     * not-yet-connected login that arrives less than 1000 ms after that moment.
     */
    private long lastLoginAttemptTime;

    /**
     * Capability ids passed to getCapabilities in startLogin. The result becomes the RequestFilter
     * sent with connectSession, so adding or removing an id here changes what each login requests.
     */
    private static final Integer[] optionIds = new Integer[]{Capabilities.d, Capabilities.f, Capabilities.g, Capabilities.h, Capabilities.i, Capabilities.b, Capabilities.c, Capabilities.j, Capabilities.k, Capabilities.e, Capabilities.a, Capabilities.p, Capabilities.q, Capabilities.s, Capabilities.r, Capabilities.m, Capabilities.u, Capabilities.z, Capabilities.A, Capabilities.C, Capabilities.D, Capabilities.F, Capabilities.G, Capabilities.L, Capabilities.S, Capabilities.T, Capabilities.J, Capabilities.H, Capabilities.E, Capabilities.P, Capabilities.N, Capabilities.x, Capabilities.M, Capabilities.I, Capabilities.Q, Capabilities.R, Capabilities.U, Capabilities.V, Capabilities.B, Capabilities.X, Capabilities.W, Capabilities.aa, Capabilities.ab, Capabilities.ae, Capabilities.O, Capabilities.ad, Capabilities.ac, Capabilities.af, Capabilities.ai, Capabilities.ah, Capabilities.ag, Capabilities.ap, Capabilities.an, Capabilities.aq, Capabilities.ar, Capabilities.as, Capabilities.aw, Capabilities.az, Capabilities.aB};
    /**
     * Eager singleton returned by initAlertService. It is built when the class loads, so the
     * constructor and its listener registrations run once per process.
     */
    private static final ClientManager instance2 = new ClientManager();
    /**
     * Process-wide flag. recordThreadOnPrimary runs on the first continueLogin2 that finds an
     * AsyncLogger and never again.
     */
    private static boolean tokensInitialized;
    /**
     * Upgrade URL. When it is non-null, isAppUpgradeRequired is true and startUpgrade opens it;
     * unsubscribeFromFyis returns it.
     */
    private String url;
    /**
     * Set in continueLogin2 from the key platform preference and returned by getServerName.
     */
    private String baseUrl;
    /**
     * Submitted by reconnect(boolean, boolean) when aServerChange is true; refreshes tokens
     * before disconnecting with the redirect flag set.
     */
    private final Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {
            refreshTokenSession();
            logoutAndDisconnect(true);
        }
    };
	/**
	 * Same as loginRunnable, but it disconnects without the redirect flag; reconnect chooses it
	 * when aServerChange is false.
	 */
	private final Runnable noRedirectLoginRunnable = new Runnable() {
        @Override
        public void run() {
            refreshTokenSession();
            logoutAndDisconnect(false);
        }
    };

    @Override
    public AppCallbacks getSettings() {
        return initFyiSettings();
    }

    /**
     * Private, so instance2 is the only instance. The fields declared at the end of the class are
     * initialized before this body runs, so redirectHelper and loginController are non-null when
     * they are registered here. persistentState is final and is assigned here; onPause later
     * installs it into Control.
     */
    private ClientManager() {
        getAccountManager().addStatusListener(redirectHelper);
        getAccountManager().addListener(loginController);
        // onHalted receives a contract id and moves all activity work onto the current activity's
        // UI thread. If no activity is current, the event is dropped.
        HaltListener listener = new HaltListener() {
            @Override
            public void onHalted(final String contractId) {
                final Activity activity = SharedActivityMenuController.getCurrentActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Keeps haltedAlerts free of duplicates. A repeated halt for the same
                            // contract id adds no second entry, but it still updates the alert and
                            // shows the dialog again.
                            if (!haltedAlerts.contains(contractId)) {
                                haltedAlerts.add(contractId);
                            }
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).updateHaltedAlertIfNeeded();
                            }
                            activity.showDialog(36);
                        }
                    });
                }
            }

            @Override
            public boolean isAvailable() {
                // Reports availability only while some activity is current, which matches onHalted
                // dropping the event when none is.
                return SharedActivityMenuController.getCurrentActivity() != null;
            }
        };
        getAccountManager().addPromptListener(listener);
        persistentState = new RolloverProcessor();
    }

    public static ClientManager initAlertService() {
        return instance2;
    }

	/**
	 * Returns the LoginSubscription created with this instance; getSettings and the UI-facing
	 * calls below go through it.
	 */
	public LoginSubscription initFyiSettings() {
		return loginController;
	}

    public ConnectionStatusListener subscribeForFyis() {
        return redirectHelper;
    }

    public String unsubscribeFromFyis() {
        return url;
    }

	/**
	 * Returns the live list, not a copy, so callers see later halts, and any change they make
	 * alters haltedAlerts.
	 */
	public List<String> buildLogonCredentials() {
        return haltedAlerts;
    }

    @Override
    public String getServerName() {
        return baseUrl;
    }
    
    @Override
	protected Context getContext() {
		return TwsApp.getInstance().getApplicationContext();
	}

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBaseUrl(String url) {
        this.baseUrl = url;
    }

    /**
     * The session checks below share one shape: false when no session exists, otherwise one
     * property of the current UserSession.
     */
    @Override
    public boolean isRunning() {
        UserSession session = getDatabase();
        return session != null && session.getAccount().hasTokenFlagE();
    }

    @Override
    public boolean isInitialized() {
        UserSession session = getDatabase();
        return session != null && session.getType() == ServerMode.FREE_QUOTES;
    }

    public boolean isPrimarySession() {
        UserSession session = getDatabase();
        return session != null && session.getType() == ServerMode.FREE_SCANNERS;
    }

    public boolean isSecondarySession() {
        UserSession session = getDatabase();
        return session != null && session.getType() == ServerMode.FREE_RESEARCH;
    }

    @Override
    public boolean isPaused() {
        UserSession session = getDatabase();
        return session != null && session.isConnected();
    }

	public boolean hasSession() {
        return getDatabase() != null;
    }

    public boolean isSsoSession() {
        return hasSessionType(ServerMode.FREE_ALERTS);
    }

    public boolean isDemoSession() {
        return hasSessionType(ServerMode.FREE_PROB_LAB);
    }

    /**
     * The one session mode that none of the free-access checks covers; it opens the portfolio.
     */
    public boolean isPortfolioMode() {
        return hasSessionType(ServerMode.PROB_LAB);
    }

    /**
     * isVisible, isBackground and isFirstRun answer the base-class paper, demo and live checks for
     * the current session. getCurrentSessionType and getSessionMode are built on the first two.
     */
    @Override
    public boolean isVisible() {
        return isPaperSession(getDatabase());
    }

    @Override
	public boolean isBackground() {
		return isDemoSession(getDatabase());
	}

	@Override
	public boolean isFirstRun() {
		return isLiveSession(getDatabase());
	}

	public boolean isAnySession(){
		UserSession currentSession = getDatabase();
		return isLiveSession(currentSession) || isDemoSession(currentSession);
	}

    private boolean hasSessionType(ServerMode type) {
        UserSession session = getDatabase();
        return session != null && session.getType() == type;
    }

    /**
     * True only for a live session whose stopAuth() result reports a primary session. isLoggedIn
     * and isReady below follow the same pattern with the SSO and demo flags.
     */
    public boolean isAuthorizedTokenSession() {
        return isFirstRun() && getAccountManager().stopAuth().isPrimarySession();
    }

    @Override
	public boolean checkLogin(LoadedTokenDataList tokens) {
		// A token switch is allowed only from a PROD session. The session is replaced by one
		// carrying the tokens, and AuthConfig is reset. Any other case logs and returns false.
		UserSession current = getDatabase();
		if (current != null && current.getType() == ServerMode.PROD) {
			setUserCredentials(current.withTokens(tokens), true);
			AuthConfig.reset();
			return true;
		}
		AppLog.warn("Unable to switch to tokens!" + current);
		return false;
	}

    /**
     * Only a live session persists its tokens here; the logout runnables call this before
     * disconnecting.
     */
    private void refreshTokenSession() {
        if (isFirstRun()) {
            initFyiSettingsRefresh();
        }
    }

    private void initFyiSettingsRefresh() {
        loginController.getTokenRefresher().persistIfNeeded();
    }

    @Override
    public boolean hasPermission(String farm) {
        UserSession session = getDatabase();
        return session != null && !farm.equals(session.getFarm());
    }

    @Override
	public void onStart() {
		startLogin(false);
	}

    /**
     * Logs in with the current session. sessionSwitch is true when handleMessage has just swapped
     * the credentials; that skips refreshing the login time and resets AuthConfig before
     * connecting. With no session, it only logs and, if the account manager is connected, shows
     * progress.
     */
    void startLogin(boolean sessionSwitch) {
        UserSession session = getDatabase();
        // Only a session that is not yet connected, on a fresh login, gets a new login time; a
        // switch keeps the original time.
        if (session != null && !session.isConnected() && !sessionSwitch) {
            session.refreshLoginTime();
        }

        StringBuilder builder = new StringBuilder();
        builder.append("Login to ").append(session);
        // A seamless login skips redirect. The log then says whether redirect is off for the
        // session or off by configuration.
        boolean seamless = isSeamlessEnabled();
        if (seamless) {
            builder.append("[disabled redirect for session]");
        } else if (getApplicationSettings().isNearestServerDisabled()) {
            builder.append("[disabled redirect via. config]");
        }
        AppLog.logWithFlag(builder.toString(), true);

        if (getAccountManager().isConnected()) {
            loginController.showLoginProgress(isVisible(), getSeamless(), sessionSwitch);
        }

        if (session != null) {
            if (sessionSwitch) {
                AuthConfig.reset();
            }
            UserCredentials currentSession = session.getAccount();
            RequestFilter calculated = RequestFilter.of(getCapabilities(optionIds));
            SessionParams client = createClientInfo();
            // Last argument of connectSession: true only for a DEMO session when
            // MiscUrlStorage.isWbDemo holds.
            boolean mobileTrader = session.getType() == ServerMode.DEMO && MiscUrlStorage.isWbDemo();

            getAccountManager().connectSession(
                    currentSession,
                    session.getLoginTime(),
                    session.isCompete(),
                    UserStorageInitializer.isFirstTimeUser(currentSession),
                    session.getFarm(),
                    getSeamless(),
                    seamless,
                    WorkerThread.getInstance(),
                    calculated,
                    sessionSwitch,
                    null,
                    client,
                    mobileTrader);
        }
    }

	/**
	 * Switches the running connection to new credentials. It needs a session and a connected
	 * account manager. It builds a PROD session that keeps the old login time and the connected
	 * and seamless flags, then calls startLogin(true).
	 */
	@Override
	public void handleMessage(UserCredentials aHandler) {
		UserSession session = getDatabase();
		if (session != null && getAccountManager().isConnected()) {
			setUserCredentials(new UserSession(aHandler, session.getLoginTime(), false, ServerMode.PROD, session.isConnected(), session.isSeamless()), true);
			startLogin(true);
			return;
		}
		AppLog.warn("Unable to switch to RW!");
	}

	/**
	 * Entry point for a new login. The paper mode is set on the caller's thread; the rest runs on
	 * the WorkerThread. There it stores a new UserSession and clears auth, then either completes
	 * at once for a connected session or runs an SSL check whose callback leads to continueLogin2.
	 */
	@Override
	public void handleMessageFrom(final UserCredentials credentials, final ServerMode type) {
		LoginActLogic.logNetworkInfo(getContext());
		final String farm = createConnection(type).getHostPort();
		final boolean ssl = ApplicationSettings.instance.isSslEnabledFor(farm);
		Control.getInstance().setPaperMode(ssl && type == ServerMode.PROD);
		Runnable task = new Runnable() {
			@Override
			public void run() {
                // Non-empty credentials mean a new login, so per-user alert settings, scanner
                // cache and quotes pages are dropped.
                if (!credentials.isEmpty()) {
                    SettingsStore.clearInstance();
					ScannerCache.reset();
                    SubscriptionManager.releaseSubscription(SubscriptionManager.quotesKey);
				}
                UserSession currentSession = getDatabase();
                final boolean seamless = isSeamlessEnabled();
                UserSession desktop;
                // A fresh login time is used unless a connected paper session is logging in again
                // with empty credentials; only that case keeps the current login time.
                if (currentSession == null || !isVisible() || !credentials.isEmpty() || !currentSession.isConnected())
                    desktop = new UserSession(credentials, false, type, getAccountManager().isLoggedIn(), seamless);
                else desktop = new UserSession(credentials, currentSession.getLoginTime(), false, type, getAccountManager().isLoggedIn(), seamless);
				setUserCredentials(desktop, false);

				if (AppLog.isEnabled()) {
					StringBuilder b = new StringBuilder("Client.login ").append(desktop);
					if (seamless) {
						b.append("[disabled redirect for session]");
					} else if (getApplicationSettings().isNearestServerDisabled()) {
						b.append("[disabled redirect via. config]");
					}
					AppLog.info(b.toString());
				}
                getAccountManager().clearAuth();

				// already logged in: go straight on
				if (desktop.isConnected()) {
                    loginController.completeLogin();
					return;
				} else {
					// Example: with lastLoginAttemptTime at 10000 ms, a retry at 10600 ms gives
					// 600 < 1000 and is dropped, while a retry at 11000 ms goes on. The time is
					// set only in continueLogin2, so this measures from the last attempt that got
					// past the SSL check.
					long current = System.currentTimeMillis();
					if (current - lastLoginAttemptTime < 1000) {
                        AppLog.trace("Ignoring connection attempt since previous attempt was less than second ago.");
						return;
					}
				}
				loginController.initStates();
				loginController.setProgressVisible(true);

				// Captured for the identity check in the callback below. That check uses reference
				// equality, so any later setUserCredentials call stops this continuation.
				final UserSession sessionCopy = desktop;

				MiscUrlsChecker.checkSsl(null, false, new Runnable() {
					@Override
					public void run() {
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								// a check that a later login replaced (or a cancelled login's check that timed out) reports too: its login is gone
								if (getDatabase() != sessionCopy) {
									return;
								}
								continueLogin2(sessionCopy, credentials, type, seamless);
							}
						};

						// The SSL check may call back on another thread. The continuation runs
						// inline when already on the WorkerThread and is submitted to it
						// otherwise.
						if (WorkerThread.getInstance().isCurrentThread()) {
							runnable.run();
						} else {
							WorkerThread.getInstance().submit(runnable);
						}
					}
				});
			}
		};

		WorkerThread.getInstance().submit(task);
	}

	/**
	 * The connect step of a login, on the WorkerThread. It marks the attempt time, drops the old
	 * connection state, then connects Control with parameters derived from the session just
	 * stored.
	 */
	private void continueLogin2(UserSession session, UserCredentials credentials, ServerMode type, boolean seamless) {
		lastLoginAttemptTime = System.currentTimeMillis();

		ConnectionParams params = createConnection(type);
		String farm = params.getHostPort();
		boolean ssl = ApplicationSettings.instance.isSslEnabledFor(farm);

		Control control = Control.getInstance();
		control.setPaperMode(ssl && type == ServerMode.PROD);
		// Disconnects the session object that handleMessageFrom stored and resets AuthConfig, both
		// before the connect below.
		session.disconnect();
		AuthConfig.reset();
		if (AsyncLogger.getInstance() != null) {
			AsyncLogger.getInstance().flushAll();
			if (!tokensInitialized) {
				AsyncLogger.getInstance().recordThreadOnPrimary();
				tokensInitialized = true;
			}
		}

		control.clearCompanyName();
		// A Control that is still connected is logged out first. The session is then replaced with
		// a fresh one built from the same credentials, carrying Control's current logged-in state.
		if (control.isConnected()) {
            logoutAndDisconnect(false);
			setUserCredentials(new UserSession(credentials, false, type, control.isLoggedIn(), seamless), false);
		}
		// Must come before connect: for a live session it registers the token refresher as a
		// listener and initializes it before this connection starts.
		prepareConnection();
		// Non-piggyback parameters for the type that getCurrentSessionType picks from the session
		// set above.
		ConnectionParams params2 = createConnectionParams2();
		AppLog.debug("continueLogin() createConnectionParams() = " + params2);
		setServerName(params2.getName());
		// the SSO service is the key service's authenticator manager, at the address of the key library's setting
		setBaseUrl(new IbKeyPlatform(getContext()).getPrefString("PROD_BACKUP_URL"));
		control.connect(params2);
		BaseTableAdapter.clearSavedSorting();
		TradesListAdapter.resetSortDefaults();
	}

    private void prepareConnection() {
        if (isFirstRun()) {
            getAccountManager().addListener(loginController.getTokenRefresher());
            loginController.getTokenRefresher().initialize();
        }
    }

    /**
     * Marks the current session as compete and restarts login through onStart, which is
     * startLogin(false). It does nothing without a session.
     */
    public void resetSessionOnly() {
        UserSession session = getDatabase();
        if (session != null) {
            session.setCompete(true);
            onStart();
        }
    }

    /**
     * Non-piggyback parameters for the current session type. Login, reconnect, redirect and logout
     * connects use these, while getConnectionInfo and createConnection pass piggyback true.
     */
    private ConnectionParams createConnectionParams2() {
        return connectionParamsFor(getCurrentSessionType());
    }

    private static ConnectionParams connectionParamsFor(ServerMode aProd) {
        return buildConnectionParams(aProd, false);
    }

    @Override
    public ConnectionParams getConnectionInfo() {
        return buildConnectionParams(getCurrentSessionType(), true);
    }

    @Override
    public ConnectionParams createConnection(ServerMode sessionType) {
        return buildConnectionParams(sessionType, true);
    }

	/**
	 * The chosen server depends on the mode after ServerMode.normalizeMode, the farm from the
	 * application settings, and the piggyback flag.
	 */
	public static ConnectionParams buildConnectionParams(ServerMode sessionType, boolean piggyback) {
		String farm = getApplicationSettings().getFarm();
		return getConnectionConfig().selectServer(ServerMode.normalizeMode(sessionType), farm, piggyback);
	}

    /**
     * Example: a paper session gives FREE_QUOTES, a demo session gives DEMO, and a live session or
     * no session gives PROD. Paper is checked first.
     */
    private ServerMode getCurrentSessionType() {
        ServerMode type = ServerMode.PROD;
        if (isVisible()) {
            type = ServerMode.FREE_QUOTES;
        } else if (isBackground()) {
            type = ServerMode.DEMO;
        }
        return type;
    }

    /**
     * Logs the parameters and session it was on and stops TaskStore. The log is written only when
     * at least one of the two was appended.
     */
    @Override
    public void onStop() {
        ConnectionParams connectionParams = createConnectionParams2();
        StringBuilder b = new StringBuilder(100);
        if (connectionParams != null) {
            b.append("Connected to: ").append(connectionParams).append(";\r\n");
        }
        UserSession session = getDatabase();
        if (session != null) {
            b.append("Logged to: ").append(session).append(";\r\n");
        }
        TaskStore.getInstance().stop();
        if (b.length() != 0) {
            AppLog.logWithFlag(b.toString(), true);
        }
    }

    /**
     * Handles a disconnect. After the base class runs and NetworkIdentity is reset, a
     * reconnectable failure with the network or the session still connected restarts the
     * connection at once; any other failure goes to loginController. A null failure or no session
     * does nothing further.
     */
    @Override
    public void attachConnectionListener(CommunicationFailure connectionListener) {
        AppLog.logWithFlag("Client.onDisconnected() error=" + connectionListener, true);

        super.attachConnectionListener(connectionListener);

        NetworkIdentity.getInstance().reset();

        UserSession session = getDatabase();
        if (connectionListener != null && session != null) {
            if (AppLog.isEnabled()) {
                AppLog.info("Client.onDisconnected from " + connectionListener.getParams() + ": " + connectionListener);
            }

            if (connectionListener.isAllowReconnect()) {
                if (NetworkIdentity.getInstance().isConnected() || session.isConnected()) {
                    restartConnection();
                } else {
                    loginController.onConnectionEvent(connectionListener);
                }
            } else {
                if (AppLog.isTraceEnabled()) {
                    AppLog.debug("Disconnected with NO_RECONNECT, noop.");
                }
                loginController.onConnectionEvent(connectionListener);
            }
        }
    }

    /**
     * Holding monitor keeps concurrent restarts from interleaving. It turns off reconnect on the
     * account manager, shows progress, and connects with the current session parameters; onResume
     * turns reconnect back on.
     */
    private void restartConnection() {
        synchronized (monitor) {
            getAccountManager().setAllowReconnect(false);
            loginController.setProgressVisible(true);
            ConnectionParams params = createConnectionParams2();
            getAccountManager().connect(params);
        }
    }

    /**
     * Undoes what onPause installs: it drops the rollover processor and the listener from Control
     * and allows reconnect again.
     */
    @Override
    public void onResume() {
        if (AppLog.isEnabled()) {
            AppLog.info("Client.onLoggedOut");
        }
        Control control = Control.getInstance();
        control.setRolloverProcessor(null);
        control.setListener(null);
        control.setAllowReconnect(true);
    }

    /**
     * Logged-in handling. It marks the session connected, installs persistentState as the rollover
     * processor, notifies the session caches, and records the login time and host. It then starts
     * TaskStore and, for a live session, loads the SSO links. The base onPause runs only after all
     * of this state is set.
     */
    @Override
    public void onPause() {
        if (AppLog.isEnabled()) {
            AppLog.info("Client.onLoggedIn");
        }
        // Assumes a session exists; getDatabase returning null here throws.
        getDatabase().connect();
        Control.getInstance().setRolloverProcessor(persistentState);

        SessionCache.INSTANCE.onLoggedIn();
        SessionRegistry.DEFAULT.onLoggedIn();
        SessionStore.INSTANCE.onLoggedIn();
        SessionTracker.INSTANCE.onLoggedIn();
        loginController.notifyLaunchManager();
        loginController.setLoginInProgress(true);

        loginController.getAlertManager().reset();

        getApplicationSettings().setLastLoginTime(System.currentTimeMillis());
        getApplicationSettings().setLastLoginHost(getAccountManager().stopAuth().getServerName());
        // The nightly setting is only ever turned on here; once it is stored as true, a later
        // server reporting false does not clear it.
        if (!getApplicationSettings().isAllowNightly()) {
            getApplicationSettings().setAllowNightly(getAccountManager().stopAuth().isAllowNightly());
        }
        TaskStore.getInstance().start();
        if (isFirstRun()) {
            SsoLinks.loadSsoLinks();
        }
        TwsApp.getInstance().startOrStopRaltaRa((PushCallback) null);

        super.onPause();
		PermissionInfoRequest.requestPermissionInfoIfNeeded();
	}

	/**
	 * Queues the token refresh and disconnect on the WorkerThread, then stops the login on the
	 * caller's thread right away, so stopLogin can run before the disconnect. aServerChange
	 * decides whether the disconnect carries the redirect flag.
	 */
	@Override
	public void reconnect(boolean sessionSwitch, boolean aServerChange) {
        WorkerThread.getInstance().submit(aServerChange ? loginRunnable : noRedirectLoginRunnable);
        loginController.stopLogin(sessionSwitch);
    }

	/**
	 * Adds a new listener on each call. A completion plays the alert only after
	 * ApplicationSettings reports the partition info as seen.
	 */
	public void registerCompletionSound() {
		getAccountManager().addCompletionListener(new CompletionListener() {
			@Override
			public void onComplete() {
				if (ApplicationSettings.instance.isPartitionInfoSeen()) {
					playAlert();
				}
			}
		});
    }

    public static void playAlert() {
        playSoundAndVibrate(500);
    }

    /**
     * Plays the ding once and vibrates for the given time. Each call creates its own MediaPlayer,
     * which releases itself when playback completes.
     */
    public static void playSoundAndVibrate(int milliseconds) {
        TwsApp app = TwsApp.getInstance();
        final MediaPlayer mediaPlayer = MediaPlayer.create(app, R.raw.ding);
        mediaPlayer.setLooping(false);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.release();
            }
        });
        mediaPlayer.start();

        ((Vibrator) app.getSystemService(TwsApp.VIBRATOR_SERVICE)).vibrate(milliseconds);
    }

    /**
     * Non-null only for a live session; isSecureSessionReady compares it with the stored token
     * value.
     */
    @Override
	public String getAccountId() {
		UserSession ses = getDatabase();
		if (isLiveSession(ses)) {
			return ses.getAccount().getAccountId();
		}
		return null;
	}

	/**
	 * Builds a server label. Example: "A" with version "123" and client id "45" gives "A@123 /
	 * 45". A version that AppLog.isNumeric rejects is left out, and so is a client id that it
	 * rejects or that matches the version. The server name becomes appVersion alone.
	 */
	public void saveUserInfo() {
		Control control = getAccountManager();
		StringBuilder versionText = new StringBuilder();
		String appVersion = control.regenerateReadOnlyToken();
        versionText.append(appVersion);
		String version = control.getVersionNames();
		if (AppLog.isNumeric(version)) {
            versionText.append("@").append(version);
		}
		String clientId = control.getClientId();
		if (AppLog.isNumeric(clientId) && !AppLog.isSameText(clientId, version)) {
            versionText.append(" / ").append(clientId);
		}
        ApplicationSettings.instance.setLastFarm(versionText.toString());
        setServerName(appVersion);
        ApplicationSettings.instance.setServerBuildAndRev(control.resolveTokenType());
	}

    /**
     * Paper gives DELAYED, demo gives FROZEN, and a live session or no session gives REALTIME,
     * checked in the same order as getCurrentSessionType.
     */
    public MktDataAvailability getSessionMode() {
        return isVisible() ? MktDataAvailability.DELAYED : (
                isBackground() ? MktDataAvailability.FROZEN :
                        MktDataAvailability.REALTIME
        );
    }
    
	/**
	 * Redirects to host b. It stores b as the redirect host, turns seamless on, and clears the
	 * redirect status and shutdown task. After an SSL check on b, it connects again with b set as
	 * the connection config user.
	 */
	@Override
	public void saveAccount(final String b) {
		AppLog.logWithFlag("Client.redirect to " + b, true);
		setSeamless(true);
        getApplicationSettings().setRedirectHost(this, b);
        // clear redirection status before new login
        getAccountManager().setRedirecting(false);
        getAccountManager().getDispatcher().setShutdownTask(Connection.ShutdownTask.NONE);
        loginController.showLoginProgress(isVisible(), getSeamless());
		
		Runnable aco = new Runnable() {
			boolean called = false;
			@Override
			public void run() {
				// the callback must only run once
				if (called) {
					AppLog.warn("continueRedirect callback was already called - skipping");
					return;
				}
				called = true;
				
				AppLog.info("continueRedirect after ssl check");
				boolean ssl = ApplicationSettings.instance.isSslEnabledFor(b);
				// Paper mode here needs SSL on the redirect host and a live session, whereas the
				// login path checks for the PROD type instead.
				Control.getInstance().setPaperMode(ssl && isFirstRun());
				getConnectionConfig().setUser(b);
				 	 
				ConnectionParams params = createConnectionParams2();
				AppLog.debug("redirect ConnectionParams: " + params);
				setServerName(params.getName());
				getAccountManager().connect(params);
			}
		};
		
		AppLog.debug("Checking conman ssl on " + b + " before continue redirect login.");
		
		MiscUrlsChecker.checkSsl(b, true, aco);
	}

    /**
     * Without a session nothing happens. Otherwise it drops the redirect host, pauses the
     * heartbeat, turns seamless off, and connects again with the default parameters for the
     * current session type.
     */
    @Override
    public void logout() {
        if (getDatabase() == null) {
            return;
        }

        getApplicationSettings().setRedirectHost(this, null);
        getConnectionConfig().pauseHeartbeat();
        ConnectionParams params = createConnectionParams2();
        setServerName(params.getName());
        setSeamless(false);
        loginController.showLoginProgress(isVisible(), getSeamless());
        getAccountManager().connect(params);
    }

    /**
     * An upgrade URL came with the last login (onLoginSuccess stores it for the known upgrade
     * types and clears it otherwise).
     */
    public boolean isAppUpgradeRequired() {
        return url != null;
    }

    /**
     * Plays the alert sound at login when the beep is turned on in the settings.
     */
    public void playAlertIfEnabled() {
        if (getApplicationSettings().isBeepForTrade()) {
            playAlert();
        }
    }

    /**
     * The session's features are read-only.
     */
    public boolean isReadOnlyLogin() {
        return getAccountManager().isPasswordChangeRestricted();
    }

    /**
     * True when NavMenuBlankActivity.openDestinationActivity has a screen to open for the session
     * rather than logging out.
     */
    public boolean hasPendingDestination() {
        return isInitialized() || isPrimarySession() || isSecondarySession() || isSsoSession() || isDemoSession() || isAnySession();
    }

    /**
     * Opens url through the login controller, or logs a warning when no url was stored.
     */
    public void startUpgrade() {
        if (initFyiSettings() != null) {
            if (url != null) {
                initFyiSettings().openUpgradeUrl(url);
            } else {
                AppLog.warn("Can't start upgrade, since URL is undefined.");
            }
        }
    }

	@Override
	public void registerHandler(SsoAction handler) {
		AssoAuthenticator.authenticate(handler, true);
	}

	@Override
	public void setFlag(String key, boolean value) {
		setFlagWithHandler(key, value, null);
	}

	/**
	 * Does nothing when initFyiSettings returns null; setFlag calls this with a null handler.
	 */
	@Override
	public void setFlagWithHandler(String key, boolean value, SsoAction handler) {
		if(initFyiSettings() != null) {
			initFyiSettings().openUrl(key, value, handler);
		}
	}

	/**
	 * Opens the url through the login controller: an external http or file link in the web view,
	 * other links in the app that handles them.
	 */
	@Override
	public void openUrl(String url, boolean external) {
		initFyiSettings().openUrl(url, external, null);
	}

	@Override
	public void runOnUi(Runnable runnable) {
		BaseTwsPlatform.post(runnable);
	}

    /**
     * True only when shared storage exists and is loaded, its token storage holds a valid token,
     * and that token's value matches the live account id by AppLog.isSameText.
     */
    public boolean isSecureSessionReady() {
        SharedPersistentStorage shared = SharedPersistentStorage.getInstance();
        String accountId = getAccountId();
        TokenStorage tokenStorage = shared != null ? shared.getAlerts() : null;
        return shared != null && shared.isLoaded() && tokenStorage != null && tokenStorage.isTokenValid() && AppLog.isSameText(accountId, tokenStorage.getToken().getValue());
    }

    /**
     * The same storage checks without the token comparison.
     */
    public boolean hasActiveConfig() {
        SharedPersistentStorage shared = SharedPersistentStorage.getInstance();
        return shared != null && shared.isLoaded();
    }

    public void disableSeamless() {
        setSeamless(false);
    }

    @Override
    public void showMessage(String title, String message, long timestamp) {
        initFyiSettings().showProgressMessage(title, message, timestamp);
    }

    /** The runner of the commands that shared code hands on. */
    public ClientManager getCommands() {
        return this;
    }

    /** A command is a text for the user, shown as a message. */
    public void runCommand(String command) {
        showMessage(null, command, System.currentTimeMillis());
    }

    @Override
    public void resetState() {
    }
    
	@Override
	public boolean isLoggedIn() {
		return isFirstRun() && getAccountManager().stopAuth().isSsoSession();
	}
	
	@Override
	public boolean isReady() {
		return isFirstRun() && getAccountManager().stopAuth().isDemoSession();
	}
	
	/**
	 * Returns the language part of the default locale: "en_US" gives "en" and "de" stays "de".
	 * zh_CN and zh_TW, compared case-insensitively, are kept whole, as is a tag whose underscore
	 * is its first character.
	 */
	public String getLanguage() {
		String language = Locale.getDefault().toString();
      if (!language.toLowerCase().equals("zh_cn") && !language.toLowerCase().equals("zh_tw")) {
         int underscoreIndex = language.indexOf("_");
		   if (underscoreIndex > 0){
		      language = language.substring(0, underscoreIndex);
         }
		}
		return language;
	}

    /**
     * Declared last but initialized, in this order, before the constructor body; both receive this
     * while construction is still under way.
     */
    private final ConnectionStatusListener redirectHelper = new ConnectionStatusListener(this);
    private final LoginSubscription loginController = new LoginSubscription(this);
    private final List<String> haltedAlerts = new ArrayList<>();
    /**
     * Final and assigned in the constructor; onPause hands it to Control and onResume removes it.
     */
    private final RolloverHandler persistentState;
}
