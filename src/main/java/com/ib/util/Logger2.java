/*
 * Prefixes each message with the logger's tag and a space, then hands it to the subclass emit
 * method for its level; tag "KS" and log("done", true) emit "KS done" through emitFlagged.
 * logMessage, logError(String) and emitError all end in emitWithThrowable with a null throwable.
 * The two rate-limited methods take a separate key and pass the message on only when RateLimiter
 * allows that key.
 */
package com.ib.util;

import java.util.concurrent.TimeUnit;

public abstract class Logger2 {
	private final String tag;
	private final RateLimiter rateLimiter;

	/**
	 * Defaults to tracking 200 keys with a 10-second window per key.
	 */
	public Logger2(String tag) {
		this(tag, 200, TimeUnit.SECONDS.toMillis(10));
	}

	public Logger2(String tag, long minInterval) {
		this(tag, 200, minInterval);
	}

	public Logger2(String tag, int maxTags, long minInterval) {
		this.tag = tag;
		this.rateLimiter = new RateLimiter(maxTags, minInterval);
	}

	public void log(String msg, boolean force) {
		String message = tagMessage(msg, this.tag);
		emitFlagged(message, force);
	}

	private static String tagMessage(String msg, String tag) {
		return tag + " " + msg;
	}

	public void debug(String msg) {
		String message = tagMessage(msg, this.tag);
		emitDebug(message);
	}

	public void warn(String msg) {
		String message = tagMessage(msg, this.tag);
		emitWarning(message);
	}

	public void info(String msg) {
		String message = tagMessage(msg, this.tag);
		emit(message);
	}

	/**
	 * tag here is a rate-limit key, not the prefix; the message still carries this.tag.
	 */
	public void logRateLimited(String tag, String message) {
		if (isAllowed(tag)) {
			info(message);
		}

	}

	public void logError(String message, Throwable e) {

		String messageWithTag = tagMessage(message, this.tag);

		emitWithThrowable(messageWithTag, e);

	}

	public void logMessage(String message) {
		logError(message, null);
	}

	public void logError(String message) {
		logMessage(message);
	}

	public void emitError(String message) {
		logMessage(message);
	}

	public void logInfo(String message) {
		info(message);
	}

	public void logFlagged(String msg, boolean force) {
		log(msg, force);
	}

	public void logWithFlag(String msg, boolean force) {
		log(msg, force);
	}

	public void logRateLimitedMessage(String tag, String message) {
		if (isAllowed(tag)) logMessage(message);
	}

	private boolean isAllowed(String tag) {
		return rateLimiter.tryAcquire(tag);
	}

	protected abstract void emit(String messageWithTag);

	protected abstract void emitWithThrowable(String messageWithTag, Throwable e);

	protected abstract void emitFlagged(String messageWithTag, boolean force);

	protected abstract void emitDebug(String messageWithTag);

    protected abstract void emitWarning(String messageWithTag);
}
