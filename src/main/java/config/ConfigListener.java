package config;

import java.util.List;

/**
 * Gets the config requests back once the server has answered them.
 */
public interface ConfigListener {

    void onResponse(List<ConfigRequest> requests);
}
