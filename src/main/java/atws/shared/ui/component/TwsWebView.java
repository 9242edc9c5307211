package atws.shared.ui.component;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.webkit.CookieManager;

import app.core.AppLog;

import java.lang.ref.WeakReference;

/**
 * {@link android.webkit.WebView} created with a context wrapper that only weakly references the given context.<br>
 *
 * {@link #enableFileSchemeCookies()} lets the {@link android.webkit.CookieManager} accept {@code FileSchemeCookies}.<br>
 */
public class TwsWebView extends GuardedWebView {
    private static boolean fileSchemeCookiesEnabled = false;

    /**
     * @return true if {@link android.webkit.CookieManager#setAcceptFileSchemeCookies(boolean)} was called successfully.
     */
    public static boolean initWebView() {
        return fileSchemeCookiesEnabled;
    }

    public TwsWebView(Context context, AttributeSet attrs) {
        super(wrapContext(context), attrs);
    }

    /**
     * The WebView gets a wrapper around the application context and holds the given context only
     * weakly, so it does not keep an activity alive.
     */
    private static Context wrapContext(Context context) {
        return new WeakContextWrapper(context);
    }

    public static void enableFileSchemeCookies() {
        // Throwable is caught because the call can fail when WebView is not available; in that
        // case the flag stays false for initWebView callers.
        try {
            CookieManager.setAcceptFileSchemeCookies(true);
            fileSchemeCookiesEnabled = true;
        } catch (Throwable t) {
            fileSchemeCookiesEnabled = false;
            AppLog.logError("WebView is not available, CookieManager couldn't be set to accept FileSchemeCookies. Web Apps might fail to load.", t);
        }
    }

    /**
     * Wraps the application context and weakly keeps the latest given context,
     * which is asked for system services while it is still alive.
     */
    private static class WeakContextWrapper extends ContextWrapper {
        private WeakReference<Context> contextRef;

        public WeakContextWrapper(Context context) {
            super(context.getApplicationContext());
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected void attachBaseContext(Context newBase) {
            super.attachBaseContext(newBase);
            // Keep the latest context
            contextRef = new WeakReference<>(newBase);
        }

        @Override
        public Object getSystemService(String name) {
            // System services come from the latest given context while it is still alive, and from
            // the application context after it has been collected.
            Context c = contextRef.get();
            if (c != null) {
                return c.getSystemService(name);
            }
            return super.getSystemService(name);
        }

        @Override
        public String getSystemServiceName(Class<?> serviceClass) {
            Context c = contextRef.get();
            if (c != null) {
                return c.getSystemServiceName(serviceClass);
            }
            return super.getSystemServiceName(serviceClass);
        }
    }
}
