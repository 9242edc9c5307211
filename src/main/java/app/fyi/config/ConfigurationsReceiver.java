/*
 * Callback that receives a version number and a list of configurations.
 */
package app.fyi.config;

import java.util.List;

import app.fyi.protocol.FyiListener;

public interface ConfigurationsReceiver extends FyiListener {

  void onConfigurations(int version, List<FyiConfiguration> configurations);

}
