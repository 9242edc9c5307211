/*
 * Changes the device's key PIN on a worker thread and hands the outcome to a listener on the main
 * thread. changePin goes through startAction, so a change is refused while another action of the
 * model runs or after the model has finished. When the server answers, the callback stores the
 * result in changeResult and calls finish(), which frees the model and then posts the notifier.
 * The result waits in changeResult until a listener takes it.
 */
package com.ib.ibkey.model;

import AlvoVik.ApiSession;
import AlvoVik.DebitCardCallback;
import AlvoVik.ResultCode;

import com.ib.settings.SecureString;
import com.ib.util.NamedRunnable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Changes the key's PIN of this device.
 */
public class ChangePinModel extends IbKeyModel
{
	public static final String TAG = registerId("CPIN");

	/**
	 * Holds the pending result between the worker thread that sets it and the main thread that
	 * takes it; getAndSet(null) makes taking and clearing one atomic step.
	 */
	private final AtomicReference<ActionResult>	changeResult	= new AtomicReference<ActionResult>();
	private ActionResultListener					listener;

	@Override
	protected String getModelName()
	{
		return TAG;
	}

	ChangePinModel(ModelProvider app, String model)
	{
		super(app, model);
	}

	/**
	 * A listener attached late still gets the result that arrived while none was set.
	 */
	public void setActionResultListener(ActionResultListener l)
	{
		listener = l;
		if (l != null)
			notifyChangeResult();
	}

	private void notifyChangeResult()
	{
		// Reading the field once keeps the null check and the call on the same listener.
		final ActionResultListener current = listener;
		// The result is cleared as it is handed over, so it is delivered once; with nothing
		// pending, the listener is called with null.
		if (current != null)
			current.onActionResult(changeResult.getAndSet(null));
		else if (changeResult.get() != null)
			log.log("notifyChangePinResult notification skipped due to missing listener." + getWorker(), true);
	}

	public void changePin(String oldPin, String newPin)
	{
		// startAction returns false and never starts the action when the model is busy or
		// finished; that value is not used here, so a refused change produces no callback.
		startAction(new ChangePinAction(getServerReporter(), oldPin, newPin));
	}

	private class ChangePinAction extends ModelAction
	{
		private final SecureString	oldPin;
		private final SecureString	newPin;

		ChangePinAction(ApiSession session, String oldPin, String newPin)
		{
			super("ChangePinAction", session, ChangePinModel.this);
			// Both PINs stay wrapped until perform decrypts them on the worker thread.
			this.oldPin = new SecureString(oldPin);
			this.newPin = new SecureString(newPin);
		}

		@Override
		protected NamedRunnable createNotifier()
		{
			return new NamedRunnable("ChangePinAction notify")
			{
				@Override
				public void run()
				{
					notifyChangeResult();
				}
			};
		}

		@Override
		protected void perform(ApiSession session)
		{
			// Runs on the action's own thread; getApp().getWorker() is the provider's debug flag.
			session.changePin(getApp().getWorker(), oldPin.getDecryptedValue(), newPin.getDecryptedValue(), new DebitCardCallback()
			{
				@Override
				public void onError(ResultCode errorCode)
				{
					log.logMessage("***changePin() fail: " + errorCode);
					complete(new ActionResult(errorCode));
				}

				@Override
				public void onResult(boolean b)
				{
					// The boolean argument is ignored: any onResult counts as success.
					log.log("***changePin() success!", true);
					// The stored fingerprint access holds the old PIN, so it is saved again.
					getStorage().savePinIfNeeded(newPin.getDecryptedValue());
					complete(new ActionResult());
				}

				private void complete(ActionResult result)
				{
					// The result is stored before finish() posts the notifier, so the notifier
					// finds it.
					changeResult.set(result);
					finish();
				}
			});
		}
	}
}
