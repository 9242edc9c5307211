package com.connection.message;

import com.connection.certificate.CertificateStatus;

/**
 * Callbacks raised by SecureSession as the secure handshake progresses.
 */
public interface SecureConnectionListener {

    void onSecureReady();

    void onCipherError(CertificateStatus status);

    void onRedirect(String redirect);

    void onFailure();
}
