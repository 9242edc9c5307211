package app.order;

public class TraderType {

    /**
     * Codes in their listed order. '?' has no case in describeType, so it maps to "???", the same
     * as any character not listed here.
     */
    public static final char[] TYPE_CODES = {
            '?', 'b', 'c', 'f', 'm', 'n', 'y', 'v', 'p'
    };

    /**
     * Returns the display label for a code, and "???" for anything unknown.
     */
    public static String describeType(char ch) {
        switch (ch) {
            case 'b':
                return "Broker Dealer";
            case 'c':
                return "Customer";
            case 'f':
                return "Firm";
            case 'm':
                return "Market Maker";
            case 'n':
                return "FarMM";
            case 'y':
                return "Specialist";
            case 'v':
                return "Professional";
            case 'p':
                return "Per Account";
            default:
                return "???";
        }
    }

}
