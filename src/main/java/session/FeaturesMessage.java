/*
 * Builds a "JP" message that carries an identifier and the string field "FEATURES". The private
 * constructor forces creation through createFeatures.
 */
package session;

import messages.Message2;
import messages.fields.MessageFields;

public class FeaturesMessage extends Message2 {
    private FeaturesMessage() {
        super("JP");
    }

    public static FeaturesMessage createFeatures() {
        FeaturesMessage ret = new FeaturesMessage();
        ret.addIdentifier();
        ret.addField(MessageFields.stringFields.encode("FEATURES"));
        return ret;
    }
}
