/*
 * Writes the ibKey log to a fixed file in the app's internal files directory, using compact
 * timestamps, and trims that file on each logWarn call. Trimming closes the stream and copies
 * about the first 256 KB, a skip marker and the last 512 KB into a temporary file. The temporary
 * file then replaces the original, and the log is reopened in append mode. When IbKeyModel reports
 * no support, the file is reopened without append instead.
 */
package atws.shared.log;

import android.content.Context;
import android.util.Log;

import atws.shared.connection.Providers;
import atws.shared.util.DateTimeUtils;
import com.ib.ibkey.model.IbKeyModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class IbKeyLog extends FileLogWriter {

    private final byte[] skipMarker = "\n\n\n...\n// Skipping content due to large size\n...\n\n\n".getBytes();
    /**
     * Files up to 1,572,864 bytes are left alone; a trimmed file holds 258,048 head bytes, the
     * marker and 524,288 tail bytes.
     */
    private final int maxSize = 1536 * 1024;
    private final int headSize = 256 * 1024;
    private final int tailSize = 512 * 1024;
    private final int bufferSize = 4096;

    @Override
    protected String getFilePath() {
        Context context = Providers.getServiceProvider().getApplication().getApplicationContext();
        String dir = context.getFilesDir().getAbsolutePath();
        // This is the path where openFileOutput places getFileName(), so the uploader reads the
        // same file this sink writes.
        return dir + File.separatorChar + getFileName();
    }

    @Override
    protected String formatTime(long time, Calendar calendar) {
        return DateTimeUtils.formatCompactTimestamp(time, calendar);
    }

    /** Cuts the ibKey log down to its head and tail once it grows beyond maxSize. */
    @Override
    protected void logWarn(String message) {
        // flush() closes the current stream, so the file is not being appended to while it is
        // copied and replaced.
        flush();
        boolean isSupported = IbKeyModel.isSupported();
        Log.i("aTws", "reset ibkey log file. ibKeyActivated=" + isSupported);
        // Without ibKey support the file is not trimmed; it is reopened without MODE_APPEND, which
        // starts it empty.
        if (isSupported) {
            File log = ibKeyFile(getFileName());
            long sourceLength = log.length();
            Log.i("aTws", " sourceLength=" + sourceLength);
            if (sourceLength > maxSize) {
                try {
                    FileInputStream inputStream = new FileInputStream(log);
                    File tmpLogFile = ibKeyFile("aTws-IbKey-tmp.log");
                    try {
                        FileOutputStream outputStream = new FileOutputStream(tmpLogFile);
                        try {
                            int readSize;
                            int bytesRead = 1;
                            byte[] content = new byte[bufferSize];
                            // readSize starts one buffer ahead, so the loop stops after 63 full
                            // reads of 4096 bytes, and readSize - bufferSize then equals the
                            // 258,048 bytes copied.
                            for (readSize = bufferSize; bytesRead > 0 && readSize < headSize; readSize += bytesRead) {
                                bytesRead = inputStream.read(content);
                                outputStream.write(content, 0, bytesRead);
                            }
                            outputStream.write(skipMarker);
                            // Positions the stream so that tailSize bytes remain. For a
                            // 2,000,000-byte file it skips 2,000,000 - 258,048 - 524,288 =
                            // 1,217,664 bytes; the size check above keeps this amount positive.
                            inputStream.skip(sourceLength - (readSize - bufferSize) - tailSize);
                            int writtenSize = 0;
                            // Unlike the head loop, writtenSize starts at 0, so up to
                            // tailSize bytes are copied.
                            for (bytesRead = 1; bytesRead > 0 && writtenSize < tailSize; writtenSize += bytesRead) {
                                bytesRead = inputStream.read(content);
                                outputStream.write(content, 0, bytesRead);
                            }
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                    } finally {
                        inputStream.close();
                    }
                    // The temporary file replaces the log only after the original is deleted; if
                    // deletion fails, the original stays in place and the temporary copy is left
                    // beside it.
                    if (log.delete()) {
                        tmpLogFile.renameTo(log);
                    } else {
                        Log.e("aTws", "Could not delete original dsa log file.");
                    }
                } catch (FileNotFoundException e) {
                    Log.e("aTws", "Exception when opening dsa related internal log files (open log file for read and tmp file to write.", e);
                } catch (IOException e) {
                    Log.e("aTws", "Exception when reading/writing dsa related internal log files", e);
                }
            }

            // Reopening happens whether trimming ran, was skipped or failed, so logging resumes
            // after every logWarn call.
            openLog(true);
        } else
            openLog(false);
    }

    private File ibKeyFile(String aName) {
        Context context = Providers.getServiceProvider().getApplication().getApplicationContext();
        String dir = context.getFilesDir().getAbsolutePath();

        return new File(dir, aName);
    }

    @Override
    protected String getFileName() {
        return "aTws-IbKey.log";
    }
}
