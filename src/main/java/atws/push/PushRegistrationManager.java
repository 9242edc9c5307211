package atws.push;

import atws.shared.gcm.GcmRegistrationService;
import atws.shared.gcm.RegistrationProcessor;

/**
 * Registers the application for push messages through GcmRegistrationService and reports the
 * registration token to the callback.
 */
public class PushRegistrationManager {

    /**
     * The application's own push service (RaltaRa) and its settings are offered on every build.
     */
    public static boolean isRaltaRaAllowed() {
        return true;
    }

    /**
     * Registers with the sender id that the callback gives as its push token. The stored sender id
     * and registration id let a registration that is still valid be reused.
     */
    public void register(final RegistrationCallback callback) {
        GcmRegistrationService.registerForGcmService(callback.getPushToken(), new RegistrationProcessor() {
            @Override
            public String getSenderId() {
                return callback.getSenderId();
            }

            @Override
            public String getRegistrationId() {
                return callback.getAppId();
            }

            @Override
            public void onRegistrationError(String senderId, String errorMessage) {
                callback.onFailed(errorMessage);
            }

            @Override
            public void onRegistrationSuccess(String senderId, String registrationId, boolean updateServer) {
                callback.onRegistered(new RegistrationResult(registrationId, updateServer));
            }
        });
    }

    public interface RegistrationCallback {
        /** The sender id to register with. */
        String getPushToken();

        /** The sender id of the stored registration. */
        String getSenderId();

        /** The stored registration id. */
        String getAppId();

        void onRegistered(RegistrationResult result);

        void onFailed(String cause);
    }

    public static class RegistrationResult {
        private final String m_token;
        private final boolean m_newRegistration;

        public RegistrationResult(String token, boolean newRegistration) {
            m_token = token;
            m_newRegistration = newRegistration;
        }

        public String getToken() {
            return m_token;
        }

        /** False when the stored registration was reused. */
        public boolean isNewRegistration() {
            return m_newRegistration;
        }
    }
}
