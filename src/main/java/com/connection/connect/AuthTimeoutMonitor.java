/*
 * Tracks one authentication deadline, owned by whichever caller armed it: level 2 for the
 * connection thread, level 1 for an unsolicited request. A higher level takes over from a lower
 * one. Deactivating at a level clears only a deadline held at that same level, while deactivate()
 * clears any. Only level 1 arms a Timer that calls onTimeout(); at level 2 the caller must poll
 * isTimedOut(). pause() and resume() stop and restart the clock, so paused time is left out of the
 * elapsed time.
 */
package com.connection.connect;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AuthTimeoutMonitor {

	public synchronized void activateForConnection() {
		activate(2, false);
	}

	/**
	 * wasActivated is read before activate() and set true after it. So the first unsolicited call
	 * arms only if the level rises, and each later one re-arms even at the same level, until
	 * activateForConnection() arms and clears the flag.
	 */
	public synchronized void activateUnsolicited() {
		boolean force = wasActivated;
		activate(1, force);
		wasActivated = true;
	}

	/**
	 * The timeout is the session's getRetryCount() value in milliseconds; zero or less skips
	 * arming. Arming cancels any old timer, resets the clock and pause state, and raises the level
	 * but never lowers it. For example, at level 2 a first, unforced unsolicited call is skipped.
	 */
	private void activate(int approver, boolean unforce) {
		int millis = getSession().getRetryCount();
		if (millis > 0) {
			if (approver > activationLevel || unforce) {
				cancelFuse();
				activatedAt = System.currentTimeMillis();
				pausedAt = 0;
				idleMs = 0;
				if (approver > activationLevel) {
					activationLevel = approver;
				}
				timeoutMs = millis;
				wasActivated = false;

				scheduleDisconnect(timeoutMs);

				com.connection.util.AppLog.logMessage("AuthTimeoutMonitor: activate with timeout=" + Integer.toString(millis) + " (incoming: " + describeLevel(approver) + ", result: " + describeLevel(activationLevel) + ")", true);
			} else {
				com.connection.util.AppLog.logMessage("AuthTimeoutMonitor: activate skipped, already activated", true);
			}
		} else {
			com.connection.util.AppLog.logMessage("AuthTimeoutMonitor: activate skipped, no timeout specified", true);
		}
	}

	private void scheduleDisconnect(long timeoutMs2) {
		// Only an unsolicited activation schedules its own timer
		if (activationLevel == 1) {
			com.connection.util.AppLog.logInfo("AuthTimeoutMonitor: schedule disconnect fuse in " + timeoutMs2);
			timer = new Timer("AuthTimeout");
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					onTimeout();
				}
			}, timeoutMs2);
		}
	}

	private Timer timer;

	private long timeoutMs;

	private long activatedAt;
	private long pausedAt;
	private long idleMs;

	private int activationLevel = 0;

	private boolean wasActivated;

	public void deactivate() {
		deactivateLevel(0);
	}

	public void deactivateUnsolicited() {
		deactivateLevel(1);
	}

	public void deactivateConnectionThread() {
		deactivateLevel(2);
	}

	/**
	 * The login reply came: the wait for it ends, whether the connection thread or the server's auth request started it.
	 */
	public void endAuth() {
		deactivate();
	}

	private synchronized void deactivateLevel(int applicant) {
		if (applicant == 0 || activationLevel == applicant) {
			activatedAt = 0;
			pausedAt = 0;
			idleMs = 0;
			activationLevel = 0;
			cancelFuse();
			com.connection.util.AppLog.logMessage("AuthTimeoutMonitor: deactivate " + describeLevel(applicant), true);
		} else {
			com.connection.util.AppLog.logMessage("AuthTimeoutMonitor: deactivate skipped", true);
		}
	}

	public synchronized void pause() {
		// pausedAt keeps the first of several pause() calls, so repeated pauses don't shorten the
		// excluded span; the logged remaining time is clamped to zero.
		if (pausedAt == 0) {
			pausedAt = System.currentTimeMillis();
		}
		cancelFuse();
		com.connection.util.AppLog.logMessage("AuthTimeoutMonitor: pause (remaining " + (timeoutMs < elapsedMillis() ? 0 : timeoutMs - elapsedMillis()) + ")", true);
	}

	public synchronized void resume() {
		if (pausedAt == 0) {
			return;
		}
		// Example: armed at t=0 with 10000 ms, paused at 3000 and resumed at 8000 gives idleMs
		// 5000, elapsed 3000 and 7000 ms remaining; a new timer is scheduled only at level 1.
		idleMs += System.currentTimeMillis() - pausedAt;
		pausedAt = 0;
		long moreTime = (timeoutMs < elapsedMillis()) ? 0 : (timeoutMs - elapsedMillis());

		scheduleDisconnect(moreTime);

		com.connection.util.AppLog.logMessage("AuthTimeoutMonitor: resume (idle " + idleMs + ", remaining " + moreTime + ")", true);

	}

	public synchronized boolean isTimedOut() {
		// activatedAt is zero when never armed or after deactivation, so those states never report
		// a timeout; while paused, elapsed time stays frozen.
		return activatedAt > 0 && elapsedMillis() > timeoutMs;
	}

	protected abstract void onTimeout();

	protected abstract ConnectionController getSession();

	private synchronized void cancelFuse() {
		if (timer != null) {
			com.connection.util.AppLog.logInfo("AuthTimeoutMonitor: cancel scheduled disconnect fuse");
			timer.cancel();
			timer = null;
		}
	}

	private synchronized long elapsedMillis() {
		long now = System.currentTimeMillis();
		long toSkip = idleMs + (pausedAt > 0 ? now - pausedAt : 0);
		return now - activatedAt - toSkip;
	}

	private String describeLevel(int auLevel) {
		if (auLevel == 2) {
			return "ConnectionThread";
		} else if (auLevel == 1) {
			return "Unsolicited";
		}
		return "";
	}

}
