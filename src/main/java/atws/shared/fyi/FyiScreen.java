/*
 * Contract for an FYI screen: its activity, view lookup, privacy mode and settings callback, plus
 * hooks for GCM availability changes and arriving FYI configuration data.
 */
package atws.shared.fyi;

import android.app.Activity;
import android.view.View;

import atws.shared.gcm.GcmAvailability;

public interface FyiScreen {
    void showGcmUnavailabilityReason(boolean show);
    boolean showGcmUnavailabilityReason();
    void gcmAvailabilityUpdated(GcmAvailability availability);
    void onFyiSettings(SettingsSubscriptionLogic.FyiConfigurationData fyiConfigurationData);
    Activity activity();
    boolean privacyMode();
    <T extends View> T findViewById(int id);
    FyiSettingsCallback fyiSubscription();
}
