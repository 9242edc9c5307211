package app.core;

/**
 * The properties of the ad images: development builds load them from the plain http server.
 */
public class AdProperties {
    private static final AdProperties s_instance = new AdProperties();

    public static AdProperties getInstance() {
        return s_instance;
    }

    public boolean isDevelopmentVersion() {
        NetworkIdentity identity = NetworkIdentity.getInstance();
        return identity != null && identity.isDevelopmentVersion();
    }
}
