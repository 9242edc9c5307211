/*
 * Offers two debug operations on the key's session. requestPush sends a test push on a worker
 * thread; the callback stores the outcome in pushResult and posts notifyPushResult to the main
 * thread. resetSession runs synchronously on the calling thread and reports nothing to the
 * listener. Results wait until a listener takes and clears them.
 */
package com.ib.ibkey.model;

import AlvoVik.ApiSession;
import AlvoVik.DebitCardCallback;
import AlvoVik.ResultCode;

import com.ib.settings.SecureString;
import com.ib.util.NamedRunnable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Debug model: asks the server to send a test push to this device, and resets the key's session.
 */
public class RequestPushModel extends IbKeyModel
{
	public static final String TAG = registerId("PUSH");

	public interface RequestPushListener
	{
		void onPushResult(ActionResult result);
	}

	/**
	 * Pending push result; getAndSet(null) in notifyPushResult hands it over and clears it in one
	 * step.
	 */
	private final AtomicReference<ActionResult>	pushResult	= new AtomicReference<ActionResult>();
	private RequestPushListener					listener;

	@Override
	protected String getModelName()
	{
		return TAG;
	}

	RequestPushModel(ModelProvider app, String model)
	{
		super(app, model);
	}

	public void setListener(RequestPushListener l)
	{
		listener = l;
		// A listener set after the result arrived still gets it; with nothing pending it is called
		// with null.
		if (l != null)
			notifyPushResult();
	}

	private void notifyPushResult()
	{
		final RequestPushListener current = listener;
		if (current != null)
			current.onPushResult(pushResult.getAndSet(null));
		else if (pushResult.get() != null)
			log.log("notifyPushResult notification skipped due to missing listener." + getWorker(), true);
	}

	public void requestPush(String pin)
	{
		// Marks the transaction started; the push is sent even after the model has finished.
		isCanceled();
		new RequestPushAction(getServerReporter(), pin).start();
	}

	/**
	 * Drops the key's data of this device; the key has to be activated again afterwards.
	 */
	public void resetSession()
	{
		log.log("resetSession" + getWorker(), true);
		// Calls the session directly on the caller's thread, with the provider's debug flag,
		// without an action thread or a result.
		getServerReporter().resetSession(getApp().getWorker());
	}

	private class RequestPushAction extends ActionThread
	{
		private final SecureString	pin;

		RequestPushAction(ApiSession session, String pin)
		{
			super("RequestPushAction", session);
			// The PIN stays wrapped until perform decrypts it on the worker thread.
			this.pin = new SecureString(pin);
		}

		@Override
		protected NamedRunnable createNotifier()
		{
			return new NamedRunnable("RequestPushAction notify")
			{
				@Override
				public void run()
				{
					notifyPushResult();
				}
			};
		}

		@Override
		protected void perform(ApiSession session)
		{
			session.requestPush(getApp().getWorker(), pin.getDecryptedValue(), new DebitCardCallback()
			{
				@Override
				public void onError(ResultCode errorCode)
				{
					log.logMessage("***requestPush() fail: " + errorCode);
					complete(new ActionResult(errorCode));
				}

				@Override
				public void onResult(boolean b)
				{
					// The boolean is only logged; any onResult gives a success result.
					log.log("***requestPush() success! result=" + b, true);
					complete(new ActionResult());
				}

				private void complete(ActionResult result)
				{
					// Stored before notifyListener posts the notifier that reads it.
					pushResult.set(result);
					notifyListener();
				}
			});
		}
	}
}
