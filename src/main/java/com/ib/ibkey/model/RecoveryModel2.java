/*
 * Runs a two-step recovery on an ApiSession, each step on its own ActionThread: a start step whose
 * session call a subclass supplies through createStartAction, and a finish step that calls
 * finishRecovery2. Each step stores its ActionResult in startResult or finishResult and calls
 * notifyListener. The notifier that createNotifier returns then calls notifyStartResult or
 * notifyFinishResult, which hands the result to the PhoneTypeCallback and clears it. When no
 * listener is set, the result stays stored and a log line is written. setListener replays both
 * slots, so a listener registered after a step has completed still receives its result.
 */
package com.ib.ibkey.model;

import AlvoVik.ApiSession;
import AlvoVik.DebitCardCallback;
import AlvoVik.ResultCode;

import com.ib.ibkey.model.listeners.PhoneTypeCallback;
import com.ib.settings.SecureString;
import com.ib.util.NamedRunnable;

import java.util.concurrent.atomic.AtomicReference;

abstract class RecoveryModel2 extends IbKeyModelAction<PhoneTypeCallback>
{
	/**
	 * Lets a subclass choose which session method starts recovery; StartRecoveryAction passes its
	 * decrypted user id and password as the second and third arguments.
	 */
	interface StartRecoveryCall
	{
		void invoke(ApiSession session, String oneTimePassword, String gatewayVerify,
                    DebitCardCallback callback);
	}

	/**
	 * Null means results stay stored in the two slots until a listener registers.
	 */
	private PhoneTypeCallback	listener;
	/**
	 * Holds one undelivered start result; the notify methods clear it with getAndSet(null), so
	 * each stored result reaches a listener at most once, and a newer result overwrites an
	 * undelivered older one.
	 */
	private final AtomicReference<ActionResult>
								startResult		= new AtomicReference<ActionResult>();
	private final AtomicReference<ActionResult>
								finishResult	= new AtomicReference<ActionResult>();

	RecoveryModel2(ModelProvider app, String model)
	{
		super(app, model);
	}

	@Override
	public void execute(String userId, String password)
	{
		// A canceled model starts nothing, so no start result is ever stored or delivered for this
		// call.
		if (isCanceled())
			return;
		createStartAction(userId, password).start();
	}

	protected abstract StartRecoveryAction createStartAction(String userId, String password);

	@Override
	public void setListener(PhoneTypeCallback callback)
	{
		// A deactivated model refuses registration and keeps whatever listener it already had.
		if (isDeactivated())
		{
			log.logMessage("Attempt to register to deactivated model!" + getWorker());
			return;
		}
		this.listener = callback;
		// Passing null only unregisters; replay happens for a real listener, and it calls
		// onStartResult and onFinishResult even when nothing is stored, passing null.
		if (callback != null)
		{
			notifyStartResult();
			notifyFinishResult();
		}
	}

	@Override
	public void executeAsync(String authToken, String serverVerify)
	{
		new FinishRecoveryAction(getServerReporter(), authToken, serverVerify).start();
	}

	private void notifyStartResult()
	{
		// Reads the field once, so the null check and the call see the same listener even if
		// setListener runs on another thread in between.
		final PhoneTypeCallback current = listener;
		if (current != null)
			current.onStartResult(startResult.getAndSet(null));
		else if (startResult.get() != null)
			log.log("StartRecovery result notification skipped due to missing listener."
					+ getWorker(), true);
	}

	private void notifyFinishResult()
	{
		final PhoneTypeCallback current = listener;
		if (current != null)
			current.onFinishResult(finishResult.getAndSet(null));
		else if (finishResult.get() != null)
			log.log("FinishRecovery result notification skipped due to missing listener."
					+ getWorker(), true);
	}

	class StartRecoveryAction extends ActionThread
	{
		/**
		 * The credentials stay in SecureString form until perform decrypts them on the worker
		 * thread.
		 */
		private final SecureString	userId	= new SecureString();
		private final SecureString	password	= new SecureString();
		private final StartRecoveryCall call;

		StartRecoveryAction(ApiSession session, StartRecoveryCall call, String userId, String password)
		{
			super("StartRecoveryAction", session);
			this.call = call;
			this.userId.setValue(userId);
			this.password.setValue(password);
		}

		@Override
		protected final NamedRunnable createNotifier()
		{
			return new NamedRunnable("StartRecoveryAction notify")
			{
				@Override
				public void run()
				{
					notifyStartResult();
				}
			};
		}

		@Override
		protected void perform(ApiSession session)
		{
			log.log("StartRecoveryAction started", true);
			final String user = userId.getDecryptedValue();
			final String pwd = password.getDecryptedValue();
			// The user id and password go into the oneTimePassword and gatewayVerify positions of
			// the subclass's call, in that order.
			call.invoke(session, user, pwd, new DebitCardCallback()
			{
				@Override
				public void onError(ResultCode errorCode)
				{
					log.logMessage("startRecovery fail: "
							+ errorCode);
					startResult.set(new ActionResult(errorCode));
					notifyListener();
				}

				@Override
				public void onResult(boolean b)
				{
					log.log("startRecovery.success() result=" + b, true);
					// Success is stored whatever b is; b is only logged.
					startResult.set(new ActionResult());
					notifyListener();
				}
			});
		}
	}

	private class FinishRecoveryAction extends ActionThread
	{
		private final SecureString	token	= new SecureString();
		private final SecureString	verifier	= new SecureString();

		FinishRecoveryAction(ApiSession session, String authToken, String serverVerify)
		{
			super("FinishRecoveryAction", session);
			token.setValue(authToken);
			verifier.setValue(serverVerify);
		}

		@Override
		protected final NamedRunnable createNotifier()
		{
			return new NamedRunnable("FinishRecoveryAction notify")
			{
				@Override
				public void run()
				{
					notifyFinishResult();
				}
			};
		}

		@Override
		protected void perform(ApiSession session)
		{
			log.log("FinishRecoveryAction started", true);
			final String authToken = token.getDecryptedValue();
			final String gatewayVerify = verifier.getDecryptedValue();
			// Unlike the start step, this always calls finishRecovery2 directly, passing
			// isActive() as the first argument.
			session.finishRecovery2(isActive(), authToken, gatewayVerify, new DebitCardCallback()
			{
				@Override
				public void onError(ResultCode errorCode)
				{
					log.logMessage("finishRecovery fail: "
							+ errorCode);
					// Errors are wrapped as ActionResult, as in the start step.
					complete(new ActionResult(errorCode));
				}

				@Override
				public void onResult(boolean b)
				{
					log.log("finishRecovery.success() result=" + b, true);
					// In a non-test app, MigrationHelper is updated before the result is stored,
					// so the listener is notified only after the update has returned.
					if (!getApp().isTest())
						MigrationHelper.updateEnabled(getApp().getEnvironment());
					complete(new ActionResult());

					// Runs after complete, so the finish result is already stored and
					// notifyListener already called when execute receives the decrypted verifier
					// with true.
					execute(verifier.getDecryptedValue(), true);
				}

				private void complete(final ActionResult result)
				{
					finishResult.set(result);
					notifyListener();
				}
			});
		}
	}
}
