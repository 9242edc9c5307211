/*
 * Gets a Firebase registration token for a sender id and reports the result to a
 * RegistrationProcessor. It also keeps a shared availability status and a set of status listeners.
 * registerForGcmService first checks Play services, which also updates the status. It then reuses
 * the processor's stored token when that token is non-empty, valid and belongs to the same sender,
 * and requests a new token otherwise. Listeners are notified, and then removed, only when
 * requestRegistrationId runs, so a listener must add itself again to hear about a later change.
 */
package atws.shared.gcm;

import app.core.AppLog;
import app.core.SimulationToggle;
import atws.shared.connection.Providers;
import atws.shared.persistent.ApplicationSettings;

import com.connection.auth2.AuthConfig;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ib.ibkey.model.IbKeyModel;
import com.raltara.service.PushService2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GcmRegistrationService {

    /**
     * Volatile so that a write made during registration is visible to getStatus on other threads.
     * It starts as AVAILABLE.
     */
    private static volatile GcmAvailability status;

    /**
     * When the toggle is on, requestRegistrationId throws an IOException before fetching a token,
     * which sets the status to CONNECTIVITY_ISSUE.
     */
    public final static SimulationToggle registrationLogger = new SimulationToggle("GCM registration Exception", ApplicationSettings.instance.getSimGcmRegistrationException());

    private static final List<GcmStatusListener> listeners;

    static {
        listeners = new ArrayList<GcmStatusListener>();
        status = GcmAvailability.AVAILABLE;
    }

    public static GcmAvailability getStatus() {
        return status;
    }

    /**
     * Sets the status by outcome: IllegalStateException or RegistrationException gives
     * INTERNAL_ISSUE, IOException gives CONNECTIVITY_ISSUE and SecurityException gives
     * INVALID_GPS. Success leaves the status unchanged. The finally block notifies listeners on
     * every exit, including the early return.
     */
    private static void requestRegistrationId(String senderId, RegistrationProcessor processor) {
        try {
            if (IbKeyModel.isActive()) {
                AppLog.logWithFlag("GcmRegistrationService - Requesting registration id for senderId: " + senderId, true);
            }
            if (AppLog.isEmpty(senderId)) {
                throw new RegistrationException("Sender id is empty. Cannot request registration id.");
            }

            if (AuthConfig.isDebugEnabled()) {
                AppLog.info("Requesting registration id for sender id: " + senderId);
            }

            if(registrationLogger.isCurrentlyOn()){
                throw new IOException("SERVICE_NOT_AVAILABLE");
            }

            FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
            String registrationId = instance.getToken();

            if (AuthConfig.isDebugEnabled()) {
                AppLog.info("GcmRegistrationService.registerForGoogleMessaging Registration id: " + registrationId);
            }
            // An empty id sets INTERNAL_ISSUE and reports an error. Processing then stops, so
            // onRegistrationSuccess is not called with that empty id.
            if (AppLog.isEmpty(registrationId)) {
                AppLog.logAlert("GcmRegistrationService.registerForGoogleMessaging: registration id is null ");
                status = GcmAvailability.INTERNAL_ISSUE;
                // The task's exception can be null, and notifyError then reports "Exception info
                // unavailable".
                Exception e = FirebaseInstanceId.getInstance().getInstanceId().getException();
                notifyError(senderId, e, processor);
                if(e == null) {
                    AppLog.logAlert("GcmRegistrationService.registerForGoogleMessaging: Look for FirebaseInstanceId error messages for the root cause");
                }
                return;
            }

            if (processor != null) {
                // Passes true for updateServer because this token is freshly fetched; a reused
                // stored token is reported with false.
                processor.onRegistrationSuccess(senderId, registrationId, true);
            } else {
                AppLog.debug("GcmRegistrationService: no processor to notify registration for senderId=" + senderId);
            }
        } catch (IllegalStateException | RegistrationException e) {
            status = GcmAvailability.INTERNAL_ISSUE;
            notifyError(senderId, e, processor);
        } catch (IOException e) {
            status = GcmAvailability.CONNECTIVITY_ISSUE;
            notifyError(senderId, e, processor);
        } catch (SecurityException e) {
            status = GcmAvailability.INVALID_GPS;
            notifyError(senderId, e, processor);
        } finally {
            notifyListeners();
        }
    }

    /**
     * A null exception is not logged and is reported to the processor with a placeholder message.
     */
    private static void notifyError(String senderId, Exception e, RegistrationProcessor processor) {
        if (e != null) {
            AppLog.logException(e);
        }
        if (processor != null) {
            processor.onRegistrationError(senderId, e != null ? e.getMessage() : "Exception info unavailable");
        } else {
            AppLog.debug("GcmRegistrationService.processException: no processor to notify error of registration for senderId=" + senderId);
        }
    }

    /**
     * Copies and clears the list under the lock, so each listener hears only the next change, and
     * a listener that registers during notification waits for the one after.
     */
    private static void notifyListeners() {
        List<GcmStatusListener> listeners2proceed;
        synchronized (listeners) {
            // Copy and clear under the lock; the listeners are notified outside of it
            listeners2proceed = new ArrayList<GcmStatusListener>(listeners);
            listeners.clear();
        }
        for (GcmStatusListener listener : listeners2proceed) {
            listener.onAvailabilityChanged(status);
        }
    }

    public static void addListener(GcmStatusListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public static void removeListener(GcmStatusListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * A null processor is replaced by one that returns null for both stored ids, only logs errors
     * and ignores success.
     */
    public static void registerForGcmService(final String senderId, RegistrationProcessor processor) {
        if (IbKeyModel.isActive()) {
            AppLog.warn("GcmRegistrationService.registerForGcmService() senderId=" + senderId + "; processor=" + processor);
        }
        if (processor == null) {
            processor = new RegistrationProcessor() {

                @Override
                public String getSenderId() {
                    return null;
                }

                @Override
                public String getRegistrationId() {
                    return null;
                }

                @Override
                public void onRegistrationError(String senderId, String errorMessage) {
                    AppLog.logAlert(errorMessage);
                }

                @Override
                public void onRegistrationSuccess(String senderId, String registrationId, boolean updateServer) {
                }

                public String toString() {
                    return "GcmRegistrationService.registerForGcmService";
                }
            }; // must have the processor instance to get sender id and registration id
        }

        try {
            // An empty sender id throws here and is caught below, setting the status to
            // INTERNAL_ISSUE. Like the unavailable branch, this path does not notify listeners.
            if (AppLog.isEmpty(senderId)) {
                throw new RegistrationException("senderId is null, cannot registerForGoogleMessaging to FCM");
            }
            if (isGoogleMessagingAvailable()) {
                String knownRegistrationId = processor.getRegistrationId();
                String knownSenderId = processor.getSenderId();
                AppLog.warn(" Stored registrationId=" + knownRegistrationId + "; Stored senderId=" + knownSenderId);
                // Example: a stored token "abc" saved for sender "1", when called with sender "2",
                // fails the equality test, so a new token is requested.
                if (AppLog.isEmpty(knownRegistrationId) || PushService2.isInvalidToken(knownRegistrationId) || !AppLog.areEqual(senderId, knownSenderId)) {
                    requestRegistrationId(senderId, processor);
                } else {
                    processor.onRegistrationSuccess(senderId, knownRegistrationId, false);
                }
            } else {
                // The status named here was just set by isGoogleMessagingAvailable.
                String errMsg = String.format("GcmRegistrationService: Google Messaging is not available: %s", status.name());
                AppLog.logAlert(errMsg);
                processor.onRegistrationError(senderId, errMsg);
            }
        } catch (RegistrationException e) {
            status = GcmAvailability.INTERNAL_ISSUE;
            AppLog.logException(e);
            processor.onRegistrationError(senderId, e.getMessage());
        }
    }

    /**
     * Updates the shared status as a side effect on every call, overwriting any earlier
     * registration error.
     */
    public static boolean isGoogleMessagingAvailable() {
        int gpsStatus = com.google.android.gms.common.GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(Providers.getServiceProvider().getApplication());
        status = GcmAvailability.fromPlayServicesCode(gpsStatus);
        return status.isAvailable();
    }

    /**
     * Unchecked, so it can be thrown inside the try blocks without a throws clause.
     */
    private static class RegistrationException extends RuntimeException {
        RegistrationException(String message) {
            super(message);
        }
    }
}
