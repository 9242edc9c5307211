/*
 * Reports developer override flags, all false here, and derives the other checks from them: isSet,
 * isEnabled and both forwarding checks mirror isDevOverridesEnabled, while isActive also requires
 * offline mode off.
 */
package app.core;

public class DevOverrides {
    public void checkDevOverrides() {
        // NetworkIdentity is only consulted when overrides are enabled, so its instance must be
        // registered by then.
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

    public boolean isSet() {
        return isDevOverridesEnabled();
    }

    public boolean isEnabled() {
        return isDevOverridesEnabled();
    }

    public boolean isActive() {
        return isDevOverridesEnabled() && !isOfflineMode();
    }

    public boolean forwardsHeartbeats() {
        return isDevOverridesEnabled();
    }

    public boolean forwardsOrders() {
        return isDevOverridesEnabled();
    }
}
