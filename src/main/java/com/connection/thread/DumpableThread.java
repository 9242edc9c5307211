/*
 * Thread base whose final run calls execute, logs any Throwable and hands it to onError. start
 * marks the thread running before starting it, and interrupt clears that mark.
 */
package com.connection.thread;

import com.connection.util.AppLog;

/**
 * Thread that registers itself for thread dumps when started.
 */
public class DumpableThread extends Thread {
private volatile boolean running;
private Runnable target;

public boolean isRunning() {
	return running;
}

public DumpableThread() {
}

public DumpableThread(Runnable target, String name) {
	super(target, name);
	this.target = target;
}

public DumpableThread(String name) {
	super(name);
}

@Override public void start() {
	ThreadDumpRegistry.getInstance().register(this);
	running = true;
	super.start();
}

/**
 * run is final so every error, from a target or a subclass, goes through this catch.
 */
@Override public final void run() {
	try {
		execute();
	}
	catch (Throwable ex) {
		AppLog.logThrowable("Uncaught error: " + AppLog.describeThrowable(ex), ex);
		onError(ex);
	}
}

public void execute() {
	// Runs the constructor's target if there is one; subclasses override this instead of run.
	if (target != null) {
		target.run();
	}
}

@Override public String toString() {
	return "ThreadDumpable[name=" + getName() + ", target=" + this.target + "]";
}

@Override public void interrupt() {
	running = false;
	super.interrupt();
}

protected void onError(Throwable ex) {
}
}
