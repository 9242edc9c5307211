/*
 * Stores, fetches and deletes per-user files on an S3-style server through presigned URLs. Each
 * public operation builds a canonical request string, asks Control to sign it as a one-element
 * list, and on the sign callback hands the network work to CloudWorkerThread. The worker checks
 * the single SignResponse, builds a URL carrying the signature, expiry and access key, and makes
 * the HTTP call, retrying up to three times while the response code stays negative. Uploads are
 * compressed through Compressor, and downloads are decompressed the same way. Progress,
 * cancellation and outcome go through the task passed in, which is polled with isFinished between
 * steps.
 */
package app.cloud.s3;

import app.sign.SignCallback;
import app.sign.SignPayload;
import app.sign.SignResponse;
import app.core.AppLog;
import app.core.FileDecoder;
import app.core.ObjectList;
import app.core.SinkHolder;
import app.core.StringUtils;
import app.control.Control;
import com.ib.util.Compressor;
import com.ib.util.Connection2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * S3 storage manager implementation.
 */
class S3StorageManager extends CloudStorage {

	/**
	 * Passed into every SignPayload; set from the proxyRequired constructor argument.
	 */
	private final boolean signRequests;
	/**
	 * accessKey is appended to every signed URL as AWSAccessKeyId, userPath prefixes every object
	 * path as "/<userPath>.<fileName>", and baseUrl is the scheme-qualified server address that
	 * signed URLs start with.
	 */
	private final String  accessKey, userPath, baseUrl;

	S3StorageManager(String serverUrl, String accessKey, String userName, boolean proxyRequired) {
		super();
		this.accessKey = accessKey;
		userPath = encode(userName);
		signRequests = proxyRequired;

		// redirect to a local server on the emulator's host
		if (useLocalServer())
			serverUrl = "http://10.0.2.2:8080";

		// detect protocol, add if necessary
		baseUrl = ((serverUrl.toLowerCase().startsWith("http")) ? "" : "https://") + serverUrl;
		// The user name goes through StringUtils.encryptString before it is logged, so the raw
		// value is not written to the log.
		AppLog.info("S3StorageManager initialized for user " + StringUtils.encryptString(userName));
	}


	/** Development setups may run the storage server on the emulator's host. */
	private static boolean useLocalServer() {
		// True when the default sink reports offline mode, which makes the constructor replace
		// serverUrl with the local address.
		return SinkHolder.DEFAULT_SINK.isOfflineMode();
	}

	/**
	 * Runs only the first phase: builds the compressed request and asks for a signature. The
	 * upload itself continues asynchronously in startUpload after the sign callback, so a return
	 * from here does not mean the file is stored. Progress added here (10, then 15) is followed by
	 * 15 more in validateSignResponse.
	 */
	@Override // file must be placed in the root anonymous directory
	public void writeBytes(String fileName, byte[] content, DeleteTask task) {
		try {
			// 10%
			task.addProgress(10);
			if (task.isFinished()) return;
			PutRequest putData = buildPutRequest(fileName, content);
			if (task.isFinished()) return;
			// request signature
			Control.getInstance().signRequest(toBlockList(new SignPayload(putData.getRequestString(), signRequests)), new SignCallback() {
				@Override
				public void onSignResults(ObjectList signResults) {
					startUpload(signResults, putData, task);
				}
				@Override
				public void onSignError(String message) {
					task.fail(message);
				}
			});
			// 25%
			task.addProgress(15);
		} catch (Exception e) {
			// Covers failures while compressing or requesting the signature; later errors are
			// reported from performUpload on the worker thread.
			AppLog.logException(e);
			task.fail(e.getMessage());
		}
	}


	/**
	 * Moves performUpload onto CloudWorkerThread so the connection work does not run on the thread
	 * that delivered the sign results.
	 */
	private void startUpload(ObjectList signResults, PutRequest putData, DeleteTask task) {
		CloudWorkerThread.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				performUpload(signResults, putData, task);
			}
		});
	}


	/**
	 * The path and Content-Md5 value computed here must match what is later sent, because the
	 * signed request string is built from them.
	 */
	private PutRequest buildPutRequest(String fileName, byte[] content) throws IOException {
		// compress data
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The compressed bytes, not the caller's content, are what get hashed, signed and
		// uploaded.
		final OutputStream cus = Compressor.getInstance().wrapOutput(baos);
		cus.write(content);
		cus.flush();
		cus.close();
		// make a holder
		PutRequest putData = new PutRequest();
		putData.setFilePath("/" + userPath + "." + fileName);
		putData.setContent(baos.toByteArray());
		// The digest is taken over the compressed bytes and Base64-encoded; the result is used
		// both in the signed string and as the Content-Md5 header.
		byte[] digest = decrypt(putData.getContent());
		putData.setMd5(new String(FileDecoder.encodeBase64(digest)));
		String canonicalHeaders = "";
		String canonicalResource = "/cl.ibllc" + putData.getFilePath();
		// Canonical string: method, Content-Md5, content type, the 600 value, empty headers, then
		// the resource under "/cl.ibllc". The header values sent in performUpload must equal these
		// fields.
		putData.setRequestString("PUT\n" + putData.getMd5() + "\nbinary/octet-stream\n600\n" + canonicalHeaders + canonicalResource);
		return putData;
	}


	/**
	 * Runs on the worker thread. Each attempt opens a fresh PUT connection and writes the whole
	 * compressed body; the loop ends as soon as a non-negative response code is read, so any HTTP
	 * status, including errors, stops the retries.
	 */
	private void performUpload(ObjectList blockResults, PutRequest putData, DeleteTask task) {
		if (task.isFinished()) return;
		final SignResponse signResponse = validateSignResponse(blockResults, task);
		if (signResponse == null) return;

		OutputStream os = null;
		Connection2 conn = null;
		try {
			int size = putData.getContent().length;
			// The "/cl.ibllc" segment here must match the canonical resource signed in
			// buildPutRequest.
			String expiresUrl = buildSignedUrl(putData.getFilePath(), signResponse.getDigest(), "/cl.ibllc", signResponse.getExpirationTime());
			AppLog.logWithFlag("S3: Opening URL connection to upload " + (isDebug() ? expiresUrl : putData.getFilePath()), true);
			// These two headers repeat the Content-Md5 and content type that were part of the
			// signed string.
			Hashtable<String, String> headers = new Hashtable<>();
			headers.put("Content-Md5", putData.getMd5());
			headers.put("Content-Type", "binary/octet-stream");
			if (task.isFinished()) return;

			// 40%
			task.addProgress(30);
			// retry uploading up to 3 times
			AppLog.logWithFlag("S3: Starting file upload", true);
			int response = -1;
			// Up to three attempts; the loop exits early once getResponseCode2 returns a
			// non-negative code.
			for (int i = 0; response < 0 && i < 3; i++) {
				if (task.isFinished()) return;
				conn = Connection2.openForWriting(expiresUrl, "PUT", headers);
				os = conn.openOutputStream();
				// Hands the task a Runnable that disconnects this attempt's connection; it is
				// re-registered on each attempt so it always refers to the current one.
				task.setCompletionCallback(disconnectTask(conn));
				// Writes in BUFFER_SIZE slices checking for cancellation between them; for a
				// 2500-byte body the writes are 1024, 1024 and 452 bytes.
				for (int runningCount = 0; runningCount < size; runningCount += BUFFER_SIZE) {
					if (task.isFinished()) return;
					int count = Math.min(BUFFER_SIZE, size - runningCount);
					os.write(putData.getContent(), runningCount, count);
					task.updateProgress(count + runningCount, size, 25);
				}
				os.flush();
				if (task.isFinished()) return;
				response = conn.getResponseCode2();
				try {
					os.close();
				} catch (IOException ignored) {}
				// Cleared after a finished attempt so the finally block does not close the same
				// stream or connection a second time.
				os = null;
				try {
					conn.disconnect();
				} catch (IOException ignored) {}
				conn = null;
			}
			task.addProgress(25);
			// Only 200 counts as success; any other code, including -1 after three failed
			// attempts, fails the task.
			if (response != 200) {
				AppLog.warn("S3: Error: response code after upload = " + response);
				task.fail("Unexpected response code: " + response);
				return;
			}
			// 95%
			if (task.isFinished()) return;
			task.addProgress(5);
			// complete task
			task.abort();

		} catch (Exception e) {
			// An exception after the task was finished is treated as the result of cancellation,
			// such as the completion callback disconnecting the stream, and is only logged at
			// debug level.
			if (task.isFinished())
				AppLog.debug("S3: file upload has been cancelled");
			else {
				AppLog.logError("S3: Error, can't upload: ", e);
				task.fail(e.getMessage());
			}
		} finally {
			try {
				if (os != null) os.close();
			} catch (IOException ignored) {}
			try {
				if (conn != null) conn.disconnect();
			} catch (IOException ignored) {}
		}
	}


	/**
	 * Disconnect errors are swallowed because the connection is being torn down anyway.
	 */
	private Runnable disconnectTask(final Connection2 conn) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					conn.disconnect();
				} catch (IOException ignored) {}
			}
		};
	}


	/**
	 * Chunk size for both upload writes and download reads; it also sets how often progress is
	 * updated.
	 */
	private static final int BUFFER_SIZE = 1024;


	/**
	 * Like writeBytes, this only requests the signature; reading happens later in performDownload.
	 * The contentType argument is used as the first segment of both the signed resource and the
	 * URL path.
	 */
	@Override // file must be found in the root anonymous directory
	public void downloadWithType(String fileName, String contentType, StorageOperation task) {
		try {

			// 10%
			task.addProgress(10);
			if (task.isFinished()) return;
			final GetRequest getData = buildGetRequest(fileName, contentType);
			if (task.isFinished()) return;
			// request signature
			Control.getInstance().signRequest(toBlockList(new SignPayload(getData.getRequestString(), signRequests)), new SignCallback() {
				@Override
				public void onSignResults(ObjectList signResults) {
					startDownload(signResults, getData, contentType, task);
				}
				@Override
				public void onSignError(String message) {
					task.fail(message);
				}
			});
			// 25%
			task.addProgress(15);
		} catch (Exception e) {
			AppLog.logException(e);
			task.fail(e.getMessage());
		}
	}


	/**
	 * Moves performDownload onto CloudWorkerThread after the sign callback.
	 */
	private void startDownload(ObjectList signResults, GetRequest getData, String contentType, StorageOperation task) {
		CloudWorkerThread.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				performDownload(signResults, getData, contentType, task);
			}
		});
	}


	private GetRequest buildGetRequest(String fileName, String contentType) {
		// make a holder
		GetRequest getData = new GetRequest();
		getData.setFilePath("/" + userPath + "." + fileName);
		String canonicalHeaders = "";
		// Unlike upload and delete, the signed resource starts with the caller's contentType
		// rather than the fixed "/cl.ibllc" root, and buildSignedUrl must be given the same value.
		String canonicalResource = contentType + getData.getFilePath();
		getData.setRequestString("GET\n\n\n600\n" + canonicalHeaders + canonicalResource);
		return getData;
	}


	/**
	 * Retries the GET until a non-negative response code or three attempts. On 200 it either just
	 * records a size for a DownloadTask or streams and decompresses the body into memory and
	 * passes it to task.onChunk; 404 completes the task with no data.
	 */
	private void performDownload(ObjectList blockResults, GetRequest getData, String contentType, StorageOperation task) {
		if (task.isFinished()) return;
		final SignResponse signResponse = validateSignResponse(blockResults, task);
		if (signResponse == null) return;

		InputStream src = null;
		Connection2 conn = null;
		ByteArrayOutputStream baos = null;
		try {
			// A DownloadTask changes the flow: its key is sent as a request header, and on 200 the
			// body is not read.
			DownloadTask dlTask = task instanceof DownloadTask ? (DownloadTask)task : null;
			final String url = buildSignedUrl(getData.getFilePath(), signResponse.getDigest(), contentType, signResponse.getExpirationTime());
			AppLog.logWithFlag("S3: Opening URL connection to download " + (isDebug() ? url : getData.getFilePath()), true);
			final Hashtable<String, String> headers = new Hashtable<>();
			// Hashtable rejects null values, so header entries use empty strings.
			headers.put("Content-Type", "");
			if (dlTask != null)
				headers.put(dlTask.getKey(), "");
			int response = -1;
			// Any connection from a previous attempt is disconnected before reopening.
			for (int i = 0; response < 0 && i < 3; i++) {
				if (conn != null)
					try {
						conn.disconnect();
					} catch (IOException ignored) {}
				conn = null;
				if (task.isFinished()) return;
				conn = Connection2.openForReading(url, "GET", headers);
				response = conn.getResponseCode2();
			}
			AppLog.info("S3: Response code during downloading = " + response);
			if (task.isFinished()) return;
			// 40%
			task.addProgress(30);
			if (response == 200) {
				// On 200 with a DownloadTask, the task's size is set from getLastModified2 when
				// the key is non-empty, or to Long.MAX_VALUE otherwise, and the method returns
				// without reading the body.
				if (dlTask != null) {
					if (AppLog.isNotEmpty(dlTask.getKey()))
						dlTask.setSize(conn.getLastModified2());
					else {
						AppLog.warn("S3StorageManager: no field name in request.");
						dlTask.setSize(Long.MAX_VALUE);
					}
					return;
				}
				// The counter wraps the raw connection stream below the decompressor, so getCount
				// reports compressed bytes received, which is the same unit as getContentLength2
				// used for progress.
				CountingInputStream counter = new CountingInputStream(conn.openInputStream());
				src = Compressor.getInstance().wrapInput(counter);
				baos = new ByteArrayOutputStream();
				task.setCompletionCallback(disconnectTask(conn));

				// download file
				byte[] buf = new byte[BUFFER_SIZE];
				int bytesRead, oldProgress = 0, totalSize = conn.getContentLength2();
				// read returns -1 at end of stream; the loop also stops once the task is finished.
				while ((bytesRead = src.read(buf)) >= 0 && !task.isFinished()) {
					if (task.isFinished()) return;
					baos.write(buf, 0, bytesRead);
					// Progress is only updated when the compressed byte count has moved, since the
					// decompressor can return data without reading more from the network.
					if (oldProgress != counter.getCount()) {
						// 40 -> 95%
						task.updateProgress(counter.getCount(), totalSize, 25);
						oldProgress = counter.getCount();
					}
				}
				// 40 + 55%
				if (task.isFinished()) return;
				task.addProgress(25);
				AppLog.logWithFlag("S3: Download is complete", true);
				baos.close();
				if (task.isFinished()) return;
				// 95%
				task.addProgress(5);

				if (AppLog.isTraceEnabled()) {
					AppLog.trace("Watchlists download file contents \n");
					AppLog.trace(baos.toString());
				}
				// The whole decompressed file is delivered in one call; a 404 response below
				// instead calls onComplete without any chunk.
				task.onChunk(baos.toByteArray());
			} else if (response == 404) {
				// file not found
				task.onComplete();
			} else {
				AppLog.warn("S3: Failed, response code was " + response);
				task.fail("Unexpected response code: " + response);
			}

		} catch (Exception e) {
			if (task.isFinished())
				AppLog.debug("S3: file download has been canceled");
			else {
				AppLog.logError("S3: Error, could not download", e);
				task.fail(e.getMessage());
			}
		} finally {
			try {
				if (src != null) src.close();
			} catch (Exception ignored) {}
			try {
				if (baos != null) baos.close();
			} catch (Exception ignored) {}
			try {
				if (conn != null) conn.disconnect();
			} catch (IOException ignored) {}
		}
	}

	/**
	 * Pass-through stream that counts the bytes returned by read calls; skip is delegated without
	 * being counted.
	 */
	private static class CountingInputStream extends InputStream {

		private InputStream is;
		private int count;

		CountingInputStream(InputStream is) {
			super();
			this.is = is;
		}

		@Override
		public int read() throws IOException {
			int c = is.read();
			if (c >= 0) {
				count++;
				onBytesRead();
			}
			return c;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// Only positive results are counted, so end of stream (-1) and zero-length reads leave
			// count unchanged.
			int cnt = is.read(b, off, len);
			if (cnt > 0) {
				count += cnt;
				onBytesRead();
			}
			return cnt;
		}

		@Override
		public int read(byte[] b) throws IOException {
			// Delegates to the three-argument read so each byte is counted exactly once.
			return read(b, 0, b.length);
		}

		@Override
		public void close() throws IOException {
			is.close();
		}

		@Override
		public int available() throws IOException {
			return is.available();
		}

		@Override
		public boolean markSupported() {
			return is.markSupported();
		}

		@Override
		public synchronized void reset() throws IOException {
			is.reset();
		}

		@Override
		public synchronized void mark(int readlimit) {
			is.mark(readlimit);
		}

		@Override
		public long skip(long n) throws IOException {
			return is.skip(n);
		}

		/**
		 * Empty hook called after each counted read; subclasses may override it.
		 */
		protected void onBytesRead() {}

		public int getCount() {
			return count;
		}
	}

	/**
	 * Only requests the signature for a DELETE of "/<userPath>.<fileName>" under "/cl.ibllc"; the
	 * request itself runs later in performDelete on the worker thread.
	 */
	@Override
	public void delete(String fileName, UploadTask task) {
		try {
			// request delete signature
			task.addProgress(10);
			// The same path is rebuilt in performDelete, and both must stay identical for the
			// signature to match.
			final String requestString = "DELETE\n\n\n600\n/cl.ibllc/" + userPath + "." + fileName;
			if (task.isFinished()) return;

			Control.getInstance().signRequest(toBlockList(new SignPayload(requestString, signRequests)), new SignCallback() {
				@Override
				public void onSignResults(ObjectList signResults) {
					startDelete(signResults, task, fileName);
				}
				@Override
				public void onSignError(String message) {
					task.fail(message);
				}
			});
			// 25%
			task.addProgress(15);
		} catch (Exception e) {
			AppLog.logException(e);
			task.fail(e.getMessage());
		}
	}


	private void startDelete(ObjectList signResults, UploadTask task, String fileName) {
		CloudWorkerThread.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				performDelete(signResults, task, fileName);
			}
		});
	}


	private void performDelete(ObjectList blockResults, UploadTask task, String fileName) {
		if (task.isFinished()) return;
		SignResponse signResponse = validateSignResponse(blockResults, task);
		if (signResponse == null) return;

		Connection2 conn = null;
		try {
			// delete the server file
			String expiresUrl = buildSignedUrl("/" + userPath + "." + fileName, signResponse.getDigest(), "/cl.ibllc", signResponse.getExpirationTime(), null);
			AppLog.logWithFlag("S3: Opening URL connection to delete " + (isDebug() ? expiresUrl : "user file"), true);
			int resp = -1;
			// Same retry rule as upload and download: at most three attempts, stopping at the
			// first non-negative response code.
			for (int i = 0; resp < 0 && i < 3; i++) {
				if (conn != null) {
					try {
						conn.disconnect();
					} catch (IOException ignored) {}
					conn = null;
				}
				if (task.isFinished()) return;
				conn = Connection2.openForReading(expiresUrl, "DELETE", null);
				resp = conn.getResponseCode2();
			}
			task.addProgress(30);
			AppLog.logWithFlag("S3: Response code during delete = " + resp, true);
			if (task.isFinished()) return;
			// Only 204 is treated as success; every other code, including 200, fails the task.
			switch (resp) {
				case 204: // a successful delete returns 204, not 200
					task.addProgress(25);
					// 95%
					if (task.isFinished()) return;
					task.addProgress(5);
					// complete task
					task.begin();
					return;
				default:
					AppLog.warn("S3: Failed, response code was " + resp);
					task.fail("Unexpected response code: " + resp);
			}
		} catch (Exception e) {
			if (task.isFinished())
				AppLog.debug("S3: delete file has been cancelled");
			else {
				AppLog.logError("S3: Error, can not delete file", e);
				task.fail(e.getMessage());
			}
		} finally {
			if (conn != null)
				try {
					conn.disconnect();
				} catch (IOException ignored) {}
		}
	}


	// converts block to list
	private ObjectList toBlockList(SignPayload request) {
		// The sign service takes a list, and validateSignResponse expects back exactly one result
		// for the one payload added here.
		ObjectList records = new ObjectList(1);
		records.add(request);
		return records;
	}


	// validate corresponding sign response
	private SignResponse validateSignResponse(ObjectList records, TransferTask task) {
		// 15%
		task.addProgress(15);
		// Adds 15 to progress before checking, then fails the task if the result count is not
		// exactly one.
		if (records.size() != 1) {
			task.fail("Unexpected size of block responses: " + records.size());
			return null;
		}
		// The result is cast directly, so the sign service is expected to return a SignResponse
		// here.
		SignResponse resp = (SignResponse)records.get(0);
		if (AppLog.isNotEmpty(resp.getError())) {
			task.fail("Sign response error: " + resp.getError());
			return null;
		}
		return resp;
	}


	// creates URL with signed access
	private String buildSignedUrl(String filePath, String signature, String contentType, long expiration) {
		return buildSignedUrl(filePath, signature, contentType, expiration, null);
	}


	// creates URL with signed access
	private String buildSignedUrl(String filePath, String signature, String contentType, long expiration, String additionalParams) {
		// Builds baseUrl + contentType + filePath, then the Signature, Expires and AWSAccessKeyId
		// query parameters in that order. The signature is appended without URL-encoding.
		StringBuilder sb = new StringBuilder(baseUrl);
		sb.append(contentType);
		sb.append(filePath);
		sb.append("?Signature=");
		sb.append(signature);
		sb.append("&Expires=");
		sb.append(expiration);
		sb.append("&AWSAccessKeyId=");
		sb.append(accessKey);
		// Extra parameters are appended only when the string is non-empty; every caller in this
		// class passes null.
		if (AppLog.isNotEmpty(additionalParams))
			sb.append("&").append(additionalParams);
		return sb.toString();
	}


	/**
	 * Fixed bucket path reported to callers; the request-building code in this class does not use
	 * it.
	 */
	@Override
	public String getBucketName() {
		return "/sd.ibllc";
	}


	/**
	 * Same value that the upload and delete code write literally into canonical resources and
	 * URLs.
	 */
	@Override
	public String getRootPath() {
		return "/cl.ibllc";
	}


	/**
	 * Holds the object path and the canonical string to be signed for one request; PutRequest
	 * extends it with the body and its digest.
	 */
	private static class GetRequest {
		private String requestString;
		private String filePath;

		String getFilePath() {
			return filePath;
		}

		String getRequestString() {
			return requestString;
		}

		void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		void setRequestString(String requestString) {
			this.requestString = requestString;
		}

		@Override
		public String toString() {
			return "GetDataHolder{" +
					"requestString='" + requestString + '\'' +
					", filePath='" + filePath + '\'' +
					'}';
		}
	}

	/**
	 * Adds the compressed upload body and the Base64 digest sent as Content-Md5.
	 */
	private static class PutRequest extends GetRequest {
		private byte[] content;
		private String md5;

		private PutRequest() {
			super();
		}

		byte[] getContent() {
			return content;
		}

		String getMd5() {
			return md5;
		}

		void setContent(byte[] content) {
			this.content = content;
		}

		void setMd5(String md5) {
			this.md5 = md5;
		}

		@Override
		public String toString() {
			// Prints only the body length, not the bytes, and throws if content has not been set.
			return "PutDataHolder{" +
					"contentToUpload.len='" + content.length + '\'' +
					", md5base64='" + md5 + '\'' +
					'}';
		}
	}
}
