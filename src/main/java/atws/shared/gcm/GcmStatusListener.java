package atws.shared.gcm;

/**
 * Told once of the next availability of Google messaging after it registered with
 * GcmRegistrationService.
 */
public interface GcmStatusListener {
    void onAvailabilityChanged(GcmAvailability availability);
}
