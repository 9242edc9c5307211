/*
 * Static per-host registry of certificates the user chose to accept, plus one listener for
 * certificate problems. acceptCertificate appends to the host's list and creates it on first use.
 * isAccepted checks membership with equals, and forgetHost drops all of a host's entries at once.
 */
package atws.shared.app;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple store for tolerated bad SSL certificates, by host.
 */
public class SslCertificateStore {

    public interface SslProblemListener {
        void onSslProblem(String server_, final X509Certificate certificate_, String details_);
    }

    private static SslProblemListener listener;
    private static Map<String, List<X509Certificate>> acceptedCertificates = new HashMap<String, List<X509Certificate>>();

    public static void setListener(SslProblemListener listener_) {
        listener = listener_;
    }

    /**
     * Returns true whether or not a listener is set; without a listener the problem is not passed
     * anywhere.
     */
    public static boolean notifyProblem(String server_, final X509Certificate certificate_, String details_) {
        SslProblemListener listener_ = listener;
        if (listener_ != null) {
            listener_.onSslProblem(server_, certificate_, details_);
            return true;
        } else {
            return true;
        }
    }

    public static void acceptCertificate(String host_, X509Certificate cert_) {
        List<X509Certificate> certificates_ = acceptedCertificates.get(host_);
        if (certificates_ == null) {
            certificates_ = new ArrayList<X509Certificate>();
            acceptedCertificates.put(host_, certificates_);
        }
        // Entries are not deduplicated, so the same certificate can be listed twice for a host.
        certificates_.add(cert_);
    }

    public static void forgetHost(String host_) {
        acceptedCertificates.remove(host_);
    }

    public static boolean isAccepted(String host_, X509Certificate cert_) {
        List<X509Certificate> certificates_ = acceptedCertificates.get(host_);
        if (certificates_ != null) {
            return certificates_.contains(cert_);
        }
        return false;
    }
}
