/*
 * Sends a customer-service verification code, with the PIN, user id and timestamp, to the server
 * on a worker thread and hands the outcome to a listener on the main thread. verify starts nothing
 * once the model has finished. It starts VerifyAction directly instead of through startAction, so
 * it neither waits for nor blocks other actions of the model. The result waits in verifyResult
 * until a listener takes it and clears it.
 */
package com.ib.ibkey.model;

import AlvoVik.ApiSession;
import AlvoVik.DebitCardCallback;
import AlvoVik.ResultCode;

import com.ib.settings.SecureString;
import com.ib.util.NamedRunnable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Confirms to the server, under the user's PIN, the code that customer service read out to the
 * user, so they know they talk to the account holder.
 */
public class CustomerVerificationModel extends IbKeyModel
{
	public static final String TAG = registerId("CVER");

	private final AtomicReference<ActionResult>	verifyResult	= new AtomicReference<ActionResult>();
	private ActionResultListener					listener;

	@Override
	protected String getModelName()
	{
		return TAG;
	}

	CustomerVerificationModel(ModelProvider app, String model)
	{
		super(app, model);
	}

	/**
	 * Delivers any result that is already pending as soon as a listener is set; with none pending,
	 * the listener is called with null.
	 */
	public void setActionResultListener(ActionResultListener l)
	{
		listener = l;
		if (l != null)
			notifyVerifyResult();
	}

	private void notifyVerifyResult()
	{
		final ActionResultListener current = listener;
		// getAndSet(null) hands the result over and clears it in one step, so the same result is
		// not delivered twice.
		if (current != null)
			current.onActionResult(verifyResult.getAndSet(null));
		else if (verifyResult.get() != null)
			log.log("notifyVerifyResult notification skipped due to missing listener." + getWorker(), true);
	}

	public void verify(String pin, String userId, String code, String timestampForHash)
	{
		// Besides reporting whether the model has finished, isCanceled marks the transaction
		// started, so isRunning turns true from the first verify.
		if (isCanceled())
			return;
		new VerifyAction(getServerReporter(), pin, userId, code, timestampForHash).start();
	}

	private class VerifyAction extends ActionThread
	{
		private final SecureString	pin;
		private final String		userId;
		private final String		code;
		private final String		timestampForHash;

		VerifyAction(ApiSession session, String pin, String userId, String code, String timestampForHash)
		{
			super("CustomerVerificationAction", session);
			// Only the PIN is wrapped; the user id, code and timestamp are kept as plain strings
			// and passed on unchanged.
			this.pin = new SecureString(pin);
			this.userId = userId;
			this.code = code;
			this.timestampForHash = timestampForHash;
		}

		@Override
		protected NamedRunnable createNotifier()
		{
			return new NamedRunnable("CustomerVerificationAction notify")
			{
				@Override
				public void run()
				{
					notifyVerifyResult();
				}
			};
		}

		@Override
		protected void perform(ApiSession session)
		{
			session.verifyCustomer(getApp().getWorker(), pin.getDecryptedValue(), userId, code, timestampForHash,
					new DebitCardCallback()
			{
				@Override
				public void onError(ResultCode errorCode)
				{
					log.logMessage("***verifyCustomer() fail: " + errorCode);
					complete(new ActionResult(errorCode));
				}

				@Override
				public void onResult(boolean b)
				{
					// Any onResult counts as success whatever its boolean.
					log.log("***verifyCustomer() success!", true);
					complete(new ActionResult());
				}

				private void complete(ActionResult result)
				{
					// The result is stored before notifyListener posts the notifier to the main
					// thread.
					verifyResult.set(result);
					notifyListener();
				}
			});
		}
	}
}
