/*
 * Parses and rebuilds a ';'-separated contract spec string. The first token carries the conid as
 * leading digits and, after '@', a symbol up to the next ';'. It is followed by currency, exchange
 * and a comma-separated list of "contract/ratio" legs. An optional ":CF:" tag before '@' gives the
 * route. toSpecString writes the same layout back. Integer.MAX_VALUE is the conid meaning "none",
 * and equality is case-insensitive on conid, symbol and spec text.
 */
package app.prompt;

import app.core.AppLog;
import app.core.StringUtils;
import com.connection.util.BaseUtils;
import com.connection.util.DelimitedTokenizer;

import java.util.ArrayList;
import java.util.List;

public class ContractSpec {
    private final int conid;
    private final String symbol;
    private String specString;
    private final String currency;
    private final String exchange;
    private List<ComboLeg> legs;
    private String route;
    /**
     * The sentinel pairs the "no conid" value with a null symbol. isUndefined compares against it
     * with equals, so any spec with that conid, an empty symbol and an equal spec text also counts
     * as undefined.
     */
    public static final ContractSpec UNDEFINED = new ContractSpec(Integer.MAX_VALUE, null);

    public int getConid() {
        return conid;
    }

    public int getId() {
        return conid;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getCurrency() {
        return currency;
    }

    public String getExchange() {
        return exchange;
    }

    public String getSpecString() {
        return specString;
    }

    /**
     * legs stays null until getLegs creates it, so both null and empty mean "no legs".
     */
    public boolean hasLegs() {
        return legs != null && legs.size() > 0;
    }

    public boolean isCombo() {
        return hasLegs();
    }

    public boolean hasRoute() {
        return AppLog.isNotEmpty(route);
    }

    public boolean hasValidConid() {
        return conid != Integer.MAX_VALUE;
    }

    /** Whether the spec names a contract (a quote row's contract, whose details a tap opens). */
    public boolean isSpecialSymbol() {
        return hasValidConid();
    }

    public ContractSpec(int conid, String symbol) {
        this.conid = conid;
        this.symbol = symbol;
        this.specString = StringUtils.formatWithSuffix(this.conid, symbol);
        this.currency = null;
        this.exchange = null;
        this.route = null;
    }

    public ContractSpec(String spec) {
        this(spec, true);
    }

    /**
     * SMART is stripped before conid and symbol are parsed, but the route is read from the
     * unstripped spec.
     */
    public ContractSpec(String spec, boolean allowSmart) {
        this.specString = allowSmart ? stripSmart(spec) : spec;
        this.conid = parseConid(specString);
        this.symbol = extractRoute(specString);
        this.route = extractCfTag(spec);
        // The first token (conid and symbol) is skipped. For "123@X;USD;EX;456/+1,789/-1" this
        // gives conid 123, symbol "X", currency USD, exchange EX and legs 456 with ratio 1 and 789
        // with ratio -1.
        DelimitedTokenizer tk = new DelimitedTokenizer(specString, ";", true);
        tk.nextToken();
        if (tk.hasMoreTokens()) {
            currency = tk.nextToken();
            exchange = tk.nextToken();
            String legSpec = tk.nextToken();
            // A missing legs token is replaced by an empty string before the comma split.
            tk = new DelimitedTokenizer(AppLog.nullToEmpty(legSpec), ",");
            while (tk.hasMoreTokens()) {
                String token = tk.nextToken();
                ComboLeg leg = new ComboLeg(token);
                getLegs().add(leg);
            }
        } else {
            currency = null;
            exchange = null;
        }
    }

    // Removes the SMART token together with the character in front of it
    public static String stripSmart(String specString) {
        // Only the first match is found, case-insensitively. For "123@X;SMART", i is 6 and
        // ";SMART" is removed, giving "123@X". A match at index 0 is left in place. The found text
        // is then removed everywhere it occurs with that exact case.
        String keyword = "SMART".toUpperCase();
        int i = specString.toUpperCase().indexOf(keyword);
        if (i > 0)
            specString = specString.replace(specString.substring(i - 1, i + keyword.length()), "");
        return specString;
    }

    public static boolean isUndefined(ContractSpec contractSpec) {
        // A null spec also counts as undefined.
        return contractSpec == null || BaseUtils.areObjectsEqual(contractSpec, UNDEFINED);
    }

    public List<ComboLeg> getLegs() {
        if (legs == null)
            legs = new ArrayList<>();
        return legs;
    }

    @Override
    public String toString() {
        return specString;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        ContractSpec that = (ContractSpec) obj;

        // Equality ignores currency, exchange, legs and route, and compares text
        // case-insensitively, as does hashCode.
        if (getConid() != that.conid) return false;
        if (!(AppLog.nullToEmpty(symbol).equalsIgnoreCase(AppLog.nullToEmpty(that.symbol)))) return false;
        if (!(AppLog.nullToEmpty(specString).equalsIgnoreCase(AppLog.nullToEmpty(that.specString)))) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The conid seeds the hash. A null or empty string adds 0, which matches equals treating
        // null as empty.
        int result = conid;
        result = 31 * result + (AppLog.isNotEmpty(symbol) ? ignoreCaseHash(symbol) : 0);
        result = 31 * result + (AppLog.isNotEmpty(specString) ? ignoreCaseHash(specString) : 0);
        return result;
    }

    /**
     * Each character goes through upper then lower case, so strings that equalsIgnoreCase calls
     * equal hash alike: both "ab" and "AB" give 31*97+98 = 3105.
     */
    private static int ignoreCaseHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++)
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        return h;
    }

    /**
     * Legs are matched by conid only. A null target gives false, and the call creates the empty
     * leg list if none exists.
     */
    public boolean hasLegWith(ContractSpec specTarget) {
        if (specTarget == null)
            return false;
        List<ComboLeg> list = getLegs();
        for (ComboLeg comboLeg : list) {
            if (specTarget.getConid() == comboLeg.getContract().getConid())
                return true;
        }
        return false;
    }

    /**
     * Null currency or exchange is written as empty, and the ';' after the exchange is written
     * even with no legs. A positive ratio gets an explicit sign: ratio 2 becomes "/+2", while -1
     * and 0 stay "/-1" and "/0".
     */
    public static String toSpecString(ContractSpec contractSpec) {
        StringBuilder spec = new StringBuilder(StringUtils.formatWithSuffix(contractSpec.getConid(), contractSpec.getSymbol()));
        spec.append(";");
        spec.append(AppLog.nullToEmpty(contractSpec.getCurrency()));
        spec.append(";");
        spec.append(AppLog.nullToEmpty(contractSpec.getExchange()));
        spec.append(";");
        List<ComboLeg> list = contractSpec.getLegs();
        for (int i = 0; i < list.size(); i++) {
            ComboLeg comboLeg = list.get(i);
            ContractSpec legContract = comboLeg.getContract();
            spec.append(i > 0 ? "," : "");
            spec.append(StringUtils.formatWithSuffix(legContract.getConid(), legContract.getSymbol()));
            int ratio = comboLeg.getRatio();
            spec.append(String.valueOf('/'));
            spec.append(ratio > 0 ? "+" + String.valueOf(ratio) : String.valueOf(ratio));
        }
        return spec.toString();
    }

    public static int parseConid(String specString) {
        if (AppLog.isEmpty(specString))
            return Integer.MAX_VALUE;
        StringBuilder builder = new StringBuilder();
        int sz = specString.length();
        for (int i = 0; i < sz; i++) {
            char c = specString.charAt(i);
            if (Character.isDigit(c) || (i == 0 && c == '-'))
                builder.append(c);
            else
                break;
        }
        try {
            return Integer.parseInt(builder.toString());
        } catch (NumberFormatException ignored) {
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Returns the text after the first '@', up to the first ';' after it. When the string has no
     * ';', the delimiter is (char) -1, which ordinary text does not contain, so reading runs to
     * the end: "123@X" gives "X". With no '@' the result is "".
     */
    public static String extractRoute(String specString) {
        if (AppLog.isEmpty(specString))
            return "";
        int i = specString.indexOf('@');
        if (i > -1) {
            int delimChar = specString.contains(";") ? ';' : (char) -1;
            StringBuilder sb = new StringBuilder();

            while (++i < specString.length()) {
                char c = specString.charAt(i);
                if (c != delimChar)
                    sb.append(c);
                else
                    break;
            }
            String route = sb.toString();
            return route == null ? "" : route;
        }
        return "";
    }

    /**
     * Returns null when ":CF:" is absent. Otherwise it returns the text after ":CF:" within the
     * part before '@': "123:CF:AB@X" gives "AB", but "123@X:CF:" gives "" because the tag lies
     * after '@'.
     */
    public static String extractCfTag(String specString) {
        if (AppLog.isEmpty(specString))
            return null;
        if (specString.indexOf(":CF:") == -1)
            return null;

        int i = specString.indexOf('@');
        if (i >= 0)
            specString = specString.substring(0, i);

        i = specString.indexOf(":CF:");
        return i < 0 ? "" : specString.substring(i + 4);
    }

    public static class ComboLeg {
        private final ContractSpec contract;
        private final int ratio;

        public ContractSpec getContract() {
            return contract;
        }

        public int getRatio() {
            return ratio;
        }

        public ComboLeg(ContractSpec contract, int ratio) {
            this.contract = contract;
            this.ratio = ratio;
        }

        /**
         * The spec must contain '/'. Without one, substring(0, -1) throws. The part before it is
         * parsed as a full ContractSpec.
         */
        public ComboLeg(String spec) {
            int i = spec.indexOf('/');
            String contractText = spec.substring(0, i);
            contract = new ContractSpec(contractText);
            String ratioText = spec.substring(i + 1);

            // If the ratio text cannot be parsed even after a leading '+' is dropped, the ratio
            // stays Integer.MAX_VALUE. The failure is logged as an error when the text starts with
            // '+', and as an alert otherwise.
            int r = Integer.MAX_VALUE;
            try {
                r = Integer.parseInt(ratioText);
            } catch (NumberFormatException e) {
                if (ratioText.startsWith("+")) {
                    try {
                        r = Integer.parseInt(ratioText.substring(1));
                    } catch (NumberFormatException e2) {
                        AppLog.logError("Wrong COMBO leg ratio format " + spec, e2);
                    }
                } else
                    AppLog.logAlert("Wrong COMBO leg ratio format " + spec);
            }
            this.ratio = r;
        }
    }
}
