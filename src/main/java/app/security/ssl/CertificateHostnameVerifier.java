/*
 * Checks that a TLS peer's leaf certificate covers the requested host, using only its subject
 * alternative names. verify takes the first peer certificate from the session and hands it to
 * verifyCertificateHost. That method sends IP literals, as recognized by okhttp's Util, to an
 * exact IP comparison, and everything else to wildcard-aware DNS matching. Both paths read SAN
 * entries of a single GeneralName type through getSubjectAltNamesOfType: tag 7 for iPAddress and
 * tag 2 for dNSName. The class keeps no state, and only the shared INSTANCE is created.
 */
package app.security.ssl;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import okhttp3.internal.Util;

public final class CertificateHostnameVerifier implements HostnameVerifier {
    public static final CertificateHostnameVerifier INSTANCE = new CertificateHostnameVerifier();

    /**
     * Returns IP entries first and DNS entries after them; the list is empty when the certificate
     * has neither or cannot be parsed.
     */
    public static List<String> getSubjectAltNames(X509Certificate x509Certificate) {
        List ipAddresses = getSubjectAltNamesOfType(x509Certificate, 7);
        List dnsNames = getSubjectAltNamesOfType(x509Certificate, 2);
        ArrayList altNames = new ArrayList(ipAddresses.size() + dnsNames.size());
        altNames.addAll(ipAddresses);
        altNames.addAll(dnsNames);
        return altNames;
    }

    /**
     * Keeps the string value of each SAN entry whose first element equals tag. Entries with fewer
     * than two elements, a null tag or a null value are skipped.
     */
    private static List<String> getSubjectAltNamesOfType(X509Certificate x509Certificate, int tag) {
        ArrayList names = new ArrayList();
        try {
            Collection<List<?>> subjectAlternativeNames = x509Certificate.getSubjectAlternativeNames();
            if (subjectAlternativeNames == null) {
                // A certificate without the SAN extension yields an empty list rather than null,
                // so callers can iterate without checks.
                return Collections.emptyList();
            }
            for (List<?> entry : subjectAlternativeNames) {
                if (entry != null && entry.size() >= 2) {
                    Integer entryTag = (Integer) entry.get(0);
                    if (entryTag != null && entryTag.intValue() == tag) {
                        String name = (String) entry.get(1);
                        if (name != null) {
                            names.add(name);
                        }
                    }
                }
            }
            return names;
        } catch (CertificateParsingException unused) {
            return Collections.emptyList();
        }
    }

    private CertificateHostnameVerifier() {
    }

    private boolean verifyDnsNames(String hostname, X509Certificate x509Certificate) {
        // Lowercasing here matters because matchDomainPattern lowercases only the pattern.
        String lowercaseHostname = hostname.toLowerCase(Locale.US);
        Iterator<String> it = getSubjectAltNamesOfType(x509Certificate, 2).iterator();
        while (it.hasNext()) {
            if (matchDomainPattern(lowercaseHostname, it.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the literal strings, ignoring case only. For example "FE80::1" matches "fe80::1",
     * but differently written forms of the same address do not.
     */
    private boolean verifyIpAddresses(String ipAddress, X509Certificate x509Certificate) {
        List<String> ipAddresses = getSubjectAltNamesOfType(x509Certificate, 7);
        int size = ipAddresses.size();
        for (int i = 0; i < size; i++) {
            if (ipAddress.equalsIgnoreCase(ipAddresses.get(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean verifyCertificateHost(String host, X509Certificate x509Certificate) {
        return Util.canParseAsIpAddress(host) ? verifyIpAddresses(host, x509Certificate) : verifyDnsNames(host, x509Certificate);
    }


    public boolean matchDomainPattern(String domain, String pattern) {
        // Basic validations
        if (domain == null || domain.length() == 0 ||
            domain.startsWith(".") || domain.endsWith("..") ||
            pattern == null || pattern.length() == 0 ||
            pattern.startsWith(".") || pattern.endsWith("..")) {
            // Rejects empty or malformed names before any normalization is applied.
            return false;
        }

        // Normalize domains (always use fully qualified with trailing dot)
        if (!domain.endsWith(".")) {
            // With this step, "example.com" and "example.com." compare as equal.
            domain += ".";
        }
        if (!pattern.endsWith(".")) {
            pattern += ".";
        }
        
        // Convert to lowercase for case-insensitive comparison
        pattern = pattern.toLowerCase(Locale.US);

        // Handle simple case - no wildcard
        if (!pattern.contains("*")) {
            // The domain is not lowercased here, so callers must pass it lowercase, as
            // verifyDnsNames does.
            return domain.equals(pattern);
        }

        // Handle wildcard patterns
        if (!pattern.startsWith("*.") || pattern.indexOf('*', 1) != -1) {
            // Invalid wildcard pattern (doesn't start with "*." or contains additional '*')
            return false;
        }

        // Match the domain against the wildcard pattern
        if (domain.length() < pattern.length()) {
            // Domain is too short to match the pattern
            return false;
        }

        // A bare "*" normalizes to "*.". It is refused because its suffix "." would let any
        // single-label name match.
        if ("*.".equals(pattern)) {
            return false;
        }

        // Remove the leading '*' from pattern and check if domain ends with the rest
        String suffix = pattern.substring(1); // Keep the dot: ".xxx.com."
        if (!domain.endsWith(suffix)) {
            return false;
        }

        // Ensure there's no additional dots in the part matched by *
        // This prevents *.example.com matching foo.bar.example.com
        int prefixLength = domain.length() - suffix.length();
        if (prefixLength <= 0) {
            return true;
        }

        int lastDotBeforeWildcard = domain.lastIndexOf('.', prefixLength - 1);
        if (lastDotBeforeWildcard != -1) {
            // There are additional dots in the part represented by *
            return false;
        }

        return true;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            // Only the leaf certificate at index 0 is checked. Any SSLException, such as an
            // unverified peer, results in rejection.
            return verifyCertificateHost(hostname, (X509Certificate) session.getPeerCertificates()[0]);
        } catch (SSLException unused) {
            return false;
        }
    }
}
