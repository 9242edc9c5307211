/*
 * Lists the possible availability states of push messaging. Each state carries whether messaging
 * can be used and a localized message, and only AVAILABLE is usable. fromPlayServicesCode maps a
 * Play services status code to one of these states.
 */
package atws.shared.gcm;

import atws.shared.R;
import atws.shared.localization.AppResources;

public enum GcmAvailability {
    /**
     * Each message is read through AppResources once, when the enum is first initialized, not on
     * each getMessage call.
     */
    AVAILABLE(true, AppResources.getString(R.string.GCM_AVAILABILITY_GPS_AVAILABLE)),
    DISABLED_GPS(false, AppResources.getString(R.string.GCM_AVAILABILITY_GPS_DISABLED)),
    MISSING_GPS(false, AppResources.getString(R.string.GCM_AVAILABILITY_GPS_MISSING)),
    INVALID_GPS(false, AppResources.getString(R.string.GCM_AVAILABILITY_GPS_INVALID)),
    OUTDATED_GPS(false, AppResources.getString(R.string.GCM_AVAILABILITY_GPS_VERSION_UPDATE_REQUIRED)),
    UPDATING_GPS(false, AppResources.getString(R.string.GCM_AVAILABILITY_GPS_UPDATING)),
    CONNECTIVITY_ISSUE(false, AppResources.getString(R.string.GCM_AVAILABILITY_CONNECTIVITY_ISSUE)),
    INTERNAL_ISSUE(false, AppResources.getString(R.string.GCM_AVAILABILITY_INTERNAL_ISSUE));

    private boolean available;
    private String message;

    public boolean isAvailable() {
        return available;
    }

    public String getMessage() {
        return message;
    }

    GcmAvailability(boolean available, String message) {
        this.available = available;
        this.message = message;
    }

    // gpsStatus is a Google Play services availability status code
    public static GcmAvailability fromPlayServicesCode(int gpsStatus) {
        // Any code not listed falls to INTERNAL_ISSUE. CONNECTIVITY_ISSUE is never returned here;
        // only the registration service sets it.
        switch (gpsStatus) {
            case 0:  return AVAILABLE;
            case 1:  return MISSING_GPS;
            case 2: return OUTDATED_GPS;
            case 3:  return DISABLED_GPS;
            case 9:  return INVALID_GPS;
            case 18: return UPDATING_GPS;
            default: return INTERNAL_ISSUE;
        }
    }
}
