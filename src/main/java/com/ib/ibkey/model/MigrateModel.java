/*
 * Migrates the key on a worker thread and hands the outcome to a listener on the main thread.
 * migrate calls isCanceled only to mark the transaction started, then starts MigrateAction
 * directly, not through startAction. On success outside test mode, migrationHelper availability is
 * refreshed before the result is stored and posted. Results wait in migrateResult until a listener
 * takes and clears them.
 */
package com.ib.ibkey.model;

import AlvoVik.ApiSession;
import AlvoVik.DebitCardCallback;
import AlvoVik.ResultCode;

import com.ib.settings.SecureString;
import com.ib.util.NamedRunnable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Migrates the key of the separate key app into this app under the user's PIN.
 */
public class MigrateModel extends IbKeyModel
{
	public static final String TAG = registerId("MGR");

	private final AtomicReference<ActionResult>	migrateResult	= new AtomicReference<ActionResult>();
	private ActionResultListener					listener;

	@Override
	protected String getModelName()
	{
		return TAG;
	}

	MigrateModel(ModelProvider app, String model)
	{
		super(app, model);
	}

	/**
	 * A listener attached late still gets the result that arrived while none was set.
	 */
	public void setActionResultListener(ActionResultListener l)
	{
		listener = l;
		// Delivers a result that arrived before the listener was set; with none pending, the
		// listener gets null.
		if (l != null)
			notifyMigrateResult();
	}

	private void notifyMigrateResult()
	{
		final ActionResultListener current = listener;
		if (current != null)
			current.onActionResult(migrateResult.getAndSet(null));
		else if (migrateResult.get() != null)
			log.log("notifyMigrateResult notification skipped due to missing listener." + getWorker(), true);
	}

	public void migrate(String pin)
	{
		// The return value is not used, so this marks the transaction started but does not stop
		// migrate on a finished model.
		isCanceled();
		new MigrateAction(getServerReporter(), pin).start();
	}

	private class MigrateAction extends ActionThread
	{
		private final SecureString	pin;

		MigrateAction(ApiSession session, String pin)
		{
			super("MigrateAction", session);
			this.pin = new SecureString(pin);
		}

		@Override
		protected NamedRunnable createNotifier()
		{
			return new NamedRunnable("MigrateAction notify")
			{
				@Override
				public void run()
				{
					notifyMigrateResult();
				}
			};
		}

		@Override
		protected void perform(ApiSession session)
		{
			session.migrate(getApp().getWorker(), pin.getDecryptedValue(), new DebitCardCallback()
			{
				@Override
				public void onError(ResultCode errorCode)
				{
					log.logMessage("***migrate() fail: " + errorCode);
					complete(new ActionResult(errorCode));
				}

				@Override
				public void onResult(boolean b)
				{
					// The boolean is only logged; both values lead to a success result.
					log.log("***migrate() success! result=" + b, true);
					// updateEnabled runs on this worker thread before complete, so by the time the
					// listener runs, MigrationHelper.isMigrateAvailable already reflects the
					// migrated state.
					if (!getApp().isTest())
						MigrationHelper.updateEnabled(getApp().getEnvironment());
					complete(new ActionResult());
				}

				private void complete(ActionResult result)
				{
					// Stored before the notifier is posted so the notifier can read it.
					migrateResult.set(result);
					notifyListener();
				}
			});
		}
	}
}
