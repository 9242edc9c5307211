/*
 * Supplies the stored sender and registration ids and receives the outcome of each registration.
 */
package atws.shared.gcm;

public interface RegistrationProcessor {
    String getSenderId();

    String getRegistrationId();

    void onRegistrationError(String senderId, String errorMessage);

    void onRegistrationSuccess(String senderId, String registrationId, boolean updateServer);
}
