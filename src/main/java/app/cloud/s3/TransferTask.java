/*
 * Tracks a transfer's progress total, finished state and optional completion callback, and passes
 * progress and errors to subclasses through onProgress and onError.
 */
package app.cloud.s3;

public abstract class TransferTask {
	private volatile boolean finished;
	private int progress;
	private volatile Runnable completionCallback;

	public int getProgress() {
		return progress;
	}

	protected void setCompletionCallback(Runnable finishHandler) {
		completionCallback = finishHandler;
	}

	public void finish() {
		finished = true;
		progress = 0;

		// Read once into a local, so the null check and the run see the same callback.
		Runnable callback = completionCallback;
		if (callback != null) {
			callback.run();
		}
	}

	protected abstract void onProgress(int progress);


	protected abstract void onError(String message);


	public boolean isFinished () {
		return finished;
	}

	void addProgress(int progressChange) {
		progress += progressChange;
		onProgress(progress);
	}

	public void updateProgress(int totalSize, int blockSize, int blockOffset) {
		if(blockSize <=0)
			blockSize = 512;
		// A block size of zero or less becomes 512 and the divisor is the larger size. For
		// example, totalSize 100 with blockSize 512 and offset 256 reports progress plus 50, and
		// the value is not stored.
		int divider = totalSize > blockSize ? totalSize : blockSize;
			onProgress(progress + (int)((long)blockOffset * totalSize / divider));
	}

	public void reset() {progress = 0; finished=false;}

	public final void fail(String message) {
		// Errors arriving after finish are dropped.
		if (!isFinished()) onError(message);
	}
}
