package fyi;

import app.fyi.config.ConfigurationsReceiver;

/**
 * Logging response callback that also receives configurations.
 */
public abstract class FyiBaseCallback extends FyiLogCallback implements ConfigurationsReceiver {

}
