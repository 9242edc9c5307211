/*
 * Answers questions about the session by reading the Control singleton and its allowed features on
 * every call. It keeps no state of its own, so its answers follow logins, disconnects and feature
 * updates at once. Trading needs a login and no read-only flag, and readiness also needs a live
 * connection.
 */
package app.control;

/**
 * What the current session may do: whether it is a demo or paper session, whether it may trade,
 * and which account tools it has.
 */
public class ConnectionMode {

    private static Control control() {
        return Control.getInstance();
    }

    private static AllowedFeatures features() {
        return Control.getInstance().allowedFeatures();
    }

    public boolean isDemo() {
        // A demo build counts as demo whatever the session's features say.
        return Control.isDemoBuild() || features().isDemoSession();
    }

    public boolean isPaper() {
        return control().isPaperMode();
    }

    public boolean isEnabled() {
        return control().isLoggedIn();
    }

    public boolean isDisabled() {
        return !isEnabled();
    }

    public boolean isReady() {
        return isEnabled() && control().isConnected();
    }

    public boolean isActive() {
        return isReady();
    }

    public boolean isRestricted() {
        return features().isReadOnly();
    }

    public boolean isUnrestricted() {
        return !isRestricted();
    }

    public boolean isTradingEnabled() {
        return isEnabled() && !isRestricted();
    }

    public boolean isFaAccount() {
        return control().getFaAccount() != null;
    }

    public boolean isRebalanceToolAllowed() {
        // The tool checks look up feature names in the list that AllowedFeaturesUpdateHandler
        // stores from the server's message.
        return features().isEnabled("REBALANCE_TOOL");
    }

    public boolean isPortfolioToolAllowed() {
        return features().isEnabled("PORTFOLIO_TOOL");
    }

    public boolean allowsSubModels() {
        return features().isEnabled("SUB_MODELS");
    }
}
