/*
 * Runs one HTTP request described by a FetchListener as an Android AsyncTask. The background
 * thread opens the connection and reads the whole body as text, and the UI thread then reports the
 * response code and body through onResult. An exception in the background step calls onError there
 * and leads to onResult with code -1. Cancellation reaches the listener through onCancel.
 */
package web.request;

import android.os.AsyncTask;

import app.core.AppLog;

import com.ib.util.Connection2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class HttpFetchTask extends AsyncTask<HttpFetchTask.FetchListener, Void, Boolean> {

	private FetchListener listener;

	private String responseBody = null;
	private int responseCode;

	@Override
	protected Boolean doInBackground(FetchListener... params) {
		return performRequest(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}

	protected Boolean performRequest(FetchListener... params) {
		try {
			// Only the first listener is used.
			listener = params[0];
			return fetchUrl(listener.getUrl(), listener.getMethod(), listener.getUserAgent(), listener.getReferer(), listener.getTimeout());
		} catch (Throwable e) {
			AppLog.logError("web driven http request failed " + e.getMessage(), e);
			if (listener != null)
				listener.onError(Integer.MIN_VALUE, e.getMessage(), null);
			return false;
		}
	}

	protected void deliverResult(Boolean result) {

		if (!result)
			responseCode = -1;
		listener.onResult(responseCode, responseBody, listener.getTag());
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (listener != null)
			listener.onCancel();
	}

	private boolean fetchUrl(String url, String method, String userAgent, String referer, int timeout) throws IOException {

		Hashtable<String, String> headers = new Hashtable<String, String>();
		if (userAgent != null)
			headers.put("User-Agent", userAgent);
		if (referer != null)
			headers.put("Referer", referer);

		Connection2 conn = null;
		try {
			// Cancellation is checked before connecting and before each line, returning false with
			// no body stored.
			if (isCancelled()) {
				return false;
			}
			conn = Connection2.openForReading(url, method, headers, timeout);
			responseCode = conn.getResponseCode2();

			// get the body if there is some
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.openInputStream()));
			StringBuilder sb = new StringBuilder();
			String line = null;
			// readLine strips line endings and each line gets '\n' back, so "a\r\nb" becomes
			// "a\nb\n".
			while ((line = br.readLine()) != null) {
				if (isCancelled()) {
					return false;
				}
				sb.append(line);
				sb.append('\n');
			} // while
			responseBody = sb.toString();

		} finally {
			// close the connection
			if (conn != null)
				conn.disconnect();
		} // try

		// Any HTTP status, error codes included, counts as success once the body was read.
		return true; // if here no error

	}

	/**
	 * onResult and onCancel are called on the UI thread, and onError on the background thread.
	 */
	public interface FetchListener {

		void onCancel();

		void onError(int errCode, String errText, String tag);

		void onResult(int responseCode, String body, String tag);

		// requested url
		String getUrl();

		// requested method
		String getMethod();

		// user agent
		String getUserAgent();

		// referer
		String getReferer();

		// tag
		String getTag();

		// timeout
		int getTimeout();

	}

}
