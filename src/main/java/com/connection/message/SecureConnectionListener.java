/*
 * Callbacks SecureSession invokes for a completed secure connection, certificate errors, redirects
 * and connection failures.
 */
package com.connection.message;

import com.connection.certificate.CertificateStatus;

public interface SecureConnectionListener {

    void onSecureConnect();

    void onCertificateError(CertificateStatus status);

    void onRedirect(String redirect);

    void onSecureConnectError();
}
