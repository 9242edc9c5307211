/*
 * Base for cloud storage back ends. A factory picks the implementation from a vendor string,
 * abstract methods define the delete, download and write operations driven by task objects, and
 * nested task types add cancellation and completion hooks. The static debug and trace flags are
 * shared by every instance. encode turns a string into a letters-only form by passing its bytes
 * through Hasher and writing each resulting byte as two letters.
 */
package app.cloud.s3;

import app.core.AppLog;

import com.connection.auth2.Digester;
import com.connection.auth2.Hasher;

public abstract class CloudStorage {
	private static boolean debug;
	private static boolean trace;

	public static void setDebug(boolean enabled) {
		debug = enabled;
	}

	public static void setTrace(boolean enabled) {
		trace = enabled;
	}

	public static boolean isDebug() {
		return debug;
	}

	public static boolean isTrace() {
		return trace;
	}

	public static CloudStorage create(String dataDir, String cloudVendor, String accessKey, String s3Url) {
		return create(dataDir, cloudVendor, accessKey, s3Url, false);
	}

	public static CloudStorage create(String dataDir, String cloudVendor, String accessKey, String s3Url, boolean proxyRequired) {
		// Only the exact, case-sensitive string "S3" yields an instance. A null vendor returns
		// null silently and any other vendor is logged first, so callers must handle null.
		if (cloudVendor != null) {
			if ("S3".equals(cloudVendor)) {
				return new S3StorageManager(s3Url, accessKey, dataDir, proxyRequired);
			} else {
				AppLog.debug("Unsupported storage vendor type provided: " + cloudVendor);
			}
		}
		return null;
	}

	public abstract static class StorageOperation extends TransferTask {
		/**
		 * Volatile, so a cancel set on one thread is visible to other threads calling isCancelled.
		 */
		private volatile boolean cancelled;

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		@Override
		public void reset() {
			// Clears the base progress and finished state first, then the cancel flag, so a reused
			// operation starts out uncancelled.
			super.reset();
			cancelled = false;
		}

		protected abstract void onComplete();
		protected abstract void onChunk(byte[] chunk);
	}

	public abstract static class UploadTask extends TransferTask {
		protected abstract void begin();
	}

	public abstract static class DownloadTask extends StorageOperation {
		protected abstract String getKey();
		protected abstract void setSize(long contentLength);
	}

	public abstract static class DeleteTask extends TransferTask {
		protected abstract void abort();
	}


	public abstract void delete(final String directory, UploadTask task);

	public abstract String getRootPath();

	public abstract String getBucketName();

	public void download(final String directory, StorageOperation task) {
		// Uses this storage's own root path; to read under another root, call downloadWithType
		// directly.
		downloadWithType(directory, getRootPath(), task);
	}

	public abstract void downloadWithType(final String directory, String rootPath, StorageOperation task);

	public abstract void writeBytes(final String directory, byte[] fileContents, DeleteTask task);


	public static String encode(String s) {
		if (AppLog.isEmpty(s)) return s;
		StringBuffer sb = new StringBuffer();
		// getBytes uses the platform default charset, so the same string can give different output
		// on platforms with different defaults.
		byte[] bytes = encrypt(s.getBytes());
		for (int i = 0; i < bytes.length; i++) {
			// Each 4-bit half maps to 'a' plus 0 to 15, so byte 0x3C becomes "dm" and the negative
			// byte 0xF0 becomes "pa". The masks discard sign extension, and the output is always
			// twice the byte count.
			sb.append((char) (((bytes[i] >> 4) & 0xf) + (byte) 'a'));
			sb.append((char) ((bytes[i] & 0xf) + (byte) 'a'));
		}
		return sb.toString();
	}

	private static byte[] encrypt(byte[] s) {
		try {
			return Hasher.create().finish(s);
		} catch (Exception e) {
			AppLog.logException(e);
			// Failures are logged, then rethrown unchecked with only the message, so the original
			// exception is not attached as the cause.
			throw new RuntimeException(e.getMessage());
		}
	}

	protected static byte[] decrypt(byte[] encoded) {
		try {
			return Digester.create().digest(encoded);
		} catch (Exception e) {
			AppLog.logException(e);
			throw new RuntimeException(e.getMessage());
		}
	}
}
