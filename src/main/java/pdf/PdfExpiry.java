/*
 * Holds one expiry parsed from a string, with default and regular flags taken from the text after
 * "#".
 */
package pdf;

public class PdfExpiry {

    private final String expiry;
    private final boolean defaultExpiry;
    private final boolean regular;

    public boolean isRegular() {
        return regular;
    }

    public boolean isDefaultExpiry() {
        return defaultExpiry;
    }

    public String getExpiry() {
        return expiry;
    }

    PdfExpiry(final String exp) {
        final String[] exps = exp.split("#");// expiry, then optional flags: d = default, r = regular
        expiry = exps[0];
        // A flag letter can appear anywhere in the second part, so "X#dr" sets both flags and
        // "X#r" sets only regular. Text after a second "#" is ignored.
        defaultExpiry = exps.length > 1 && exps[1].indexOf("d") > -1;
        regular = exps.length > 1 && exps[1].indexOf("r") > -1;
    }

    @Override
    public String toString() {
        return "PdfExpiry [m_regular=" + regular + ", m_defaultExp=" + defaultExpiry + ", m_exp=" + expiry + "]";
    }
}
