/*
 * Thread that runs doWork and then adds the callback's argument bits to a BitFlags callback and
 * calls onFinished. The callback may be set before or after the work ends. A shared lock keeps
 * finished and callback consistent, so whichever side comes second does the reporting.
 */
package com.connection.thread;

import com.connection.util.BitFlags;

public abstract class CallbackThread extends DumpableThread {
private final Object lock;
private volatile BitFlags callback;
private volatile long callbackArg;
private boolean finished;

public CallbackThread(String name) {
	super(name);
	lock = new Object();
}

@Override public final void execute() {
	try {
		doWork();
	}
	finally {
		BitFlags callback;
		synchronized (lock) {
			finished = true;
			// The callback is read under the same lock that setCallback writes it under, so a
			// concurrent set is either seen here or sees finished.
			callback = this.callback;
		}
		notifyCallback(callback);
	}
}

private void notifyCallback(BitFlags callback) {
	if (callback != null) {
		callback.addFlags(callbackArg);
	}
	onFinished();
}

/**
 * Stores the callback and argument together under the lock, then checks whether the work has
 * already ended.
 */
public void setCallback(BitFlags callback, long arg) {
	boolean done;
	synchronized (lock) {
		this.callback = callback;
		callbackArg = arg;
		done = finished;
	}
	// the thread already finished (or never ran): report right away
	if (done || !isAlive()) {
		notifyCallback(callback);
	}
}

protected abstract void doWork();

protected void onFinished() {
}
}
