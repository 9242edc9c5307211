/*
 * Builds a diagnostic bundle and uploads it to a log server, using one shared instance that holds
 * the state of one report at a time. A report dialog (id 9) is opened, in some cases only after a
 * screenshot of the window has been captured. setComment then startUpload show the progress dialog
 * (id 10) and run UploadTask. On a worker thread, createBundleAndUpload writes an in-memory tar of
 * the screenshot, the comment, other logger output and a logcat dump, then posts it to a primary
 * URL and, if that fails, to a secondary one. onUploadCompleted closes the progress dialog, shows
 * a toast, runs the callbacks and clears per-upload state.
 */
package atws.shared.log;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.Preference;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.core.AppLog;
import app.core.AsyncLogger;
import app.core.NetworkIdentity;
import app.core.StringUtils;
import app.core.TarWriter;

import atws.shared.localization.AppResources;
import atws.shared.activity.login.LoginActLogic;
import atws.shared.connection.Providers;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.ui.SafeProgressDialog;
import atws.shared.util.DateTimeUtils;
import atws.shared.util.UiUtils;

import com.ib.util.MultipartFormWriter;
import com.ib.util.ProgressListener;
import com.ib.util.Utils2;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Responsible for creating and sending log bundle to the log server.
 */
public class LogUploader2 {

    /**
     * Single shared instance; every static entry point writes into and reads from it, so only one
     * report's fields are held at a time.
     */
    private static final LogUploader2 sInstance = new LogUploader2();
    /**
     * When true, createBundleAndUpload also writes the archive to logArchive.7z in the app's files
     * directory before uploading.
     */
    public static boolean saveArchiveToFile = false;

    /**
     * Set by startUpload and cleared by onUploadCompleted; cancelUpload does nothing while it is
     * null.
     */
    private UploadTask uploadTask;

    /**
     * Registered by createProgressDialog; updateProgress and onUploadCompleted use it only while
     * it is non-null.
     */
    private ProgressDialog progressDialog;
    private String comment;
    private boolean withScreenshot;
    private boolean userLog;
    /**
     * Captured window bitmap, or null; setComment drops it when no screenshot is wanted, and it is
     * recycled after each upload.
     */
    private Bitmap screenshot;
    private String description;
    /**
     * Callbacks for the current upload only; onUploadCompleted runs at most one of them, then
     * nulls both.
     */
    private Runnable onSuccess;
    private Runnable onFailure;

    /**
     * Set by readLogcat while the archive is being written, so it is current by the time
     * createBundleAndUpload picks the file name prefix.
     */
    private boolean isRobot;
    /**
     * Any of these strings appearing anywhere in the logcat dump switches the file name prefix to
     * ROBO or ROBOC instead of ULOG or CRASH.
     */
    private static final String[] excludedLogTags = { "I/Robo", "androidx.test.tools.crawler"

    };

    boolean isWithScreenshot() {
        return withScreenshot;
    }

    String getDescription() {
        return description;
    }

    Bitmap getScreenshot() {
        return screenshot;
    }

    private void setOnSuccess(Runnable onSuccess) {
        this.onSuccess = onSuccess;
    }

    void setOnFailure(Runnable onFailure) {
        this.onFailure = onFailure;
    }

    private LogUploader2() {
    }

    private static void logDebug(String s) {
        if (AppLog.isEnabled()) {
            AppLog.info(s);
        }
    }

    /**
     * Opens dialog that asks if user wants to send crash report.
     */
    public static void showReportDialog(final Activity activity, boolean withScreenshot, final boolean userLog) {
        showReportDialogWithDescription(activity, withScreenshot, null, userLog);
    }

    /**
     * Resets the per-report fields, then opens dialog id 9. When a screenshot is requested, the
     * keyboard is hidden and the window redrawn first, and the dialog opens only from the delayed
     * capture.
     */
    public static void showReportDialogWithDescription(final Activity activity, boolean withScreenshot, String description, final boolean userLog) {
        sInstance.withScreenshot = withScreenshot;
        sInstance.screenshot = null;
        sInstance.description = description;
        sInstance.userLog = userLog;
        final View decorView = activity.getWindow().getDecorView();
        if (withScreenshot && decorView != null) {
            UiUtils.hideSoftInput(activity, decorView.getWindowToken());
            decorView.invalidate();
            // Take the screenshot after a short delay so the hidden IME view is gone.
            Runnable takeScreenshot = new Runnable() {
                public void run() {
                    decorView.setDrawingCacheEnabled(true);
                    // The bitmap is built while the drawing cache is enabled, because the cache is
                    // switched off again on the next line.
                    sInstance.screenshot = Bitmap.createBitmap(decorView.getDrawingCache());
                    decorView.setDrawingCacheEnabled(false);
                    activity.showDialog(9);
                }
            };
            // new Handler() binds to the calling thread's looper, so the capture runs on that
            // thread 200 ms later.
            new Handler().postDelayed(takeScreenshot, 200);
        } else {
            activity.showDialog(9);
        }
    }

    /**
     * Starts an upload with no comment dialog: a fixed comment, the screenshot dropped via
     * setComment, a CRASH or ROBOC file name because userLog is false, and the given callbacks run
     * when the upload ends.
     */
    public static void uploadAutomatedLog(final Activity activity, Runnable onSuccess, Runnable onFailure) {
        sInstance.setComment("Automated error report", false);
        sInstance.userLog = false;
        sInstance.setOnSuccess(onSuccess);
        sInstance.setOnFailure(onFailure);
        sInstance.startUpload(activity);
    }

    public static LogUploadDialog createReporter(Activity activity) {
        return new LogUploadDialog(activity, sInstance);
    }

    /**
     * Registers the dialog on the shared instance, which is how progress updates and completion
     * reach it; cancelling the dialog cancels the upload.
     */
    public static ProgressDialog createProgressDialog(Activity activity) {
        ProgressDialog dialog = new SafeProgressDialog(activity);
        dialog.setMessage(activity.getResources().getString(AppResources.StringIds.UPLOADING_LOG_FILE));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dlg) {
                sInstance.cancelUpload();
            }
        });
        sInstance.progressDialog = dialog;
        return dialog;
    }

    /**
     * Keeps the screenshot only when withScreenshot is true; otherwise the reference is dropped so
     * the screenshot is not archived.
     */
    void setComment(String comment, boolean withScreenshot) {
        this.comment = comment;
        if (!withScreenshot) {
            screenshot = null;
        }
    }

    void startUpload(Activity activity) {
        // The task is stored before the progress dialog appears, so cancelling the dialog can find
        // it.
        uploadTask = new UploadTask();
        activity.showDialog(10);
        // Passes the shared instance, which UploadTask keeps as its owner.
        uploadTask.execute(this);
    }

    private void cancelUpload() {
        if (uploadTask != null) {
            // cancel(true) interrupts the worker. When it returns true, AsyncTask skips
            // onPostExecute, so completion is reported here instead and only once.
            if (uploadTask.cancel(true)) {
                onUploadCompleted(UploadTask.Result.INTERRUPTED);
            }
        }
    }

    void updateProgress(int value) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(value);
        }
    }

    /**
     * Runs on the UI thread, called from UploadTask.onPostExecute or from cancelUpload. Without a
     * registered progress dialog, no toast or callback runs, but the task, screenshot and
     * callbacks are still cleared.
     */
    void onUploadCompleted(UploadTask.Result result) {
        if (progressDialog != null) {
            progressDialog.setProgress(0);
            // Removing the dialog through its owner activity clears managed dialog id 10, so the
            // next showDialog builds a fresh one; without an owner the dialog is only dismissed.
            if (progressDialog.getOwnerActivity() != null) {
                progressDialog.getOwnerActivity().removeDialog(10);
            } else {
                AppLog.logAlert("uploadCompleted: can not obtain parent window for the progress dialog");
                progressDialog.dismiss();
            }
            int resId = 0;
            // FAILED falls through to default and shows the generic error message.
            switch (result) {
            case OK:
                resId = AppResources.StringIds.LOG_FILE_WAS_UPLOADED;
                break;
            case INTERRUPTED:
                resId = AppResources.StringIds.LOG_FILE_UPLOADING_INTERRUPTED;
                break;
            default:
                resId = AppResources.StringIds.ERROR_UPLOADING_LOG_FILE;
            }
            Toast.makeText(progressDialog.getContext(), resId, Toast.LENGTH_SHORT).show();

            // OK runs onSuccess, while FAILED and INTERRUPTED run onFailure, each only when set.
            if (result == UploadTask.Result.OK && onSuccess != null) {
                onSuccess.run();
            }
            if (result != UploadTask.Result.OK && onFailure != null) {
                onFailure.run();
            }
            progressDialog = null;
        }
        uploadTask = null;
        // Nulling the field after recycling keeps any later use from touching a recycled bitmap.
        if (screenshot != null) {
            screenshot.recycle();
        }
        screenshot = null;
        this.onSuccess = null;
        this.onFailure = null;
    }

    /**
     * Runs on UploadTask's worker thread. Returns false if the archive could not be written or if
     * no server accepted it; an IOException from saveArchive propagates to the caller.
     */
    boolean createBundleAndUpload(ProgressListener progressListener) throws IOException {
        AppLog.info("createBundleAndUpload");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole archive is built in memory before any network call, so the same bytes can be
        // sent twice.
        if (!writeArchive(screenshot, comment, baos)) {
            return false;
        }

        String user = getUploadUserName();
        // True when settings are not loaded yet or the network is public; it is passed through to
        // the multipart upload.
        boolean atsClient = ApplicationSettings.instance == null || ApplicationSettings.instance.isPublicNetwork();

        // The prefix depends on both flags: userLog true with isRobot false gives "aTws_ULOG_",
        // and userLog false with isRobot true gives "aTws_ROBOC_". isRobot was just set while
        // writeArchive read logcat.
        String fileName = DateTimeUtils.buildTimestampedName("aTws" + (userLog ? (isRobot ? "_ROBO_" : "_ULOG_") : (isRobot ? "_ROBOC_" : "_CRASH_")), ".tar.gz.zip");
        logDebug("uploading log with screenshot=" + String.valueOf(screenshot != null) + "(username=" + Utils2.mask(user) + ") isPublicNetwork=" + String.valueOf(atsClient));

        byte[] buf = baos.toByteArray();
        logDebug("Uploading: " + "tar archive size = " + Integer.toString(buf.length));
        InputStream is = new ByteArrayInputStream(buf);
        
        if (saveArchiveToFile) {
            saveArchive(is);
            // Saving reads the stream to its end; reset moves a ByteArrayInputStream back to its
            // start (its default mark), so the upload sends every byte.
            is.reset();
        }
        
        try {
            String primaryUrl = SharedPersistentStorage.getLogUploadUrl();
            // The result is true only if the primary upload succeeds or, after it fails, the
            // secondary one does.
            if (!uploadBundle(primaryUrl, user, is, fileName, atsClient, progressListener)) {
                String secondaryUrl = SharedPersistentStorage.getDefaultLogUploadUrl();
                if (!secondaryUrl.equals(primaryUrl)) { //if primary and secondary addresses are the same then avoid repetitive uploading to the same server
                    // The same stream is reused for the second attempt; it is rewound to the start
                    // after the failed first upload.
                    is.reset();
                    return uploadBundle(secondaryUrl, user, is, fileName, atsClient, progressListener);
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            AppLog.logError("Uploading log bundle failed", e);
            return false;
        }
        return true;
    }

    /**
     * Only an IOException from the multipart upload becomes false; other exceptions reach the
     * catch in createBundleAndUpload.
     */
    private boolean uploadBundle(String logUploadUrl, String user, InputStream is, String fileName, boolean atsClient, ProgressListener progressListener) {
        try {
            logDebug("Uploading log bundle to " + logUploadUrl);
            MultipartFormWriter.upload(logUploadUrl, user, is, fileName, atsClient, progressListener);
            logDebug("Log bundle was successfully uploaded to " + logUploadUrl);
        } catch (IOException e) {
            AppLog.logError("Error when uploading log bundle to " + logUploadUrl, e);
            return false;
        }
        return true;
    }

    /**
     * Overwrites the file on each call with the raw tar bytes held in the stream.
     */
    private void saveArchive(InputStream is) throws IOException {
        Context ctx = Providers.getServiceProvider().getContext().getApplicationContext();
        File file = new File(ctx.getFilesDir().getAbsolutePath(), "logArchive.7z");
        
        OutputStream os = new FileOutputStream(file, false);
        int rd;
        final byte buffer[] = new byte[1024];
        // Copies in 1 KB chunks until read returns -1 at the end of the stream.
        while ((rd = is.read(buffer)) > 0) {
            os.write(buffer, 0, rd);
        }
        os.close();
    }
    
    /**
     * readLogcat passes the whole logcat text here, so a tag found anywhere in the dump returns
     * true; the match is a plain substring test.
     */
    private static boolean isExcludedLogLine(String line) {
        boolean isRobot = false;
        for (String tag : excludedLogTags) {
            if (line.indexOf(tag) != -1) {
                isRobot = true;
                break;
            }
        }

        return isRobot;
    }

    /**
     * Writes entries in a fixed order: Screenshot.png, comment.txt, whatever LogUploader adds,
     * then Android.log, and finishes the tar. Any failure is logged and returned as false rather
     * than thrown.
     */
    private static boolean writeArchive(Bitmap screenshot, String comment, OutputStream outputStream) {
        TarWriter tarWriter = new TarWriter(outputStream);
        boolean success = true;
        try {
            if (screenshot != null) {
                writeScreenshot(tarWriter, screenshot);
            }

            // An empty comment gets no entry. The text is stored as UTF-16, which Java writes with
            // a byte order mark.
            if (!AppLog.isEmpty(comment)) {
                byte[] cbyte;
                try {
                    cbyte = comment.getBytes("UTF-16");
                } catch (UnsupportedEncodingException e) {
                    // this should never happen as "UTF-16" encoding should be supported according to Java API documentation
                    cbyte = comment.getBytes();
                    AppLog.logError("Failed to encode UTF-16", e);
                }
                tarWriter.writeEntry(cbyte, "comment.txt");
            }
            // The other logger adds its own entries only when it has an instance.
            if (LogUploader.getInstance() != null) {
                LogUploader.getInstance().acceptMessage(tarWriter);
            }
            writeAndroidLog(tarWriter);
            tarWriter.finish();
        } catch (InterruptedIOException e) {
            // most probably it happens when user hits Cancel button
            // during uploading log to a server
            AppLog.logWithFlag("Uploading log bundle interrupted", true);
            success = false;
        } catch (Exception e) {
          AppLog.logError("Uploading log bundle failed", e);
          Log.e("aTws", AsyncLogger.describeThrowable(e));
            success = false;	  
        }
        return success;
    }

    /**
     * Returns user name that should be used to upload log bundle.
     * 
    * If ApplicationSettings are not initialized yet (application is in progress of being started), then "earlycr" keyword is returned.
     */
    private static String getUploadUserName() {
        if (ApplicationSettings.instance == null) {
            return "earlycr";
        } else {
            String name = ApplicationSettings.instance.getUname();
            if (LoginActLogic.isValidEmail(name)) {
                // e-mail addresses are not sent as plain user names
                name = StringUtils.encryptString(name);
            }

            // An empty name, whether from settings or after encryption, falls back to the network
            // user id and then to "Unknown".
            if (AppLog.isEmpty(name)) {
                if (AppLog.isEmpty(name = NetworkIdentity.getInstance().getUserId())) {
                    name = "Unknown";
                }
            }

            // Spaces become underscores and plus signs are dropped, so "a b+c" becomes "a_bc".
            return StringUtils.replace2(StringUtils.replace2(name, " ", "_"), "+", "");
        }
    }

    /**
     * Encoded with the platform default charset, unlike comment.txt.
     */
    private static void writeAndroidLog(TarWriter tarWriter) throws IOException {
        tarWriter.writeEntry(readLogcat().getBytes(), "Android.log");
    }

    @SuppressWarnings("resource")
    public static String readLogcat() throws IOException {
        // -d dumps the current buffer and exits instead of following the log, so readLine reaches
        // an end; -v time prefixes each line with its timestamp.
        Process process = Runtime.getRuntime().exec("logcat -d -v time");
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder androidLog = new StringBuilder();
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                androidLog.append(line).append('\n');
            }
        } finally {
            // Closing the reader and destroying the process in finally releases logcat even if
            // reading fails.
            bufferedReader.close();
            process.destroy();
        }
        String rv = androidLog.toString();
        // Side effect on the shared instance: this flag decides the upload file name prefix.
        sInstance.isRobot = isExcludedLogLine(rv);
        return rv;
    }

    private static void writeScreenshot(TarWriter tarWriter, Bitmap screenshot) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 90 does not change the output.
        screenshot.compress(Bitmap.CompressFormat.PNG, 90, baos);
        tarWriter.writeEntry(baos.toByteArray(), "Screenshot.png");
    }

    /**
     * Sets a listener on the preference item in Menu/Settings. That listener opens the log report dialog.
     */
    public static void bindReportPreference(Preference pref, final Activity activity, final boolean withScreenshot) {
        if (pref != null) {
            // Opens the report as a user log, so the file name uses ULOG or ROBO; returning true
            // marks the click as handled.
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    showReportDialog(activity, withScreenshot, true);
                    return true;
                }
            });
        }
    }

    /**
     * Same behavior for the support library preference type.
     */
    public static void bindReportPreference(android.support.v7.preference.Preference pref, final Activity activity, final boolean withScreenshot) {
        if (pref != null) {
            pref.setOnPreferenceClickListener(new android.support.v7.preference.Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(android.support.v7.preference.Preference preference) {
                    showReportDialog(activity, withScreenshot, true);
                    return true;
                }
            });
        }
    }
}
