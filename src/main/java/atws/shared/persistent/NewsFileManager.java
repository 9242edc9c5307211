/*
 * Writes a news item's content bytes to a private app file and opens it in a viewer app through a
 * FileProvider content URI, and later deletes those files by name prefix. The file name is
 * "atws_news_" plus the news id, ending in .pdf or .html by content type, so deleteNewsFiles can
 * find every saved item by that prefix. Failures are logged and reported to the user with a long
 * Toast instead of being thrown.
 */
package atws.shared.persistent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import app.core.AppLog;
import app.news.NewsDetailsCollector.NewsDetailsProxy;
import atws.shared.localization.AppResources;
import atws.shared.localization.AppResources.StringIds;
import atws.shared.ui.table.RowMatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class NewsFileManager {

    public static void saveAndOpenNews(NewsDetailsProxy detailsProxy, Context context) {
        boolean isPdfContent = detailsProxy.isPdfContent();

        if (AppLog.isTraceEnabled()) {
            AppLog.warn("Ext. Storage saveAndOpenNews ID=" + detailsProxy.getNewsId() + ", isPdf=" + isPdfContent);
        }

        // Removes all ASCII punctuation from the id, so "12-34.5" becomes "atws_news_12345". Ids
        // that differ only in punctuation map to the same file.
        String fileName = "atws_news_" + detailsProxy.getNewsId().replaceAll("\\p{Punct}", "");
        fileName += isPdfContent ? ".pdf" : ".html";

        FileOutputStream fos = null;
        try {
            fos = openForWriting(context, fileName);
            fos.write(detailsProxy.getContentBytes());
            fos.flush();
            // Closed before openFile so the viewer reads a fully written file. The finally block
            // closes it again on every path, including when the write fails.
            fos.close();

            // getFileStreamPath resolves the same private-directory file that openFileOutput
            // wrote.
            openFile(context.getFileStreamPath(fileName), context, isPdfContent ? "application/pdf" : "text/html");
        } catch (Exception e) {
            AppLog.logError("Can't create file '" + fileName + "'", e);
            Toast.makeText(context,
                    AppResources.getString(StringIds.EXTERNAL_STORAGE_NOT_AVAILABLE), Toast.LENGTH_LONG).show();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                AppLog.logError("Can't close output", e);
            }
        }
    }

    public static FileOutputStream openForWriting(Context context, String fileName) throws FileNotFoundException {
        // MODE_PRIVATE replaces any earlier file with the same name, so saving the same item twice
        // overwrites it.
        FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        if (fos != null) {
            AppLog.logWithFlag("File opened for writing:" + fos.toString(), true);
        }
        return fos;
    }

    private static void openFile(final File file, final Context context, String contentType) {
        // A missing file shows a "file not available" message with its path. A failed launch, such
        // as no app for the content type, shows a message naming that type.
        if (file.exists()) {
            try {
                context.startActivity(createViewIntent(context, file, contentType));
            } catch (Exception e) {
                AppLog.logError("Failed to open file '" + file + "'", e);
                Toast.makeText(context,
                        AppResources.getFormattedString(StringIds.NO_APPLICATION_AVAILABLE_TO_VIEW, new Object[]{contentType}), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, AppResources.getFormattedString(StringIds.FILE_IS_NOT_AVAILABLE, new Object[]{file.toString()}),
                    Toast.LENGTH_LONG).show();
        }
    }

    public static void deleteNewsFiles(Context context) {
        deleteFiles(context, new RowMatcher<String>() {
            @Override
            public boolean matches(String fileName) {
                return fileName.startsWith("atws_news_");
            }
        });
    }

    public static void deleteFiles(Context context, RowMatcher<String> matcher) {
        // Starts empty so that a failure of fileList leaves nothing to delete.
        String[] existingFileNames = new String[]{};
        try {
            existingFileNames = context.fileList();
        } catch (Throwable e) {
            AppLog.logError("Failed to delete temp files !", e);
        }

        if (existingFileNames == null || existingFileNames.length == 0) {
            return;
        }

        for (String fileName : existingFileNames) {
            if (matcher.matches(fileName)) {
                // A failed delete is logged, and the loop goes on with the remaining files.
                if (!context.deleteFile(fileName)) {
                    AppLog.logAlert("Failed to delete file '" + fileName + "'");
                }
            }
        }
    }

    public static Intent createViewIntent(Context context, File contentFile, String contentType) {
        // The authority must match a FileProvider declared in the app manifest, and getUriForFile
        // throws IllegalArgumentException for a file outside that provider's configured paths.
        Uri uri = FileProvider.getUriForFile(context, "atws.fileprovider", contentFile);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setDataAndType(uri, contentType);
        // Gives the receiving viewer temporary read access to the content URI; setFlags replaces
        // any flags set before.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
