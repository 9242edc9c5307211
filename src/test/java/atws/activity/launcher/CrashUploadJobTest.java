package atws.activity.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import atws.app.AppRun;
import atws.app.LoginSubscription;
import atws.app.R;
import atws.app.ShadowDialogs;
import atws.app.TwsApp;
import atws.shared.persistent.AppPersistentStorage;
import standin.LogUploads;

/**
 * A start failed: the launcher shows the log with its hint, and Copy copies it. The app stopped unexpectedly last time:
 * on the next start the launcher offers to send the log, the user presses Upload, the crash report goes to the upload
 * address of the last URL check, and the app goes on to the login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class CrashUploadJobTest {

    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void theCrashReportIsUploadedOnTheNextStart() throws Exception {
        // a start-up error, recorded as TwsApp.onCreate does
        TwsApp.getInstance().setInitError(new IllegalStateException("init failed"));
        LauncherActivity failed = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        failed.findViewById(R.id.copyButton).performClick();
        assertEquals("Copy or email the log to send it to us.", ((TextView) failed.findViewById(R.id.logHintTextView)).getText().toString());
        assertEquals("Log copied", ShadowToast.getTextOfLatestToast());
        TwsApp.getInstance().setInitError(null);

        // what the last run left: its URL check's answer and the crash mark of a moment ago
        AppPersistentStorage.getInstance().putAll(Collections.singletonMap("log_upload", LogUploads.start(run.server.getState())));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash.log").createNewFile());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        List<String> form = AppRun.texts(launcher.getWindow().getDecorView());
        assertTrue(form.toString(), form.stream().anyMatch(text -> text.startsWith("Trader stopped unexpectedly")));
        // Continue shows; the log's Copy and Email show only with the trace of a failed start
        assertTrue(form.toString(), form.contains("Continue") && !form.contains("Copy"));
        launcher.findViewById(R.id.uploadButton).performClick();
        run.waitForScreen(LoginSubscription.onRetry(), 30);
        assertEquals(1, run.server.getState().logUploads.size());
        String name = run.server.getState().logUploads.get(0).fileName;
        assertTrue(name, name.startsWith("aTws_CRASH_"));
    }
}
