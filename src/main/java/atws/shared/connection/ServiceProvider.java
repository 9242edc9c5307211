/*
 * Declares the application-level services: the Android Application and Context, the push
 * connection handler and its message listener, and flags for service state, shutdown and logging.
 */
package atws.shared.connection;

import android.app.Application;
import android.content.Context;

import atws.shared.app.BaseTwsPlatform;

import com.raltara.service.PushConnectionHandler;
import com.raltara.service.PushMessage;

public interface ServiceProvider {
    Application getApplication();
    PushConnectionHandler getPushService();
    BaseTwsPlatform getAppContext();
    void setPushListener(PushMessage listener);
    boolean isServiceRunning();
    Context getContext();
    boolean isProviderSet();
    boolean isShuttingDown();
    boolean isLoggingEnabled();
    /** The height of the display in pixels, as text. */
    String getValue();
}
