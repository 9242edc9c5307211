/*
 * Builds the key's API session over the environment's connection info and hands out the models
 * that run their calls on it. Each createX or getX method first asks findModel for a live model of
 * that class and transaction name, and builds and adds a new one only when there is none. A model
 * leaves the list when onFinish2 calls onModelFinished, and cancelIfRunning finishes every model
 * that has started an action. Every access to the shared model list is synchronized on the list
 * itself.
 */
package com.ib.ibkey.model;

import AlvoVik.ApiSession;
import AlvoVik.Logger2;

import android.content.res.Resources;

import com.ib.ibkey.ParamBuilder;
import com.ib.ibkey.model.challenge.SeamlessModel;
import com.ib.settings.AppContext;
import com.ib.settings.AppEnvironment;
import com.ib.settings.SecureString;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the key's API session over the platform storage and hands out the models, one per
 * transaction id: a model asked for again under the same id is reused while it is live.
 */
public abstract class ModelProvider
{
	/**
	 * Set by the most recently constructed provider; IbKeyModel's static queries read it and see
	 * null until a provider exists.
	 */
	private static volatile ModelProvider	s_current;

	private final Logger2					m_storage;
	private final ApiSession				m_session;
	private final ParamBuilder				m_validator;
	/**
	 * Value confirmed by the last successful action, kept wrapped; IbKeyModel.execute writes it.
	 */
	private final SecureString				m_lastExecuted	= new SecureString();
	private final List<IbKeyModel>			m_models		= new ArrayList<IbKeyModel>();

	protected ModelProvider(Resources resources)
	{
		m_storage = AppContext.getEnvironment().getConnectionInfo();
		m_session = new ApiSession(m_storage);
		m_validator = createConfig(resources);
		// Assigned last, after the storage, session and validator are set.
		s_current = this;
	}

	/** The provider created last, or null before any exists. */
	static ModelProvider current()
	{
		return s_current;
	}

	/**
	 * Whether the key calls run with debug logging.
	 */
	public static boolean isFeatureEnabled()
	{
		final AppEnvironment environment = AppContext.getEnvironment();
		return environment != null && environment.isLoggingEnabled();
	}

	protected abstract ParamBuilder createConfig(Resources resources);

	/**
	 * Builds the activation model; createActivationModel is the only caller, and it adds the
	 * result to the list.
	 */
	protected abstract ActivationModel createModel(ModelProvider provider, String name);

	public ApiSession getServerReporter()
	{
		return m_session;
	}

	public Logger2 getStorage()
	{
		return m_storage;
	}

	public ParamBuilder getValidator()
	{
		return m_validator;
	}

	/** Debug flag passed to the API calls. */
	public boolean getWorker()
	{
		// Re-reads the environment's logging setting on each call, so a change takes effect on the
		// next API call.
		return isFeatureEnabled();
	}

	/**
	 * The value the last successful action confirmed, or null.
	 */
	public String getVersion()
	{
		return m_lastExecuted.getDecryptedValue();
	}

	void setLastExecuted(String value)
	{
		m_lastExecuted.setValue(value);
	}

	public boolean isTest()
	{
		return getEnvironment().isTestMode();
	}

	public AppEnvironment getEnvironment()
	{
		return AppContext.getEnvironment();
	}

	/**
	 * Finishes every model that has started an action and is not finished yet.
	 */
	public void cancelIfRunning()
	{
		// Models are copied under the lock and finished outside it, because onFinish2 calls
		// onModelFinished, which removes the model from m_models; removing during the loop over
		// m_models would throw ConcurrentModificationException.
		final List<IbKeyModel> running = new ArrayList<IbKeyModel>();
		synchronized (m_models)
		{
			for (IbKeyModel model : m_models)
			{
				if (model.isRunning())
					running.add(model);
			}
		}
		for (IbKeyModel model : running)
			model.onFinish2();
	}

	void onModelFinished(IbKeyModel model)
	{
		synchronized (m_models)
		{
			// Removing an absent model leaves the list unchanged, so finishing a model twice is
			// harmless here.
			m_models.remove(model);
		}
	}

	/**
	 * The live model of the given type for the id, or null.
	 */
	protected <T extends IbKeyModel> T findModel(Class<T> type, String name)
	{
		synchronized (m_models)
		{
			for (IbKeyModel model : m_models)
			{
				// Matching needs class, name and liveness: createMigrateModel("t1") called twice
				// returns the same instance; after that model's onFinish2, a third call builds a
				// new one.
				if (type.isInstance(model) && model.matchesName(name) && model.isLive())
					return type.cast(model);
			}
		}
		return null;
	}

	protected <T extends IbKeyModel> T addModel(T model)
	{
		synchronized (m_models)
		{
			m_models.add(model);
		}
		return model;
	}

	public ActivationModel createActivationModel(String name)
	{
		final ActivationModel model = findModel(ActivationModel.class, name);
		// Reuses the live model if one was found, else builds, adds and returns a new one; every
		// factory below follows this pattern.
		return model != null ? model : addModel(createModel(this, name));
	}

	public RecoveryModel createLocalDataRecoveryModel(String name)
	{
		final RecoveryModel model = findModel(RecoveryModel.class, name);
		return model != null ? model : addModel(new RecoveryModel(this, name));
	}

	public UrcRecoveryModel createUuidRecoveryModel(String name)
	{
		final UrcRecoveryModel model = findModel(UrcRecoveryModel.class, name);
		return model != null ? model : addModel(new UrcRecoveryModel(this, name));
	}

	public MigrateModel createMigrateModel(String name)
	{
		final MigrateModel model = findModel(MigrateModel.class, name);
		return model != null ? model : addModel(new MigrateModel(this, name));
	}

	public PasswordModel getPasswordModel(String name)
	{
		final PasswordModel model = findModel(PasswordModel.class, name);
		return model != null ? model : addModel(new PasswordModel(this, name));
	}

	public RequestPushModel getRequestPushModel(String name)
	{
		final RequestPushModel model = findModel(RequestPushModel.class, name);
		return model != null ? model : addModel(new RequestPushModel(this, name));
	}

	public ChangePinModel getChangePinModel(String name)
	{
		final ChangePinModel model = findModel(ChangePinModel.class, name);
		return model != null ? model : addModel(new ChangePinModel(this, name));
	}

	public CustomerVerificationModel getCustomerVerificationModel(String name)
	{
		final CustomerVerificationModel model = findModel(CustomerVerificationModel.class, name);
		return model != null ? model : addModel(new CustomerVerificationModel(this, name));
	}

	public SeamlessModel getSeamlessModel(String name)
	{
		final SeamlessModel model = findModel(SeamlessModel.class, name);
		return model != null ? model : addModel(new SeamlessModel(this, name));
	}
}
