/*
 * Runs one client connection. A connection thread opens the transport, starts a stream reader and
 * waits for authentication, retrying after failures. Meanwhile send() encrypts or marks outgoing
 * messages and queues them on a lazily started sender thread. disconnect() and destroy() stop the
 * reader, sender, streams and transport, and on a full teardown also the connection thread and
 * dispatcher. A shared ShutdownTask collects four flag bits, set here or through callbacks handed
 * to the thread, reader and dispatcher, and runs its task once all are set. Subclasses supply the
 * dispatcher, transport, session, sender thread and auth monitor.
 */
package com.connection.connect;

import app.core.AppLog;
import com.connection.message.EncryptedData;
import com.connection.message.SecureMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public abstract class Connection {

	public interface Callback {
		void execute();
	}

	// Does nothing
	private static final Callback noopCallback = new Callback() {
		@Override
		public void execute() {
		}
	};

	/**
	 * Read once at the start of each disconnect() and passed to every stop step; NONE has no task,
	 * so flags set on it never run anything.
	 */
	private volatile ShutdownTask shutdownTask = ShutdownTask.NONE;
	public final static com.connection.util.Counter log = new com.connection.util.Counter("Connection - encrypt: ", false);

	/**
	 * Bit 1 belongs to the connection thread, 2 to destroy(), 4 to the stream reader and 8 to the
	 * dispatcher; mask 0xF means all four are set.
	 */
	public static class ShutdownTask extends com.connection.util.BitFlags {

		public static final ShutdownTask NONE = new ShutdownTask(null);

		private Runnable task;

		public ShutdownTask(Runnable task) {
			this.task = task;
		}

		@Override
		public void addFlags(long n) {
			super.addFlags(n);
			runTask();
		}

		// Runs the task once, after all four shutdown flags have been set
		private void runTask() {
			Runnable toRun = null;
			// The task is taken and cleared under the lock so two concurrent addFlags calls cannot
			// both run it, and it runs outside the lock so a slow task does not hold it.
			synchronized (getLock()) {
				if (this.hasFlags(0x0000F) && task != null) {
					toRun = task;
					task = null;
				}
			}
			if (toRun != null) {
				toRun.run();
			}
		}

		static boolean isValidTask(ShutdownTask x) {
			return (x != null && x != ShutdownTask.NONE);
		}
	}

	private static long instanceCounter = 0;
	/**
	 * Numbers instances in creation order and names the threads and log lines, e.g. connection
	 * thread "CT-3".
	 */
	private final long serialNumber = instanceCounter++;

	private final Object lock = new Object();
	private volatile boolean destroyed;
	private volatile boolean dispatcherStarted;
	/**
	 * Set true by the connection thread once both streams are stored, and cleared by every
	 * disconnect; send() and sendBytes() read it under the lock.
	 */
	private boolean connected;

	
	public MessageBuffer getTraffic() {
		return traffic;
	}
	private final MessageBuffer traffic;

	private ConnectionParams settings;
	private long sessionIndex;
	private Transport connectionWrapper;

	private InputStream inputStream;
	private OutputStream outputStream;

	private ConnectionCallback listener;
	private StreamReader streamReader;

	private ConnectionThread connectionThread;
	private BaseDispatcher dispatcher;
	private final AuthTimeoutMonitor authMonitor;
	private String host;
	private SenderThread messageWriter;

	public boolean isConnected() {
		return this.connected;
	}

	public boolean isDestroyed() {
		return this.destroyed;
	}

	/**
	 * The connection thread is created but not started, since setListener() starts it; the
	 * dispatcher is built here but only started by start().
	 */
	public Connection(ConnectionParams settings, Connection previousConnection) {
		this.settings = settings;
		this.connectionThread = new ConnectionThread();
		this.authMonitor = createAuthMonitor();
		traffic = new MessageBuffer();
		dispatcher = createDispatcher(previousConnection);
	}

	protected abstract AuthTimeoutMonitor createAuthMonitor();

	public AuthTimeoutMonitor getAuthMonitor() {
		return authMonitor;
	}

	public ConnectionParams getSettings() {
		return settings;
	}

	public Transport getConnectionWrapper() {
		return connectionWrapper;
	}

	/**
	 * Returns null until start() has run once, even though a dispatcher exists from construction.
	 */
	public BaseDispatcher getDispatcher() {
		if (dispatcherStarted) {
			return dispatcher;
		}
		return null;
	}

	protected long getSerialNumber() {
		return serialNumber;
	}

	protected String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	protected abstract BaseDispatcher newDispatcher(long serialNumber, long sessionIndex, MessageBuffer buffer, ConnectionParams settings);

	/**
	 * The new dispatcher gets the session index before the increment, and the previous
	 * connection's dispatcher as its peer when present; start() passes this connection, so a
	 * replaced dispatcher becomes the peer of its successor.
	 */
	private BaseDispatcher createDispatcher(Connection previousConnection) {
		BaseDispatcher ret = newDispatcher(serialNumber, sessionIndex, traffic, settings);
		if (previousConnection != null) {
			BaseDispatcher prev = previousConnection.dispatcher;
			if (prev != null) {
				ret.setPeer(prev);
			}
		}
		sessionIndex++;
		return ret;
	}

	/**
	 * With secure connect, secure-channel messages become SecureMessage and ready ones
	 * EncryptedData. Both carry the payload encrypted through the dispatcher's encryptor, plus a
	 * signature only when needsSigning() holds. Other messages go out unchanged, except that ready
	 * messages over SSL without secure connect are marked for signing.
	 */
	public void send(OutgoingMessage message) {
		OutgoingMessage send = null;
		SenderThread senderThread = null;
		if (this.settings.isSecureConnect()) {
			if (message.isSecureChannel()) {
				String mess = message.getPayload();
				send = new SecureMessage(dispatcher.getEncryptor().getEncryptor().encrypt2(mess), message.needsSigning() ? message.signBody(mess) : null);
			} else {
				if (message.isReady()) {
					// When enabled, the log counter times only the getPayload() call and logs the
					// result.
					if (log.enabled) {
						log.start();
					}
					String mess = message.getPayload();
					if (log.enabled) {
						log.stop();
					}
					if (log.enabled) {
						com.connection.util.AppLog.logMessage(log.report(), true);
					}
					send = new EncryptedData(dispatcher.getEncryptor().getEncryptor().encrypt2(mess), message.needsSigning() ? message.signBody(mess) : null);
				} else {
					send = message;
				}
			}
		} else {
			if (message.isReady() && this.settings.isSsl()) {
				message.setNeedsSigning(true);
			}
			send = message;
		}
		// The sender thread starts lazily on the first send while connected. The message is queued
		// outside the lock; when not connected it is dropped with only a debug log.
		synchronized (lock) {
			if (isConnected()) {
				if (messageWriter == null) {
					messageWriter = createDispatchThread();
					messageWriter.start();
				}
				onSendMessage(send);
				senderThread = messageWriter;
			} else {
				if (com.connection.util.AppLog.isDebug()) {
					com.connection.util.AppLog.logInfo("unable to send message: not connected; " + send);
				}
			}
		}
		if (send != null && senderThread != null) {
			senderThread.enqueue(send);
		}
	}

	protected abstract void onSendMessage(OutgoingMessage send);

	protected abstract SenderThread createDispatchThread();

	/**
	 * Besides setting the listener here and on the dispatcher, this starts the connection thread,
	 * so it is the call that begins connecting.
	 */
	public void setListener(ConnectionCallback listener) {
		synchronized (lock) {
			this.listener = listener;
			this.dispatcher.setListener(this.listener);
			this.connectionThread.start();
		}
	}

	/**
	 * True only when the settings are redirected and the connection thread has not flagged a stop
	 * after an authentication failure.
	 */
	protected boolean shouldReconnect() {
		synchronized (lock) {
			boolean stopRequest = connectionThread != null && connectionThread.notifyCallback();
			boolean redirected = settings != null && settings.isRedirected();
			return !stopRequest && redirected;
		}
	}

	public synchronized void disconnect(CommunicationFailure failure) {
		disconnect(failure, true);
	}

	/**
	 * The connection thread calls this with callDestroyCleanup false between attempts: the
	 * listener is kept, destroyed stays false, and the thread and dispatcher keep running so the
	 * thread can retry. Once destroyed, later calls return at once. The listener captured before
	 * clearing hears of the failure only when isNotifyUser() holds, with the last settings filled
	 * in if the failure has none.
	 */
	protected void disconnect(CommunicationFailure failure, boolean callDestroyCleanup) {
		ShutdownTask task = shutdownTask;
		ConnectionCallback listenerConnected;
		ConnectionParams lastSettings;
		synchronized (lock) {
			if (com.connection.util.AppLog.isDebug()) {
				com.connection.util.AppLog.logInfo("Connection.disconnect [" + Long.toString(serialNumber) + "] [" + callDestroyCleanup + "]" + failure);
			}
			if (destroyed) {
				if (com.connection.util.AppLog.isDebug()) {
					com.connection.util.AppLog.logInfo("Already destroyed");
				}
				return;
			}
			listenerConnected = this.listener;
			lastSettings = this.settings;
			if (callDestroyCleanup) {
				this.listener = null;
			}
			connected = false;
			this.host = null;
			if (callDestroyCleanup) {
				destroyed = true;
			}
		}
		// Teardown runs outside the lock; each step swaps its field to null under the lock first,
		// so a second caller finds nothing left to close.
		stopStreamReader(task);
		stopDispatchThread();
		closeInputStream();
		closeOutputStream();
		closeConnectionWrapper();
		if (callDestroyCleanup) {
			stopConnectionThread(task);
			stopDispatcher(task);
		}
		if (listenerConnected != null && failure.isNotifyUser()) {
			if (failure.getParams() == null) {
				failure.setParams(lastSettings);
			}
			listenerConnected.onFailure(failure, this);
		}
	}

	private void stopDispatchThread() {
		SenderThread dispatchThread;
		synchronized (lock) {
			dispatchThread = messageWriter;
			messageWriter = null;
		}
		// When requiresLogout() holds, the sender is asked to shut down and given up to 2000 ms,
		// ending early only if this object is notified; otherwise it is interrupted at once.
		if (dispatchThread != null && dispatchThread.isAlive()) {
			if(this.requiresLogout()) {
				dispatchThread.shutdown();
				try {
					// wait() needs this object's monitor, which the connection thread's own
					// disconnect(failure, false) doesn't hold.
					synchronized (this) {
						this.wait(2000L);
					}
				} catch (InterruptedException e) {
					com.connection.util.AppLog.logMessage("Wait on flush and die interrupted", true);
				}
			} else {
				dispatchThread.interrupt();
			}
		}
	}

	/**
	 * The transport is reused until the connection thread clears connectionWrapper after an
	 * attempt or closeConnectionWrapper() takes it.
	 */
	private Transport ensureConnectionWrapper() {
		if (connectionWrapper == null) {
			connectionWrapper = createConnectionWrapper();
		}
		return connectionWrapper;
	}

	protected abstract Transport createConnectionWrapper();

	public void setShutdownTask(ShutdownTask task) {
		shutdownTask = task;
	}

	private void stopStreamReader(ShutdownTask task) {
		StreamReader streamReaderCopy;
		synchronized (lock) {
			streamReaderCopy = streamReader;
			streamReader = null;
		}
		// A valid task goes to the reader together with bit 4; with no reader the bit is set here,
		// so the shutdown task never waits on a reader that does not exist.
		if (streamReaderCopy != null) {
			if (ShutdownTask.isValidTask(task)) {
				streamReaderCopy.setCallback(task, 0x00004L);
			}
			if (streamReaderCopy.isAlive()) {
				if (com.connection.util.AppLog.isDebug()) {
					com.connection.util.AppLog.logInfo("Started to interrupt StreamReader.");
				}
				streamReaderCopy.interrupt();
			}
		} else if (task != null) {
			task.addFlags(0x00004L);
		}
	}

	private void closeInputStream() {
		InputStream toClose;
		synchronized (lock) {
			toClose = inputStream;
			inputStream = null;
		}
		if (toClose != null) {
			try {
				toClose.close();
			} catch (Exception ex) {
				com.connection.util.AppLog.logThrowable("Error closing input stream - " + ex, ex);
			}
		}
	}

	private void closeConnectionWrapper() {
		Transport toClose;
		synchronized (lock) {
			toClose = connectionWrapper;
			connectionWrapper = null;
		}
		if (toClose != null) {
			try {
				toClose.closeSocket();
			} catch (Exception ex) {
				com.connection.util.AppLog.logThrowable("Error closing connection wrapper - " + ex, ex);
			}
		}
	}

	private void closeOutputStream() {
		OutputStream toClose;
		synchronized (lock) {
			toClose = outputStream;
			outputStream = null;
		}
		if (toClose != null) {
			try {
				toClose.close();
			} catch (Exception ex) {
				com.connection.util.AppLog.logThrowable("Error closing output stream - " + ex, ex);
			}
		}
	}

	private void notifyStatus(String message) {
		ConnectionCallback listenerConnected = this.listener;
		if (!destroyed && listenerConnected != null) {
			listenerConnected.onStatus(message);
		}
	}

	protected abstract ConnectionController createSession();

	/**
	 * Unlike disconnect(), this marks destroyed without the lock, stops the connection thread
	 * first and notifies no listener. Bit 2 is set in the finally block, so destroy() reports its
	 * share even when a stop step throws.
	 */
	public void destroy(ShutdownTask task) {
		try {
			com.connection.util.AppLog.logMessage("Connection destroyed [" + Long.toString(serialNumber) + "]", true);
			destroyed = true;
			connected = false;
			stopConnectionThread(task);
			stopStreamReader(task);
			stopDispatchThread();
			closeInputStream();
			closeOutputStream();
			closeConnectionWrapper();
			stopDispatcher(task);
		} finally {
			if (task != null) {
				task.addFlags(0x00002L);
			}
		}
	}

	protected String getStreamReaderPrefix() {
		return "SR-";
	}

	protected String getThreadPrefix() {
		return "CT-";
	}

	private void stopConnectionThread(ShutdownTask task) {
		ConnectionThread connectionThreadCopy;
		synchronized (lock) {
			connectionThreadCopy = this.connectionThread;
		}
		if (connectionThreadCopy != null) {
			// The thread receives bit 1 through its callback and, if still alive, is interrupted,
			// which breaks it out of Thread.sleep.
			if (ShutdownTask.isValidTask(task)) {
				connectionThreadCopy.setCallback(task, 0x00001L);
			}
		} else {
			task.addFlags(0x00001L);
		}
		if (connectionThreadCopy != null && connectionThreadCopy.isAlive()) {
			if (com.connection.util.AppLog.isDebug()) {
				com.connection.util.AppLog.logInfo("Interrupting connection thread");
			}
			connectionThreadCopy.interrupt();
		}
	}

	/**
	 * If a dispatcher was started before and is now dead or not running, a new one replaces it
	 * with the old one as peer. A dispatcher is started only when it is neither alive nor running,
	 * so repeated calls do not start it twice.
	 */
	public void start() {
		synchronized (lock) {
			com.connection.util.AppLog.logMessage("Connection [" + serialNumber + "] starting dispatcher", true);
			BaseDispatcher localDispatcher = this.dispatcher;
			if (dispatcherStarted && localDispatcher != null && (!localDispatcher.isAlive() || !localDispatcher.isRunning())) {
				this.dispatcher = createDispatcher(this);
				localDispatcher = this.dispatcher;
			}
			dispatcherStarted = true;
			if (!localDispatcher.isAlive() && !localDispatcher.isRunning()) {
				localDispatcher.startDispatcher();
			}
		}
	}


	/**
	 * A dispatcher that was never started gets no callback, so bit 8 is set here instead; a
	 * started one is handed the task, asked to stop and interrupted.
	 */
	private void stopDispatcher(ShutdownTask task) {
		BaseDispatcher localDispatcher = this.dispatcher;
		if (localDispatcher != null && dispatcherStarted) {
			localDispatcher.setCallback(task, 0x00008L);
			localDispatcher.requestStop();
			localDispatcher.interrupt();
		} else if (task != null) {
			task.addFlags(0x00008L);
		}
	}

	public void disconnectWithReason(String reason) {
		disconnect(CommunicationFailure.createForced(getSettings(), reason, 1, getMessageDetail()));
	}

	/**
	 * With requiresLogout() a direct failure is built; otherwise a reconnectable one with code 4
	 * when shouldReconnect() holds and 1 otherwise. Both go through the full disconnect.
	 */
	public void logout(String reason) {
		String msg = "Logout sent in progress";
		if (this.requiresLogout()) {
			disconnect(new CommunicationFailure(getSettings(), reason, msg, 0, false, true));
		} else {
			disconnect(CommunicationFailure.createReconnectable(getSettings(), reason, shouldReconnect() ? 4 : 1, getUserName()));
		}
	}

	/**
	 * Pausing is a full disconnect: the connection is destroyed with a reconnectable failure,
	 * reason "PAUSE" and code 5.
	 */
	public void pause() {
		disconnect(CommunicationFailure.createReconnectable(getSettings(), "PAUSE", 5, getUserName()));
	}

	protected abstract boolean requiresLogout();

	private CommunicationFailure createError(String message) {
		return CommunicationFailure.createReconnectable(getSettings(), message, getSettings().isRedirected() ? 4 : 5, getUserName());
	}

	protected CommunicationFailure createCoverageError() {
		return new CommunicationFailure(getSettings(), getMessageDetail(), "Not sufficient coverage", 1, true, true);
	}

	protected abstract String getUserName();

	protected abstract String getMessageDetail();

	private CommunicationFailure createAuthTimeoutError() {
		return new CommunicationFailure(getSettings(), getUserName(), "Auth not finished in allowed time", 2, true, true);
	}

	protected abstract void onConnecting(ConnectionController session);

	protected abstract void onWrapperReady(Transport wrapper);

	protected abstract void onReconnectWait(int previousAttemptsCount, ConnectionController session, long waitMs);

	protected abstract boolean isReconnectRequired();

	protected abstract boolean isAuthFailed();

	private class ConnectionThread extends com.connection.thread.CallbackThread {

		/**
		 * Set when authentication fails, so shouldReconnect() refuses, and cleared before each
		 * connect attempt.
		 */
		private volatile boolean stopRequested;

		public boolean notifyCallback() {
			return stopRequested;
		}

		public ConnectionThread() {
			super(getThreadPrefix() + Long.toString(serialNumber));
		}

		/**
		 * Each pass waits, then either gives up with a coverage error when isReconnectRequired()
		 * is false, or opens the transport and starts a reader named prefix, serial and attempt,
		 * e.g. "SR-3-0". It then arms the auth monitor at the connection level. A failed attempt
		 * is torn down without destroying unless a FinishConnectionException was thrown. Settings
		 * are then refreshed from the session unless redirected, and the thread tries again.
		 */
		@Override
		protected void doWork() {
			if (com.connection.util.AppLog.isDebug()) {
				com.connection.util.AppLog.logInfo("Connection thread started");
			}
			ConnectionController session = createSession();
			int attemptIndex = 0;
			while (isAlive() && isRunning()) {
				boolean canTry = isReconnectRequired();
				if (canTry) {
					session.startHeartbeat();
				}
				try {
					waitBeforeReconnect(session, canTry);
				} catch (InterruptedException e) {
					com.connection.util.AppLog.logMessage("Interruped while sleeping between reconnect attempt", true);
					// An interrupt during the wait ends the thread only when a retry was planned;
					// otherwise the coverage path below still runs.
					if (canTry) {
						break;
					}
				}
				CommunicationFailure failure = null;
				boolean callDestroyCleanup = false;
				if (!canTry) {
					session.scheduleReconnect();
					failure = createCoverageError();
					disconnect(failure);
					break;
				} else {
					String stationStr = settings.toString();
					try {
						com.connection.util.AppLog.logMessage("Start connect to " + stationStr, true);
						Transport wrapper = ensureConnectionWrapper();
						// destroy() may run while this thread works, so this is checked before any
						// socket is opened.
						if (destroyed) {
							if (com.connection.util.AppLog.isDebug()) {
								com.connection.util.AppLog.logInfo("Connection already destroyed (socket not opened)");
							}
							break;
						}
						stopRequested = false;
						session.resetState();
						onConnecting(session);
						wrapper.connect();
						onConnected(wrapper, stationStr);
						String readerName = getStreamReaderPrefix() + Long.toString(serialNumber) + "-" + attemptIndex;
						streamReader = new StreamReader(readerName, Connection.this, inputStream, noopCallback);
						streamReader.start();
						if (com.connection.util.AppLog.isDebug()) {
							com.connection.util.AppLog.logInfo("StreamReader STARTED: " + readerName);
						}
						onWrapperReady(wrapper);
						ConnectionCallback listenerCopy = listener;
						if (!destroyed && listenerCopy != null) {
							listenerCopy.onProgress(serialNumber, settings.isSecureConnect());
						}
						authMonitor.activateForConnection();
						try {
							// Polls once a second. After endAuth() deactivates the monitor,
							// isTimedOut() stays false, so a healthy connection keeps this thread
							// here until it stops, is interrupted or authentication fails.
							while (isAlive() && isRunning() && !authMonitor.isTimedOut() && !isAuthFailed()) {
								Thread.sleep(1000L);
							}
							// An authentication failure flags a stop and leaves the thread without
							// calling disconnect here.
							if (isAuthFailed()) {
								stopRequested = true;
								break;
							}
							if (destroyed) {
								if (com.connection.util.AppLog.isDebug()) {
									com.connection.util.AppLog.logInfo("Auth not finished, connection already destroyed");
								}
								break;
							}
							failure = createAuthTimeoutError();
							authMonitor.deactivate();
							if (com.connection.util.AppLog.isDebug()) {
								com.connection.util.AppLog.logInfo(failure.toString());
							}
						} catch (InterruptedException e) {
							String message = "ConnectionThread interrupted while waiting auth finish : " + e;
							failure = createError(message);
							if (com.connection.util.AppLog.isDebug()) {
								com.connection.util.AppLog.logInfo(failure.toString());
							}
						}
					} catch (InterruptedIOException ex) {
						String message = "Socket timeout: " + stationStr + ": " + ex.getMessage();
						failure = createError(message);
						message = failure.toString();
						com.connection.util.AppLog.logError(message);
						notifyStatus(message);
					} catch (IOException ex) {
						callDestroyCleanup = ex instanceof FinishConnectionException;
						String message = "Error on connecting to (finishConnection=" + callDestroyCleanup + ") " + stationStr + " - "
								+ com.connection.util.AppLog.describeThrowable(ex);
						failure = createError(message);
						message = failure.toString();
						com.connection.util.AppLog.logError(message);
						notifyStatus(message);
					}
				}
				if (!isAlive() || !isRunning()) {
					com.connection.util.AppLog.logMessage("connection thread is interrupted - dont try to reconnect anymore", true);
					break;
				}
				if (failure != null) {
					disconnect(failure, callDestroyCleanup);
				}
				// Unless redirected, the next attempt uses the session's current parameters, and
				// clearing connectionWrapper makes ensureConnectionWrapper() build a fresh
				// transport.
				if (isAlive() && isRunning()) {
					if (!settings.isRedirected()) {
						settings = session.getCurrentParams();
					}
					connectionWrapper = null;
				}
				attemptIndex++;
			}
			if (com.connection.util.AppLog.isDebug()) {
				com.connection.util.AppLog.logInfo("Connection thread finished");
			}
		}

		private void waitBeforeReconnect(ConnectionController session, boolean canTry) throws InterruptedException {
			int state = session.getState();
			// With a retry planned, the delay is the session's getLastActivity() value in
			// milliseconds; without one it is 0 when the state is 1 and 10000 otherwise. The state
			// is passed to onReconnectWait() as its first argument.
			long delayMs = canTry ? session.getLastActivity() : (state == 1 ? 0 : 10000L);
			if (delayMs > 0) {
				onReconnectWait(state, session, delayMs);
				Thread.sleep(delayMs);
			}
		}

		private void onConnected(Transport wrapper, String stationStr) throws IOException {
			notifyStatus("ConnectionWrapper OK: " + wrapper);
			inputStream = wrapper.getInputStream();
			notifyStatus("inputStream OK: " + inputStream);
			outputStream = wrapper.getOutputStream();
			notifyStatus("outputStream OK: " + outputStream);
			// connected is set only after both streams are stored, so a sender that sees it true
			// also finds the output stream.
			connected = true;
			com.connection.util.AppLog.logMessage("Connected to " + stationStr, true);
		}
	}

	public boolean sendBytes(byte[] data, String message, boolean dump) {
		boolean sent = false;
		boolean sessionOK;
		String errMsg = null;
		// Write and flush happen under the lock so concurrent senders never interleave bytes.
		// Failures are handled after the lock is released: a write error triggers logout(), and a
		// missing connection a hidden disconnect. The result is true only when both write and
		// flush succeeded.
		synchronized (lock) {
			sessionOK = connected && outputStream != null;
			if (sessionOK) {
				try {
					outputStream.write(data);
					outputStream.flush();
					if (dump) {
						String msg = message;
						if (AppLog.debugEnabled) {
							msg = AppLog.formatMessage(msg);
						}
						com.connection.util.AppLog.logMessage(msg, true);
					}
					sent = true;
				} catch (Exception ex) {
					errMsg = com.connection.util.AppLog.describeThrowable(ex);
					com.connection.util.AppLog.logThrowable("unable to send message: " + errMsg, ex);
				}
			}
		}
		if (errMsg != null) {
			logout(errMsg);
		} else if (!sessionOK) {
			com.connection.util.AppLog.logError("Unable send bytes - not connected (connected=" + connected + ", destroyed=" + destroyed + ")");
			disconnect(CommunicationFailure.createHidden(null, "Unable send bytes - not connected"));
		}
		return sent;
	}

	public static class FinishConnectionException extends IOException {
		
		/**
		 * The cause must not be null, since getMessage() and toString() dereference it; in the
		 * connection thread this exception makes the failed attempt a full teardown.
		 */
		private final Exception cause;
		
		public FinishConnectionException(Exception cause) {
			this.cause = cause;
		}

		@Override
		public String getMessage() {
			return "FinishConnectionException: " + cause.getMessage();
		}

		@Override
		public String toString() {
			return "FinishConnectionException: " + cause.toString();
		}
		
	}
}
