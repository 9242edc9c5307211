/*
 * Socket connection base with one static factory for the whole process. setFactory registers the
 * factory, and create then builds each provider through it.
 */
package session;

import com.connection.connect.ConnectionParams;
import com.connection.connect.SocketConnection;

public abstract class ConnectionProvider extends SocketConnection {
    private static Factory factory;

    public ConnectionProvider(ConnectionParams param) {
        super(param);
    }

    protected static void setFactory(Factory newFactory) {
        factory = newFactory;
    }

    /**
     * Throws NullPointerException if no factory was registered before the first call.
     */
    public static ConnectionProvider create(ConnectionParams param) {
        return factory.create(param);
    }

    public interface Factory {
        ConnectionProvider create(ConnectionParams param);
    }
}
