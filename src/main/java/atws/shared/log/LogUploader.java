/*
 * Installs an AsyncLogger whose three sinks are a DefaultLog, the rotating trader log and the
 * ibKey log, and packs their files into an upload archive. acceptMessage, holding the logger lock,
 * joins the previous and current trader logs and the ibKey log into one stream with a header per
 * file. It writes that stream as a single aTws.log tar entry. The join goes through a temporary
 * file in the app's files directory and falls back to memory if that fails. Both file sinks are
 * then reopened in append mode.
 */
package atws.shared.log;

import android.content.Context;
import android.util.Log;

import app.core.AppLog;
import app.core.AsyncLogger;
import app.core.LogSink;
import app.core.TarWriter;

import atws.shared.localization.AppResources;
import atws.shared.connection.Providers;
import atws.shared.i18n.L10N;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class LogUploader extends AsyncLogger {

    private final LogSink fileLog = new DefaultLog();

    /**
     * Constructing these opens their files at once: LogFileManager selects or creates its file,
     * and IbKeyLog opens its fixed file for append.
     */
    private final LogFileManager logFiles = new LogFileManager();
    private final FileLogWriter ibKeyLog = new IbKeyLog();

    @Override
    protected LogSink getPrimaryTarget() {
        return fileLog;
    }

    @Override
    protected LogSink getSecondaryTarget() {
        return logFiles;
    }

    @Override
    protected LogSink getTertiaryTarget() {
        return ibKeyLog;
    }

    public static void initialize() {
        // A second call only logs an alert, and the installed instance and its sinks stay in
        // place.
        if (AsyncLogger.getInstance() != null) {
            AppLog.logAlert("Logging sub-system is already initialized!");
            return;
        }

        AsyncLogger.setInstance(new LogUploader());
        // Runs after setInstance, once the new logger is installed.
        ConnectionLog.initialize(getPrimarySink());
    }

    private File fileInAppDir(String aName) {
        Context context = Providers.getServiceProvider().getApplication().getApplicationContext();
        String dir = context.getFilesDir().getAbsolutePath();

        return new File(dir, aName);
    }

    private void uploadLogs(String aFilePath, TarWriter tarWriter, List<String> logPaths) throws IOException {
        File user_log_concatenation = fileInAppDir("logUploadConcat.tmp");
        long len = 0;
        InputStream fis = null;
        try {
            // write the files through a temporary file rather than in memory
            OutputStream os = new FileOutputStream(user_log_concatenation);
            // writeConcatenated closes os itself, so a failure part-way leaves nothing open before
            // the content is rebuilt in memory.
            writeConcatenated(os, logPaths);

            fis = new FileInputStream(user_log_concatenation);
            len = user_log_concatenation.length();
        } catch (IOException e) {
            Log.e("aTws", "can not create concat file for log upload: " + e, e);
            // fall back to building the content in memory
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            writeConcatenated(os, logPaths);
            byte[] byteArray = os.toByteArray();
            fis = new ByteArrayInputStream(byteArray);
            len = byteArray.length;
        }
        // len is the exact byte count behind fis: the temporary file's length or the array's
        // length.
        tarWriter.writeEntry(fis, len, aFilePath);

        // Deletion is attempted after the entry is written, on the file path and on the fallback
        // path alike.
        user_log_concatenation.delete();
    }

    private void writeConcatenated(OutputStream outputFile, List<String> sources) throws IOException {
        try {
            for (int ci = 0; ci < sources.size(); ci++) {
                String source = sources.get(ci);
                File file = new File(source);
                // The first file gets only its name header, and each later file is preceded by an
                // ellipsis line. For example, previous, current and ibKey logs give three headers
                // with two separators.
                String fileHeader = String.format(ci == 0 ? "// Appending file: %s\n\n\n\n" : "\n\n\n...\n// Appending file: %s\n\n\n\n",
                        file.getName()
                );
                copyStream(outputFile, new ByteArrayInputStream(fileHeader.getBytes()));
                long len = file.length();
                Log.i("aTws", "add to log file " + file.getName() + "; len=" + len);
                // copyStream closes each input, while the output stays open until the finally
                // block below.
                copyStream(outputFile, new FileInputStream(file));
            }

            outputFile.flush();
        } finally {
            outputFile.close();
        }
    }

    private static final byte[] skipMarker = "\n\n\n...\n// Skipping content due to large size\n...\n\n\n".getBytes();

    private void copyStream(OutputStream outputFile, InputStream fis) throws IOException {
        try {
            final byte[] buffer = new byte[512];
            // Copies in 512-byte chunks until read returns -1. The input is closed even on error;
            // closing the output is left to the caller.
            for (int sz; (sz = fis.read(buffer)) != -1; ) {
                outputFile.write(buffer, 0, sz);
            }
        } finally {
            fis.close();
        }
    }

    /**
     * May block for some time while the log files are concatenated.
     */
    public boolean acceptMessage(TarWriter tarWriter) {
        // The whole read-then-reopen sequence runs inside synchronized(getLock()).
        synchronized (getLock()) {
            try {
                resetCounters();
                List<String> logFilePaths = logFiles.getLogFilePaths();
                // The ibKey file is added last, after the previous and current trader logs.
                logFilePaths.add(ibKeyLog.getFilePath());
                uploadLogs("aTws.log", tarWriter, logFilePaths);
            } catch (IOException ex) {
                Log.e("aTws", L10N.getString(AppResources.StringIds.LOG_FILE_READING_ERROR), ex);
                // On an IOException the method returns false, and the finally block still reopens
                // both sinks.
                return false;
            } finally {
                // reopen the log streams in append mode
                logFiles.openLog(true);
                ibKeyLog.openLog(true);
            }
            return true;
        }
    }

    protected void onThreadError(Thread t, Throwable e) {
        // Delegate to the default uncaught exception handler.
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        // Thread failures go to the process-wide default handler instead of being handled here.
        h.uncaughtException(t, e);
    }
}
