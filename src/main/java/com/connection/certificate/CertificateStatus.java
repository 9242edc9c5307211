/*
 * Maps an X.509 certificate to one of three states by calling checkValidity() against the current
 * time and translating its two checked exceptions.
 */
package com.connection.certificate;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public enum CertificateStatus {

	OK, NOT_YET_VALID, EXPIRED;

	public static CertificateStatus statusOf(X509Certificate cer) {
		// A missing certificate counts as NOT_YET_VALID, not EXPIRED.
		if (cer == null) {
			return NOT_YET_VALID;
		}

		try {
			cer.checkValidity();
		} catch (CertificateExpiredException ex) {
			return EXPIRED;
		} catch (CertificateNotYetValidException ex) {
			return NOT_YET_VALID;
		}
		return OK;
	}
}
