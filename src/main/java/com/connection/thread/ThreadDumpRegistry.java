/*
 * Singleton registry that holds weak references to started threads. A thread dump is logged
 * whenever the active thread count reaches a threshold, and dead or collected entries are pruned
 * once more than 25 are held. The list is read and changed under one lock.
 */
package com.connection.thread;

import com.connection.util.AppLog;

import java.lang.ref.WeakReference;
import java.util.Vector;

public class ThreadDumpRegistry {
private final Object lock;
private static final ThreadDumpRegistry INSTANCE = new ThreadDumpRegistry();
private final Vector<WeakReference<Thread>> threads;
/**
 * The default of 127 is also the highest value setThreshold can give, since it takes a byte.
 */
private int threshold;

private ThreadDumpRegistry() {
	lock = new Object();
	threads = new Vector<>();
	threshold = 127;
}

public static ThreadDumpRegistry getInstance() {
	return INSTANCE;
}

@SuppressWarnings("unused") public void setThreshold(byte threshold) {
	this.threshold = threshold;
}

public void register(Thread t) {
	synchronized (lock) {
		threads.addElement(new WeakReference<>(t));
		// Checked on every registration, so each start at or above the threshold logs another
		// dump.
		if (Thread.activeCount() >= threshold) {
			dumpThreads();
		}
		// prune collected or finished threads once the list grows
		if (threads.size() > 25) {
			int index = 0;
			while (index < threads.size()) {
				Thread thread = threads.elementAt(index).get();
				if ((thread == null) || !thread.isAlive()) {
					threads.removeElementAt(index);
					// Steps back so that the index++ below revisits the element that moved into
					// the removed slot.
					index--;
				}
				index++;
			}
		}
	}
}

private void dumpThreads() {
	WeakReference<Thread>[] array;
	synchronized (lock) {
		// Taking the lock again from register is allowed because Java monitors are reentrant.
		array = new WeakReference[threads.size()];
		threads.copyInto(array);
	}
	int i;
	final StringBuilder sb = new StringBuilder();
	sb.append("....Threads dump(");
	sb.append(Thread.activeCount());
	sb.append(")....:");
	sb.append('\n');
	for (i = 0; i < array.length; i++) {
		Thread thread = array[i].get();
		if (thread != null) {
			appendThreadInfo(thread, sb);
		}
	}
	AppLog.logWarning(sb.toString());
}

private void appendThreadInfo(Thread t, StringBuilder out) {
	out.append(t.getName());
	out.append(" ");
	// Each dump line shows the name, alive or dead, and the priority.
	out.append(t.isAlive() ? "alive" : "dead");
	out.append(" ");
	out.append(t.getPriority());
	out.append("\n");
}
}
