/*
 * Keeps the trader log in timestamped files in the app's internal files directory and rolls to a
 * new file once the newest one is a day old. selectLogFile scans the directory and deletes
 * matching files that are malformed or more than two days old. It then sets the static
 * currentFileName and previousFileName, which getFileName, getFilePath and getLogFilePaths read.
 * Selection runs when the sink is constructed and again on every logWarn call, each time just
 * before the stream is reopened.
 */
package atws.shared.log;

import android.content.Context;
import android.util.Log;

import app.core.AppLog;
import app.core.AsyncLogger;

import atws.shared.app.DeviceInfo;
import atws.shared.connection.Providers;
import atws.shared.util.DateTimeUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogFileManager extends FileLogWriter {

    /**
     * Names look like yyyyMMdd.HHmmss_aTws.log, and the same pattern parses the part before the
     * underscore back into a creation time.
     */
    private static final DateFormat nameFormat = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.getDefault());

    /**
     * Names begin with the fixed-width stamp, so reverse string order puts the latest stamp first.
     */
    public static final Comparator<File> NEWEST_FIRST = new Comparator<File>() {
        public int compare(File aO1, File aO2) {
            return aO2.getName().compareTo(aO1.getName());
        }
    };

    /**
     * When true, createLogFile returns null and currentFileName keeps its previous value.
     */
    public static boolean forceCreateFailure = false;
    /**
     * Name of the log file currently written to.
     */
    private static String currentFileName = "";

    /**
     * Name of the log file written before the current one.
     */
    private static String previousFileName = "";

    // FileLogWriter overridden
    protected void initLog() {
        // Selection must come first because openLog opens whatever getFileName returns, which is
        // currentFileName. This runs from the FileLogWriter constructor.
        selectLogFile();
        openLog(true);
    }

    // FileLogWriter overridden
    protected String getFileName() {
        return currentFileName;
    }

    // FileLogWriter overridden
    protected String getFilePath() {
        Context context = Providers.getServiceProvider().getApplication().getApplicationContext();
        return currentLogPath(context);
    }


    // FileLogWriter overridden
    protected String formatTime(long time, Calendar calendar) {
        return DateTimeUtils.formatTimestamp(time, calendar);
    }

    protected List<String> getLogFilePaths() {
        List<String> filesPaths = new ArrayList<String>();

        Context context = Providers.getServiceProvider().getApplication().getApplicationContext();

        // The previous file is listed before the current one, so an upload reads older content
        // first; with no previous file, only the current path is returned.
        if (AppLog.isNotEmpty(previousFileName))
            filesPaths.add(filesDirPath(context) + File.separatorChar + previousFileName);
        filesPaths.add(currentLogPath(context));
        return filesPaths;
    }

    public static String currentLogPath(Context context) {
        return filesDirPath(context) + File.separatorChar + currentFileName;
    }

    private static String filesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * This method is overridden because we always need to check
     * which file to use when log.warn is called
     */
    protected void logWarn(String message) {
        // Closes the stream and reselects the file, which may roll over and delete old files. Then
        // it reopens in append mode before writing.
        flush();
        selectLogFile();
        openLog(true);
        // canAlwaysLog is true, so these two lines are written even when info logging is disabled.
        logMessage(AsyncLogger.formatLine(null, "Trader log files check done", message), true, System.currentTimeMillis());
        logMessage(AsyncLogger.formatLine(null, "White-labeled:FALSE; ProbLab:FALSE;", message), true, System.currentTimeMillis());
        DeviceInfo.logStartupInfo();
        Providers.getAppFacade().refresh();
    }

    /**
     * Selects which file to use to write new log entries: the most recent file if
     * it was created less than 24 hours ago, otherwise a newly created file.
     */
    private void selectLogFile() {
        String logFilesPath = filesDirPath(
                Providers.getServiceProvider().getApplication().getApplicationContext()
        );
        List<File> allFiles = listLogFiles(new File(logFilesPath));
        // Sorting sees only the files that listLogFiles kept after deleting stale and malformed
        // ones.
        Collections.sort(allFiles, NEWEST_FIRST);
        if (allFiles.isEmpty()) {
            useLogFile(logFilesPath);
        } else {
            String newestFileName = allFiles.get(0).getName();
            // If the newest file was created 10 hours ago, it is reused and the second newest
            // becomes previous. If it was created 30 hours ago, it becomes previous and a new file
            // is created. With only one recent file, previousFileName keeps its earlier value.
            if (isRecent(newestFileName)) {
                currentFileName = newestFileName;
                Log.i("aTws", "Found file created less than 24h ago. Writing log to file: " + newestFileName);
                if (allFiles.size() > 1) {
                    String secondNewestFileName = allFiles.get(1).getName();
                    previousFileName = secondNewestFileName;
                }
            } else {
                previousFileName = newestFileName;
                useLogFile(logFilesPath);
            }
        }
    }

    private List<File> listLogFiles(File dir) {
        File[] files = dir.listFiles();
        List<File> allFiles = new ArrayList<File>();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String fileName = file.getName();
            // Only regular files whose names end in aTws.log are considered, so aTws-IbKey.log,
            // its temporary copy and the uploader's logUploadConcat.tmp are never listed or
            // deleted here.
            if (!file.isFile() || !fileName.endsWith("aTws.log")) {
                // We try to prevent deletion of files we did not create.
                continue;
            }
            if (shouldDelete(fileName)) {
                Log.i("aTws", "Deleting file: " + fileName);
                if (!file.delete()) {
                    Log.e("aTws", "Could not delete file: " + fileName);
                }
            } else {
                allFiles.add(file);
            }
        }
        return allFiles;
    }

    private boolean shouldDelete(String fileName) {
        // A name without an underscore, such as aTws.log, yields no date part and is deleted, and
        // so is a name whose stamp does not parse.
        String datePart = extractDatePart(fileName);
        if (AppLog.isNotEmpty(datePart)) {
            try {
                boolean older = isOlderThan48h(datePart);
                if (older) {
                    Log.i("aTws", "File is older than 48 hours and will be deleted. File name: " + fileName);
                }
                return older;
            } catch (ParseException ex) {
                Log.e("aTws", "Malformed log file: " + fileName);
                return true;
            }
        }
        // Malformed filename - remove
        return true;
    }

    private boolean isOlderThan48h(String datePart) throws ParseException {
        Date creationDate = nameFormat.parse(datePart);
        Calendar now = Calendar.getInstance();
        // The cutoff is two calendar days back from now: a file stamped 47 hours ago is kept, and
        // one stamped 49 hours ago is deleted.
        now.add(Calendar.DAY_OF_YEAR, -2);
        return creationDate.before(now.getTime());
    }

    private String extractDatePart(String fileName) {
        // Returns the text before the first underscore, or null when the name has no underscore.
        String[] parts = fileName.split("_");
        if (parts.length > 1) {
            return parts[0];
        }
        return null;
    }

    private boolean isRecent(String fileName) {
        String datePart = extractDatePart(fileName);
        if (AppLog.isNotEmpty(datePart)) {
            try {
                Date creationDate = nameFormat.parse(datePart);
                Calendar now = Calendar.getInstance();
                now.add(Calendar.DAY_OF_YEAR, -1);
                Date yesterday = now.getTime();
                // A creation time exactly one day back still counts as recent. Files between one
                // and two days old survive deletion but are not reused.
                return creationDate.after(yesterday) || creationDate.equals(yesterday);
            } catch (ParseException ex) {
                // ignore, error will be logged below if returns false
            }
        }
        Log.e("aTws", "Got malformed log file after we have already removed malformed log files. " +
                "Investigate why this happened! File name: " + fileName
        );
        return false;
    }


    /**
     * Creates log file in the filesystem according to the current value of the forceCreateFailure flag.
     */
    private void useLogFile(String logFilesPath) {
        // On failure, currentFileName is left unchanged, so the stream reopens on the previously
        // selected name.
        File f = createLogFile(logFilesPath);
        if (f != null) {
            currentFileName = f.getName();
        }
    }

    /**
     * Creates a log file in a specified directory and returns the reference to the created file.
     */
    private File createLogFile(String logFilesPath) {
        if (forceCreateFailure) {
            Log.e("aTws", "Intentionally failing to create a log file just to see what happens.");
            return null;
        }
        // The stamp followed by _aTws.log matches both the suffix filter in listLogFiles and the
        // split in extractDatePart.
        String fileName = nameFormat.format(new Date(System.currentTimeMillis())) + "_aTws.log";
        String filePath = logFilesPath + File.separatorChar + fileName;
        File file = new File(filePath);

        try {
            // createNewFile returns false if the name already exists, for example on a second call
            // within the same second; that existing file is still returned and used.
            if (file.createNewFile()) {
                Log.i("aTws", "Created new log file. Filename=" + fileName);
            } else {
                Log.e("aTws", "Cannot create new file. File already exists. Filename=" + fileName);
            }
        } catch (IOException ioe) {
            Log.e("aTws", "Cannot create a log file. Filename=" + fileName);
            Log.e("aTws", ioe.getMessage(), ioe);
            return null;
        }
        return file;
    }
}
