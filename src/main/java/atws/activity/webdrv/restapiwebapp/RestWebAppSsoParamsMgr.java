/*
 * Shares one set of SSO parameters among all web app listeners, fetching it with a single
 * background auth request and caching it for two hours. The cache slot moves between three states:
 * empty, a pending marker while a request is in flight, and a params-with-timestamp pair.
 * requestOrGetSsoParams reads that slot to decide whether to request, wait or answer at once. Auth
 * results are posted to the platform, update the cache there and are broadcast to every registered
 * listener until removeListener or reset.
 */
package atws.activity.webdrv.restapiwebapp;

import android.util.Pair;

import app.core.AppLog;
import app.sso.SsoAction;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.sso.AssoAuthenticator;
import atws.shared.sso.AuthCallback;
import atws.shared.sso.AuthRequest;

import com.connection.thread.DumpableThread;

import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class RestWebAppSsoParamsMgr {

    /**
     * Created lazily with one thread and recreated if shut down, so SSO requests run one at a time
     * off the caller's thread.
     */
    private static ExecutorService ssoExecutor;

    private static final long cacheTtlMillis = TimeUnit.HOURS.toMillis(2);

    /**
     * Marks a request in flight and is compared by reference in compareAndSet; its null first
     * field makes requestOrGetSsoParams skip the cached-answer branch.
     */
    private static final Pair<SsoParams, Long> pendingPair = new Pair<>(null, null);
    private static final AtomicReference<Pair<SsoParams,Long>> cachedSsoParams = new AtomicReference<>(null);
    /**
     * A copy-on-write list, so the broadcast loops can iterate while listeners are added or
     * removed.
     */
    private static final List<SsoParamsListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A single auth request reused for every fetch; it runs with UI disabled on the "SOCKET"
     * channel, and each callback defers its cache and listener work to BaseTwsPlatform.post.
     */
    private static final AuthRequest ssoRequest = new AuthRequest(SsoAction.WEB_APP_ACTION, new AuthCallback() {
        @Override
        public void onResult(AuthRequest req, final Properties props) {
            // An error clears the cache so the next call requests again.
            if (props.containsKey("ERROR")) {
                BaseTwsPlatform.post(new Runnable() {
                    @Override
                    public void run() {
                        cachedSsoParams.set(null);
                        // propagate error to listeners
                        for (SsoParamsListener listener: listeners) {
                            listener.onSsoError(props.getProperty("ERROR"));
                        }
                    }
                });
            } else {
                final SsoParams params = SsoParams.parse(props);
                // Invalid params are still sent to listeners but are not cached, so the next call
                // requests again; listeners need to check isValid.
                final boolean valid = params.isValid();
                String paramsLog = valid ? " are valid" : "=" + props.keySet();
                AppLog.info(String.format("UrlSectionWebAppSubscription.SsoRequestDataHolder: received ssoParams%s", paramsLog));
                BaseTwsPlatform.post(new Runnable() {
                    @Override
                    public void run() {
                        cachedSsoParams.set(valid ? new Pair<>(params, Long.valueOf(System.currentTimeMillis())) : null);
                        // propagate params to listeners
                        for (SsoParamsListener listener: listeners) {
                            listener.onSsoParams(params);
                        }
                    }
                });
            }
        }

        @Override
        public void onCancel() {
            // A cancel only clears the cache; no listener is called, so a waiting listener hears
            // nothing until a later request succeeds or fails.
            AppLog.logAlert("UrlSectionWebAppSubscription.SsoRequestDataHolder: full auth required");
            BaseTwsPlatform.post(new Runnable() {
                @Override
                public void run() {
                    cachedSsoParams.set(null);
                }
            });
        }
    }).setAllowUi(false)
            .setChannel("SOCKET");

    public interface SsoParamsListener {
        void onSsoParams(SsoParams uiSsoParams);
        void onSsoError(String error);
    }

    public static void reset() {
        // Drops all listeners and the cache but does not stop a request already running; that
        // request's result will still be cached.
        listeners.clear();
        cachedSsoParams.set(null);
    }

    public static void requestOrGetSsoParams(SsoParamsListener listener) {
        // Atomically claims the empty slot, so only one of several concurrent first callers starts
        // a request.
        if (cachedSsoParams.compareAndSet(null, pendingPair)) {
            AppLog.info("RestWebAppSsoParamsMgr.requestOrGetSsoParams: first request");
            startSsoAuthInExecutor();
        } else {
            Pair<SsoParams, Long> cachedParams = cachedSsoParams.get();
            // A pending marker carries no params, so the caller only registers below and waits for
            // the broadcast.
            if (cachedParams.first != null) {
                long timeMs = System.currentTimeMillis();
                // Example: params cached at time T are reused at T + 7,200,000 ms and refetched at
                // T + 7,200,001 ms.
                if (timeMs - cachedParams.second > cacheTtlMillis) {
                    AppLog.info("RestWebAppSsoParamsMgr.requestOrGetSsoParams: timestamp is older that 2 hours, repeat request");
                    cachedSsoParams.set(pendingPair);
                    startSsoAuthInExecutor();
                } else {
                    AppLog.info("RestWebAppSsoParamsMgr.requestOrGetSsoParams: using cached SSO parameters");
                    listener.onSsoParams(cachedParams.first);
                }
            }
        }
        // Every caller is registered, even one answered from the cache, so it also receives later
        // broadcasts; duplicates are skipped.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private synchronized static void startSsoAuthInExecutor() {
        Runnable ssoRequestTask = AssoAuthenticator.createTask(ssoRequest);
        if ((ssoRequestTask != null)) {
            if (ssoExecutor == null || ssoExecutor.isShutdown() || ssoExecutor.isTerminated()) {
                ssoExecutor = Executors.newFixedThreadPool(1, new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        return new DumpableThread(r, "SSO Auth thread");
                    }
                });
            }
            // start SSO auth in the executor
            ssoExecutor.submit(ssoRequestTask);
        } else {
            AppLog.logAlert("RestWebAppSsoParamsMgr.startSsoAuthInExecutor: failed to create SSO task");
            // Clearing the slot lets the next call try again; listeners already waiting are not
            // told.
            cachedSsoParams.set(null);
        }
    }

    public static void removeListener(SsoParamsListener paramsListener) {
        listeners.remove(paramsListener);
    }

    public static class SsoParams {

        public static SsoParams EMPTY = new SsoParams(null, null) {
            @Override
            public boolean isValid() {
                return true;
            }
        };

        private final String userId;
        private final String token;

        public String getUserId() {
            return userId;
        }

        public String getToken() {
            return token;
        }

        private SsoParams(String userId, String token) {
            this.userId = userId;
            this.token = token;
        }

        private static SsoParams parse(Properties props) {
            final String userId = props.getProperty("USERID");
            String sso = null;
            final Enumeration<?> k = props.keys();
            while (k.hasMoreElements()) {
                final Object k1 = k.nextElement();
                final String k2 = k1 != null ? k1.toString() : "";
                // Takes the value of the first key found whose upper-cased name starts with
                // "XYZAB"; Properties gives no key order, so with several matches the chosen one
                // is not fixed.
                if (k2.toUpperCase().startsWith("XYZAB")) {
                    final Object v = props.get(k1);
                    sso = v != null ? v.toString() : null;
                    break;
                }
            }
            return new SsoParams(userId, sso);
        }

        @Override
        public String toString() {
            return (AppLog.isNotEmpty(userId) ? userId : "user ID is missing") + "/" +
                    (AppLog.isNotEmpty(token) ? token : "XYZAB token is missing");
        }

        public boolean isValid() {
            return AppLog.isNotEmpty(userId) && AppLog.isNotEmpty(token);
        }
    }
}
