/*
 * Reads SOH-separated "tag=value" pieces of one text in order as FixTokens, through hasNext and
 * next.
 */
package messages;

import app.core.AppLog;
import app.core.StringUtils;
import com.connection.fix.FixUtils;
import com.connection.util.DelimitedTokenizer;

public class TokenReader {

    /**
     * One shared tag-0 token, with an empty value, returned for every piece that lacks '='.
     */
    private static final FixToken EMPTY_TOKEN = FixToken.emptyToken();
    private final String input;
    private final DelimitedTokenizer tok;

    public TokenReader(String input) {
        this.input = input;
        tok = new DelimitedTokenizer(input, FixUtils.SOH);
    }

    public boolean hasNext() {
        return tok.hasMoreTokens();
    }

    // return an empty token object if parsing fails
    public FixToken next() {
        // When a piece has no '=', the failure is logged with the whole input and the empty token
        // is returned. Callers then see tag 0 rather than an exception.
        FixToken result = EMPTY_TOKEN;
        try {
            String tagValue = tok.nextToken();
            result = new FixToken(tagValue);
        } catch (InvalidDataException idx) {
            if (AppLog.isEnabled())
                AppLog.info(StringUtils.concat("Failed to parse message:[", input, "]"));
            AppLog.logException(idx);
        }
        return result;
    }

}
