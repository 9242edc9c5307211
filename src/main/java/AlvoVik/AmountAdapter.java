package AlvoVik;

/**
 * The response to an IBTK challenge.
 */
final class AmountAdapter {

    /**
     * The IBTK response is the digit by digit sum, modulo 10, of the challenge and the code the
     * user read from the device; digits beyond the shorter of the two are kept as they are.
     */
    static String calculateIbtkResponse(String challenge, String code) {
        StringBuilder sb = new StringBuilder(code.length());
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (i < challenge.length() && Character.isDigit(c) && Character.isDigit(challenge.charAt(i))) {
                c = (char) ('0' + (c - '0' + challenge.charAt(i) - '0') % 10);
            }
            sb.append(c);
        }
        if (challenge.length() > code.length()) {
            sb.append(challenge, code.length(), challenge.length());
        }
        return sb.toString();
    }
}
