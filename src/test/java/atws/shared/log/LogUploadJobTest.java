/*
 * Drives the Upload log setting end to end against the test server run by AppRun. It registers the
 * upload address, logs in, presses the setting, types a comment and confirms. It then checks the
 * toast and the single upload the server recorded.
 */
package atws.shared.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import atws.activity.config.ConfigurationActivity;
import atws.activity.config.SettingsJobTest;
import atws.app.AppRun;
import atws.app.R;
import atws.app.ShadowDialogs;
import standin.LogUploads;

/**
 * The user reports a problem from the settings (Upload log): the log bundle with the typed comment goes to the upload
 * address that the server's URL check named, and the app says it was uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogs.class)
public class LogUploadJobTest {

    /**
     * AppRun supplies the test server, its state and the login used here.
     */
    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void theReportGoesToTheServersUploadAddress() throws Exception {
        // Registered under "log_upload" before login, so the URL check done at login hands the app
        // this address.
        run.server.getState().urls.put("log_upload", LogUploads.start(run.server.getState()));
        run.login(AppRun.USER, AppRun.PASSWORD);
        // Opens the settings and presses the UPLOAD_LOG item; the returned activity is used later
        // to look up the expected toast text.
        ConfigurationActivity settings = SettingsJobTest.pressSetting(run, "UPLOAD_LOG");

        // Waits, with a limit of 20, for the report dialog to appear.
        AlertDialog report = (AlertDialog) run.waitFor(ShadowDialog::getLatestDialog, 20);
        ((EditText) report.findViewById(R.id.comment)).setText("Quotes stop after login");
        // The positive button sends the bundle; the toast awaited next is the only sign that the
        // upload has finished.
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String toast = run.waitFor(ShadowToast::getTextOfLatestToast, 20);

        assertEquals(settings.getString(R.string.LOG_FILE_WAS_UPLOADED), toast);
        assertEquals(1, run.server.getState().logUploads.size());
        LogUploads.Upload upload = run.server.getState().logUploads.get(0);
        assertEquals(AppRun.USER, upload.user);
        assertTrue(upload.fileName, upload.fileName.startsWith("aTws_ULOG_"));
        // The same bytes are decoded twice: the typed comment is searched for as UTF-16BE text and
        // the log marker as single-byte text, so each part is checked in the encoding it is
        // written in.
        String archive = new String(upload.file, StandardCharsets.UTF_16BE);
        assertTrue(archive.contains("Quotes stop after login"));
        assertTrue(new String(upload.file, StandardCharsets.ISO_8859_1).contains("beginning of main"));
    }
}
