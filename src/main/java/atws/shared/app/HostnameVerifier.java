/*
 * Builds a TLS socket factory whose single trust manager checks the server chain against the
 * system trust store and checks the leaf certificate's names, with wildcards, against the target
 * host. Any failure is deferred to SslCertificateStore, and so is every connection when
 * acceptBadCertificates is set. A certificate the user has accepted for the host passes; otherwise
 * a HostnameVerificationException carrying the collected messages aborts the handshake. A
 * certificate that passes both checks, when acceptBadCertificates is not set, clears any stored
 * acceptance for the host. Host names come from subject alternative names and from CN entries in
 * the subject.
 */
package atws.shared.app;

import atws.shared.R;
import atws.shared.localization.AppResources;
import app.core.AppLog;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HostnameVerifier {
    /**
     * When true, even certificates that pass every check must have been accepted for the host in
     * SslCertificateStore.
     */
    public static boolean acceptBadCertificates;

    /**
     * The trust manager captures hostname, so each factory verifies one host. Any setup failure is
     * rethrown as IOException, on which AppConnectionHelper.parseHostSpec falls back to the
     * default factory.
     */
    static public SocketFactory createSslSocketFactory(final String hostname) throws IOException {
        try {
            TrustManager[] trustManagers;
            final X509TrustManager tm = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    // no need for client certificates
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws HostnameVerificationException {
                    boolean matches = hostname.equals("10.0.2.2"); // Android emulator pointing to local host, don't bother checking cert

                    // Problems are collected rather than thrown at once, so the exception can list
                    // both a trust failure and a hostname mismatch.
                    List<String> messages = new ArrayList<String>();
                    if (!matches) {
                        try {
                            verifyWithSystemTrust(chain, authType);
                        } catch (CertificateException e) {
                            AppLog.logException(e);
                            messages.add(e.getMessage());
                        }
                    }

                    // The leaf is checked against the host name even when system trust was skipped
                    // or failed.
                    X509Certificate leaf = chain[0];
                    // Verify that the certificate hostname matches
                    // the hostname that we are trying to connect to
                    if (!matchesAnyHostname(leaf, hostname)) {
                        AppLog.info("certificate does not match hostname=" + hostname);
                        messages.add(AppResources.getString(R.string.HOSTNAME_DOES_NOT_MATCH));
                    }

                    // With problems, the user's stored acceptance decides. Without problems,
                    // acceptBadCertificates still forces that check, with an empty message list.
                    // Only a clean certificate without that flag clears the stored acceptance.
                    if (!messages.isEmpty()) {
                        checkUserAccepted(hostname, leaf, messages);
                    } else if (acceptBadCertificates) {
                        checkUserAccepted(hostname, leaf, messages);
                    } else {
                        //good certificate just return
                        AppLog.info("got valid certificate for hostname=" + hostname);
                        SslCertificateStore.forgetHost(hostname);
                    }
                }

                // Passes silently when the store has accepted this leaf for the host; otherwise it
                // aborts the handshake.
                protected void checkUserAccepted(String hostname, X509Certificate leaf, List<String> messages) throws HostnameVerificationException {
                    if (!SslCertificateStore.isAccepted(hostname, leaf)) {
                        throw new HostnameVerificationException(leaf, messages);
                    } else {
                        AppLog.info("Bad certificate, but accepted by user for hostName=" + hostname);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            // The custom trust manager is the only one installed; null key managers mean no client
            // key material, and a null random source means the default is used.
            SSLContext context = SSLContext.getInstance("TLS");
            trustManagers = new TrustManager[]{tm};
            context.init(null, trustManagers, null);
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new IOException("Unable to initialize SSL Factory: " + e);
        }
    }

    /**
     * Uses the platform default trust store (null KeyStore) and consults only the first
     * X509TrustManager returned, breaking after it. Keystore and algorithm problems also surface
     * as CertificateException, so the caller records every failure as a message.
     */
    private static void verifyWithSystemTrust(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);
            factory.init((KeyStore) null);
            TrustManager[] managerArray = factory.getTrustManagers();
            if (managerArray != null) {
                for (TrustManager manager : managerArray) {
                    if (manager instanceof X509TrustManager) {
                        try {
                            ((X509TrustManager) manager).checkServerTrusted(chain, authType);
                        } catch (CertificateException ce) {
                            AppLog.logAlert("checkServerTrusted error: " + ce);
                            throw new CertificateException("Invalid certificate:" + ce.getCause().getMessage(), ce);
                        }
                        break;
                    }
                }
            } else {
                throw new CertificateException("Missing trust manager");
            }
        } catch (KeyStoreException e) {
            throw new CertificateException("SSL KeyStore invalid", e);
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException("SSL server trust problem", e);
        }
    }

    /**
     * Checks to see if the supplied hostname matches any of the names on the certificate.
     */
    private static boolean matchesAnyHostname(final Certificate cert, final String hostname) {
        // Names come from a set, so the checking order is unspecified and the first match wins.
        for (String name : getCertificateHostnames(cert)) {
            AppLog.info("Checking " + hostname + " against " + name);
            if (matchesHostname(name, hostname)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches one name against the other, with wildcards.
     */
    public static boolean matchesHostname(final String pattern, final String value) {
        // The pattern must pass AppLog.isNotEmpty, and then the entire value must match, ignoring
        // case.
        return (AppLog.isNotEmpty((CharSequence) pattern) && (toHostnamePattern(pattern).matcher(value).matches()));

    }

    /**
     * Turns a hostname wildcard string into a case-insensitive Java pattern.
     */
    private static Pattern toHostnamePattern(String wildcard) {
        // Literal characters are wrapped in \Q...\E quoting. Appending a regex fragment closes any
        // open quote first, and toString closes a quote still open at the end.
        class PatternBuilder {
            private StringBuilder sb = new StringBuilder();
            private boolean insideQuote = false;

            public void append(String s) {
                if (insideQuote) {
                    sb.append("\\E");
                    insideQuote = false;
                }
                sb.append(s);
            }

            public void append(char c) {
                if (!insideQuote) {
                    sb.append("\\Q");
                    insideQuote = true;
                }
                sb.append(c);
            }

            public String toString() {
                String result = sb.toString();
                if (insideQuote) {
                    result = result + "\\E";
                }
                return result;
            }
        }

        PatternBuilder sb = new PatternBuilder();
        for (char c : wildcard.toCharArray()) {
            switch (c) {
                case '*':
                    sb.append("[^.]*");       // zero or more characters except dots
                    break;
                case '.':
                    sb.append("\\.");
                    break;
                case '?':
                    sb.append("[^.]");
                    break;
                default:
                    sb.append(c);
            }
        }
        return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Collects the host names (subject alternative names and common names) of a certificate.
     */
    public static String[] getCertificateHostnames(final Certificate cert) {
        // There can be multiple names.
        final HashSet<String> names = new HashSet<String>();

        // A certificate that is not X.509 yields an empty array; the set removes names repeated
        // between SAN and CN entries.
        if (cert instanceof X509Certificate) {
            final X509Certificate x509 = (X509Certificate) cert;
            addSubjectAlternativeNames(names, x509);
            addCommonNames(names, x509);
            AppLog.info("getCertficateHostnameList: " + names);
        }

        return names.toArray(new String[names.size()]);
    }

    private static void addSubjectAlternativeNames(Collection<String> result, X509Certificate certificate) {
        try {
            Collection<List<?>> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames != null) {
                for (List<?> subjectAltName : subjectAltNames) {
                    // Entries are [type, value] lists. Only string values of type 2 (DNS name) and
                    // type 7 (IP address) are kept.
                    if (subjectAltName.size() < 2) {
                        continue;
                    }
                    Object typeObj = subjectAltName.get(0);
                    Object nameObj = subjectAltName.get(1);
                    if ((typeObj instanceof Integer) && (nameObj instanceof String)) {
                        int type = (Integer) typeObj;
                        if ((type == 2) || (type == 7)) {
                            result.add(nameObj.toString());
                        }
                    }
                }
            }
        } catch (CertificateParsingException e) {
            // A SAN that cannot be parsed is logged and skipped, leaving only the CN names.
            AppLog.logError("Certificate has an invalid SAN", e);
        }
    }

    private static void addCommonNames(Collection<String> result, X509Certificate certificate) {
        Principal subjectPrincipal = certificate.getSubjectX500Principal();
        if (subjectPrincipal != null) {
            String name = subjectPrincipal.getName();
            if (name != null) {
                parseCommonNames(result, name);
            }
        }
    }

    /**
     * Takes each CN= in the distinguished name up to the next unescaped comma. For CN=a\, b,O=x
     * the escaped comma is skipped, giving a\, b, which is unescaped to a, b and then split into a
     * and b, so one CN can add several names. The search resumes at the terminating comma, so
     * later CN entries are found too.
     */
    private static void parseCommonNames(Collection<String> result, String distinguishedName) {
        int namePosition = 0;
        int nextComma;
        String namePart;
        do {
            namePosition = distinguishedName.indexOf("CN=", namePosition);
            if (namePosition == -1) {
                break;
            }
            namePosition += 3; // Skip "CN="
            nextComma = namePosition;
            while (true) {
                nextComma = distinguishedName.indexOf(",", nextComma);
                if (nextComma != -1) {
                    // Check if the comma was escaped.
                    boolean escaped = nextComma > 0 && distinguishedName.charAt(nextComma - 1) == '\\';
                    if (escaped) {
                        nextComma++; // found an escaped comma, search again (start after current one)
                        continue;
                    }
                }

                break;
            }
            // No further comma was found, so the CN runs to the end of the string.
            if (nextComma == -1) {
                nextComma = distinguishedName.length();
            }
            namePart = distinguishedName.substring(namePosition, nextComma);
            namePart = namePart.trim();
            /* convert \, to , */
            namePart = namePart.replace("\\,", ",");
            String[] parts = namePart.split(",");
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                parts[i] = part.trim();
            }
            result.addAll(Arrays.asList(parts));
            namePosition = nextComma;
        } while (true);
    }


    /**
     * Carries the rejected leaf certificate and the collected reasons out of the handshake.
     */
    public static class HostnameVerificationException extends CertificateException {
        private final X509Certificate certificate;
        private final List<String> messages;

        public X509Certificate getCertificate() {
            return certificate;
        }

        /**
         * A single message is returned unchanged. Several messages are numbered and placed on
         * separate lines, as 1. x and 2. y. An empty list gives an empty string.
         */
        public String getMessage() {
            List<String> messages = new ArrayList<String>(this.messages);
            StringBuilder result = new StringBuilder();
            int messageIndex = 0;
            for (String message : messages) {
                if (result.length() > 0) {
                    result.append("\n");
                }
                if (messages.size() > 1) {
                    messageIndex++;
                    result.append(messageIndex);
                    result.append(". ");
                }
                result.append(message);
            }
            return result.toString();
        }

        public HostnameVerificationException(X509Certificate certificate, List<String> messages) {
            this.certificate = certificate;
            // Keeps a reference to the caller's list rather than copying it.
            this.messages = messages;
        }
    }
}
