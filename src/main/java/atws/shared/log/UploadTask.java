/*
 * Runs one log upload on an AsyncTask worker thread for the LogUploader2 passed to execute, acting
 * as its ProgressListener. Progress goes through publishProgress to the UI thread and into
 * updateProgress. The result goes to onUploadCompleted and is reported as INTERRUPTED if the task
 * was cancelled.
 */
package atws.shared.log;

import android.os.AsyncTask;

import app.core.AppLog;

import com.ib.util.ProgressListener;

/**
 * Uploads the log bundle in the background, passing progress to the owner and reporting
 * the result (success, failure or interruption) when done.
 */
class UploadTask extends AsyncTask<LogUploader2, Integer, UploadTask.Result> implements ProgressListener {
    enum Result {
        OK, FAILED, INTERRUPTED
    };

    @Override
    protected Result doInBackground(LogUploader2... logUploaders2) {
        return uploadInBackground(logUploaders2);
    }

    @Override
    protected void onPostExecute(Result result) {
        finishWithResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

    private LogUploader2 owner;

    protected Result uploadInBackground(LogUploader2... logUploaders2) {
        owner = logUploaders2[0];
        try {
            return owner.createBundleAndUpload(this) ? Result.OK : Result.FAILED;
        } catch (Throwable t) {
            // Any throwable, runtime errors included, is reported as FAILED, so the UI still
            // receives a completion.
            AppLog.logError("uploadBitmapaAndLogToAcme failed", t);
            return Result.FAILED;
        }
    }

    protected void reportProgress(Integer... values) {
        owner.updateProgress(values[0]);
    }

    protected void finishWithResult(Result result) {
        owner.onUploadCompleted(isCancelled() ? Result.INTERRUPTED : result);
    }

    @Override
    public void onProgress(int percents) {
        // Scaled by ten before it reaches the dialog: onProgress(7) sets progress 70.
        publishProgress(percents * 10);
    }

}
