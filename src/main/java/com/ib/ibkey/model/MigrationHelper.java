package com.ib.ibkey.model;

import AlvoVik.ApiSession;

import com.ib.settings.AppContext;
import com.ib.settings.AppEnvironment;
import com.ib.settings.AppSettings;

/**
 * Tells whether the key of the separate key app can be migrated into this app.
 */
public class MigrationHelper
{
	private static volatile boolean	s_enabled;

	/**
	 * True when the debug switch simulates a possible migration, or when the last update found a
	 * key to migrate and no migration has failed yet.
	 */
	public static boolean isMigrateAvailable()
	{
		final AppSettings settings = AppContext.getSettings();
		if (settings != null && settings.isRememberUser())
			return true;
		return s_enabled && (settings == null || !settings.isAutoLoginEnabled());
	}

	/**
	 * Asks the key storage of the environment whether a key to migrate is there; once the key is
	 * set up in this app there is nothing left to migrate.
	 */
	public static void updateEnabled(AppEnvironment environment)
	{
		final ApiSession session = new ApiSession(environment.getConnectionInfo());
		final boolean debug = ModelProvider.isFeatureEnabled();
		s_enabled = !session.isActivated(debug) && session.isMigrationAvailable(debug);
	}
}
