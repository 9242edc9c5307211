/*
 * Outcome of a handshake step: only SUCCESS reports isSuccess true, while PENDING, FAILURE and
 * fromStatus results report false.
 */
package com.connection.crypto;

import com.connection.certificate.CertificateStatus;

public class CipherResult {
	public static final CipherResult SUCCESS = new CipherResult() {
		@Override
		public boolean isSuccess() {
			return true;
		}
	};
	public static final CipherResult PENDING = new CipherResult();
	public static final CipherResult FAILURE = new CipherResult();

	public CertificateStatus getStatus() {
		return CertificateStatus.OK;
	}

	/**
	 * Wraps a certificate status so a failure can say why; the other results report OK.
	 */
	public static CipherResult fromStatus(final CertificateStatus status) {
		return new CipherResult() {
			@Override
			public CertificateStatus getStatus() {
				return status;
			}
		};
	}

	@Override
	public String toString() {
		return super.toString() + (this == SUCCESS ? "success" : "failed");
	}

	public boolean isSuccess() {
		return false;
	}

}
