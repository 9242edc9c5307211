/*
 * ParamMap variant whose parsing and encoding split and join pairs on RS instead of the default
 * separator.
 */
package app.params;

import messages.BaseMessage;

public class AltSeparatorParamMap extends ParamMap {
    public static final String fieldSeparator = BaseMessage.GS;
    public static final String alternateSeparator = BaseMessage.RS;

    @Override
    protected String getSeparator() {
        return alternateSeparator;
    }


}
