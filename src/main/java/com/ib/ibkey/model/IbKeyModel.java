package com.ib.ibkey.model;

import AlvoVik.ApiSession;
import AlvoVik.Logger2;
import AlvoVik.ResultCode;

import android.os.Handler;
import android.os.Looper;

import com.ib.ibkey.IbKeyResult;
import com.ib.ibkey.ParamBuilder;
import com.ib.settings.AppContext;
import com.ib.settings.AppLogger;
import com.ib.util.NamedRunnable;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the key models. A model belongs to one transaction (its name), runs its actions
 * against the provider's API session on worker threads and hands their results back on the main
 * thread. Once finished it is deactivated and takes no further listeners.
 */
public abstract class IbKeyModel
{
	private static final Set<String>	s_registeredIds	= new HashSet<String>();

	protected final AppLogger			log;

	private final ModelProvider			m_provider;
	private final String				m_name;
	private final Transaction			m_transaction;
	private ModelAction					m_runningAction;
	private volatile boolean			m_deactivated;

	/**
	 * Registers a model type id and returns it; the id prefixes the transaction ids and log lines
	 * of that model type.
	 */
	public static String registerId(String id)
	{
		synchronized (s_registeredIds)
		{
			if (!s_registeredIds.add(id))
				AppContext.getEnvironment().logWarning("IBK: model id registered twice: " + id);
		}
		return id;
	}

	/**
	 * Whether the key calls run with debug logging.
	 */
	public static boolean isActive()
	{
		return ModelProvider.isFeatureEnabled();
	}

	/**
	 * Whether the key is activated on this device.
	 */
	public static boolean isSupported()
	{
		final ModelProvider provider = ModelProvider.current();
		return provider != null && provider.getServerReporter().isActivated(isActive());
	}

	/**
	 * The key's user id of this device, or null while the key is not activated.
	 */
	public static String getVersion()
	{
		final ModelProvider provider = ModelProvider.current();
		return provider != null ? provider.getServerReporter().getUserId(isActive()) : null;
	}

	protected IbKeyModel(ModelProvider provider, String name)
	{
		m_provider = provider;
		m_name = name;
		m_transaction = new Transaction(name);
		log = new AppLogger(getModelName() + " IBK:");
	}

	protected abstract String getModelName();

	protected ModelProvider getApp()
	{
		return m_provider;
	}

	protected ApiSession getServerReporter()
	{
		return m_provider.getServerReporter();
	}

	/**
	 * The platform accessor that keeps the key's preferences.
	 */
	public Logger2 getStorage()
	{
		return m_provider.getStorage();
	}

	public ParamBuilder getValidator()
	{
		return m_provider.getValidator();
	}

	/**
	 * True while no user has the key activated on this device, so the next one is the first.
	 */
	public boolean isFirstUser()
	{
		return !getServerReporter().isActivated(isActive());
	}

	public boolean matchesName(String name)
	{
		return m_name != null && m_name.equals(name);
	}

	/** Log suffix naming this model's transaction. */
	protected String getWorker()
	{
		return " " + m_transaction;
	}

	/**
	 * Marks the transaction started on its first action and tells whether the model was already
	 * finished.
	 */
	protected boolean isCanceled()
	{
		if (!m_transaction.isStarted())
			m_transaction.markStarted();
		return m_deactivated;
	}

	public boolean isDeactivated()
	{
		return m_deactivated;
	}

	public boolean isLive()
	{
		return !m_deactivated;
	}

	/** True once an action was started and until the model is finished. */
	public boolean isRunning()
	{
		return m_transaction.isStarted() && !m_deactivated;
	}

	/**
	 * Ends the model: it runs no further actions and is no longer handed out by the provider.
	 */
	public void onFinish2()
	{
		m_deactivated = true;
		m_provider.onModelFinished(this);
	}

	/**
	 * Starts the action unless another action of this model is still running or the model is
	 * finished.
	 */
	protected boolean startAction(ModelAction action)
	{
		synchronized (this)
		{
			if (m_deactivated || m_runningAction != null)
				return false;
			m_runningAction = action;
		}
		isCanceled();
		action.start();
		return true;
	}

	private void onActionFinished(ModelAction action)
	{
		synchronized (this)
		{
			if (m_runningAction == action)
				m_runningAction = null;
		}
	}

	/**
	 * Called with the value an action confirmed on success; the provider keeps it as the last
	 * executed value. With report set the completion is logged with the flag.
	 */
	protected void execute(String value, boolean report)
	{
		m_provider.setLastExecuted(value);
		if (report)
			log.log("executed " + getModelName() + getWorker(), true);
		else
			log.debug("executed " + getModelName() + getWorker());
	}

	@Override
	public String toString()
	{
		return getModelName() + getWorker();
	}

	/**
	 * Outcome of an action: no error on success, else the result built for the error code.
	 */
	public static class ActionResult
	{
		private final IbKeyResult	error;

		public ActionResult()
		{
			error = null;
		}

		public ActionResult(ResultCode code)
		{
			error = AppContext.getEnvironment().getIbKeyConnection(code);
		}

		public boolean hasError()
		{
			return error != null;
		}

		public IbKeyResult getError()
		{
			return error;
		}

		@Override
		public String toString()
		{
			return getClass().getSimpleName() + (error != null ? "[" + error + "]" : "[OK]");
		}
	}

	/**
	 * Receives the value that a successful action confirmed.
	 */
	public interface ResultCallback
	{
		void onSuccess(String value);
	}

	/**
	 * Receives the challenge of a key that was not registered before.
	 */
	public interface ChallengeCallback
	{
		void onResult(String challenge);
	}

	/**
	 * Runs perform() on its own thread; notifyListener() hands the notifier to the main thread.
	 */
	public abstract static class ActionThread
	{
		private static final Handler	s_mainHandler	= new Handler(Looper.getMainLooper());

		private final String			m_name;
		private final ApiSession		m_session;

		protected ActionThread(String name, ApiSession session)
		{
			m_name = name;
			m_session = session;
		}

		protected abstract NamedRunnable createNotifier();

		protected abstract void perform(ApiSession session);

		public void start()
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					perform(m_session);
				}
			}, m_name).start();
		}

		protected void notifyListener()
		{
			s_mainHandler.post(createNotifier());
		}

		public String getName()
		{
			return m_name;
		}
	}

	/**
	 * An action bound to a model: the model runs one at a time, and finish() frees the model for
	 * the next one before the notifier runs.
	 */
	public abstract static class ModelAction extends ActionThread
	{
		private final IbKeyModel	m_model;

		protected ModelAction(String name, ApiSession session, IbKeyModel model)
		{
			super(name, session);
			m_model = model;
		}

		protected void finish()
		{
			m_model.onActionFinished(this);
			notifyListener();
		}
	}
}
