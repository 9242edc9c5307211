package atws.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import app.control.Control;
import atws.activity.base.BaseActivity;
import atws.activity.launcher.LauncherActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.ibkey2.IbKeyPlatform;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.persistent.ApplicationSettings;
import standin.BrokerServer;
import standin.KeyService;
import standin.WebServer;

/**
 * Runs the app from its start against the server stand-in and the key service's, as a user would, doing only the host's part:
 * it builds each activity that the app starts, registers the alert sound with the media player, gives the device its key
 * store, makes the stand-in's web
 * server the JVM's http proxy (until the run ends), and
 * prints each screen that opens (with {@link ShadowDialogs} in the test's config for the dialogs, and {@link RealViewAnimator}
 * and {@link RealSpinner} in robolectric.properties for the quotes screen's pages and the spinners). A test holds it
 * as its rule ({@code @Rule public final AppRun run = new AppRun();}), which ends the run after the test.
 */
public class AppRun implements AutoCloseable, TestRule {

    public static final String USER = "j-smith";
    public static final String PASSWORD = "secret";

    public final BrokerServer server;
    public final KeyService keys;
    private final String m_proxyHost = System.getProperty("http.proxyHost");
    private final String m_proxyPort = System.getProperty("http.proxyPort");
    private Activity m_current;
    private long m_idled = System.currentTimeMillis();
    private final List<ActivityController<? extends Activity>> m_stack = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> m_stopped = new HashSet<>();

    public AppRun() {
        if (System.getProperty("applog") != null) {
            ShadowLog.stream = System.out;
        }
        try {
            server = BrokerServer.start(0);
            keys = new KeyService(server.getState());
            // as the device's network does: the app's plain http fetches of its own web site (the lab's intro pages) reach
            // the stand-in's web server (the JVM's default http.nonProxyHosts keeps loopback hosts direct)
            URI web = URI.create(WebServer.start(server.getState()));
            System.setProperty("http.proxyHost", web.getHost());
            System.setProperty("http.proxyPort", String.valueOf(web.getPort()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ApplicationSettings.instance.setFarm(server.getFarm());
        // the key service (and the single sign-on to account management) at the key library's setting, as the server's is
        new IbKeyPlatform(RuntimeEnvironment.getApplication()).storePrefString("PROD_BACKUP_URL", keys.getUrl());
        // the device's key store (empty here: the app falls back to its own encoding of the session key)
        Security.addProvider(new Provider("AndroidKeyStore", "1", "device key store") {
            {
                put("KeyStore.AndroidKeyStore", DeviceKeyStore.class.getName());
            }
        });
        String sound = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.ding;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(sound)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** The README's start: the launcher, then each screen it hands on to, up to the login screen. */
    public Activity start() {
        return start(LoginSubscription.onRetry());
    }

    /** The launcher, then each screen it hands on to, up to one of the class. */
    public <T extends Activity> T start(Class<T> type) {
        show(Robolectric.buildActivity(LauncherActivity.class).setup());
        return waitForScreen(type, 20);
    }

    /** Types the user's name and password into the login screen, presses login, and waits for the next screen. */
    public Activity login(String user, String password) {
        Activity login = start();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return waitFor(() -> m_current != login ? m_current : null, 40);
    }

    /** Presses OK on the paper-trading disclaimer that the main screens show until it is accepted (else the screen's other prompts wait). */
    public void agree() {
        waitFor(() -> dialog() != null ? (View) dialog().findViewById(R.id.btn_ok) : null, 20).performClick();
        idle();
    }

    /** Waits for the first screen after the login (one with the navigation menu) and opens its menu. */
    public DrawerLayout openMenu() {
        BaseActivity screen = waitFor(() -> m_current instanceof BaseActivity && !(m_current instanceof NavMenuBlankActivity)
                && ((BaseActivity) m_current).navigationDrawer() != null ? (BaseActivity) m_current : null, 20);
        DrawerLayout drawer = screen.navigationDrawer().getDrawerLayout();
        drawer.openDrawer(GravityCompat.START);
        return drawer;
    }

    /** Opens the navigation menu, presses its item at the index, and waits for the screen of the class. */
    public <T extends Activity> T openFromMenu(int index, Class<T> type) {
        openMenu();
        Menu menu = ((NavigationView) m_current.findViewById(R.id.nav_menu_nav_view)).getMenu();
        menu.performIdentifierAction(menu.getItem(index).getItemId(), 0);
        return waitForScreen(type, 20);
    }

    /**
     * Waits for the screen's web view to load the stand-in's page of the web app (its text names the app), then does the
     * device's part: the page finishes loading and runs the app's two scripts, after which the app shakes hands.
     */
    public ShadowWebView loadWebApp(Activity screen, String app) throws Exception {
        WebView web = (WebView) screen.findViewById(R.id.tws_web_view);
        ShadowWebView page = Shadows.shadowOf(web);
        String url = waitFor(page::getLastLoadedUrl, 60);
        String text = new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), "UTF-8");
        if (!text.contains(app + " web app of the stand-in")) {
            throw new AssertionError("not the " + app + " page: " + text);
        }
        page.getWebViewClient().onPageFinished(web, url);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        idle();
        return page;
    }

    /** The page's last script once it holds the text (the data that the server handed to the page). */
    public String script(ShadowWebView page, String text) {
        return waitFor(() -> {
            String s = page.getLastEvaluatedJavascript();
            return s != null && s.contains(text) ? s : null;
        }, 20);
    }

    /** Runs the item of the screen's page menu (its config items, null while the pages slide) that has the key. */
    public void pageItem(Supplier<List<PageConfigItem<?>>> items, String key) {
        for (PageConfigItem<?> item : waitFor(items, 15)) {
            if (key.equals(item.getKey())) {
                item.getAction().run();
                return;
            }
        }
        throw new AssertionError("no page item " + key);
    }

    /** The user leaves the app (the device's Home): the screen shown pauses and stops. */
    public void leave() {
        m_stack.get(m_stack.size() - 1).pause().stop();
    }

    /** The user comes back to the app that he left: its screen restarts and resumes. */
    public void comeBack() {
        m_stack.get(m_stack.size() - 1).restart().resume();
    }

    /** The screen shown now. */
    public Activity current() {
        return m_current;
    }

    /** Builds each activity that the app has started since, and waits until one of the class is shown. */
    public <T extends Activity> T waitForScreen(Class<T> type, int seconds) {
        return type.cast(waitFor(() -> type.isInstance(m_current) ? m_current : null, seconds));
    }

    /** Runs the main looper (building what the app starts) until the supplier gives a value or true. */
    public <T> T waitFor(Supplier<T> condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on " + describe(m_current));
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what is due on the main looper and builds the activities that the app started. */
    public void idle() {
        long now = System.currentTimeMillis();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - m_idled)));
        m_idled = now;
        // as the device does: a screen that is recreated (the device turned) shows as its new instance
        if (!m_stack.isEmpty()) {
            m_current = m_stack.get(m_stack.size() - 1).get();
        }
        Intent next;
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // as the device does: the screen below pauses, the new one comes up, then the one below stops
                // (the app never passes through the background, whose connection drop is 4 s away)
                ActivityController<? extends Activity> below = m_stack.isEmpty() ? null : m_stack.get(m_stack.size() - 1);
                boolean stopping = below != null && m_stopped.add(below);
                if (stopping) {
                    below.pause();
                }
                show(Robolectric.buildActivity(type, next).setup());
                if (stopping) {
                    below.stop();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // as the device does: a screen that finished goes, and the one below it comes back
        if (m_stack.size() > 1 && m_current.isFinishing()) {
            ShadowActivity finished = null;
            List<ActivityController<? extends Activity>> closing = new ArrayList<>();
            while (m_stack.size() > 1 && m_stack.get(m_stack.size() - 1).get().isFinishing()) {
                ActivityController<? extends Activity> top = m_stack.remove(m_stack.size() - 1);
                finished = Shadows.shadowOf(top.get());
                if (m_stopped.remove(top)) {
                    top.destroy();
                } else {
                    closing.add(top.pause());
                }
            }
            ActivityController<? extends Activity> below = m_stack.get(m_stack.size() - 1);
            m_current = below.get();
            // the result of the screen that it started for one
            ShadowActivity.IntentForResult asked = Shadows.shadowOf(m_current).getNextStartedActivityForResult();
            if (asked != null && finished != null) {
                Shadows.shadowOf(m_current).receiveResult(asked.intent, finished.getResultCode(), finished.getResultIntent());
            }
            System.out.println("screen back: " + describe(m_current));
            if (m_stopped.remove(below)) {
                below.restart().resume();
            }
            closing.forEach(top -> top.stop().destroy());
            idle();
        }
    }

    private void show(ActivityController<? extends Activity> controller) {
        m_stack.add(controller);
        Activity activity = controller.get();
        m_current = activity;
        // as the device does: a screen that finished as it was made is never drawn
        if (!activity.isFinishing()) {
            System.out.println("screen: " + describe(activity));
        }
    }

    /** The activity's class and its visible texts, and those of the dialog on top. */
    public static String describe(Activity activity) {
        if (activity == null) {
            return "none";
        }
        StringBuilder out = new StringBuilder(activity.getClass().getName()).append(' ').append(texts(activity.getWindow().getDecorView()));
        if (dialog() != null) {
            out.append(" dialog ").append(texts(dialog()));
        }
        return out.toString();
    }

    /** The view of the dialog shown on top, or null. */
    public static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** The first visible text view under the view (null: none) that shows just the text, or null. */
    public static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger's tap at the middle of the view, given to the window's root as the touch screen gives it. */
    public static void tap(View root, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The texts of the visible text views under the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Override
    public void close() throws Exception {
        Control.getInstance().disconnect("run end", false);
        keys.close();
        server.close();
        restore("http.proxyHost", m_proxyHost);
        restore("http.proxyPort", m_proxyPort);
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** An empty key store that keeps nothing. */
    public static class DeviceKeyStore extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) { return null; }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public Date engineGetCreationDate(String alias) { return null; }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        public void engineSetCertificateEntry(String alias, Certificate cert) { }
        public void engineDeleteEntry(String alias) { }
        public Enumeration<String> engineAliases() { return Collections.emptyEnumeration(); }
        public boolean engineContainsAlias(String alias) { return false; }
        public int engineSize() { return 0; }
        public boolean engineIsKeyEntry(String alias) { return false; }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public void engineStore(OutputStream stream, char[] password) { }
        public void engineLoad(InputStream stream, char[] password) { }
    }

    /** As the test's rule (the test's field): the run ends after the test. */
    @Override
    public Statement apply(Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    test.evaluate();
                } finally {
                    close();
                }
            }
        };
    }
}
