package app.core;

public class DevOverrides {
    public void checkDevOverrides() {
        if (isDevOverridesEnabled() && !NetworkIdentity.getInstance().isDevelopmentVersion()) {
            throw new IllegalStateException("DevOverrides are enabled on non-development version!");
        }        
    }
    
    public boolean isDevOverridesEnabled() {
        return false;
    }
    
    public boolean isTestMode() {
        return false;
    }
    
    public boolean isOfflineMode() {
        return false;
    }
}
