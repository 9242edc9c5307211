/*
 * Builds exercise messages of type "EX". The constructor adds the identifier, forConid adds the
 * CONIDEX field, and forConidRouted reuses forConid and then adds ROUTED set to true.
 */
package app.order;

import messages.Message2;
import messages.fields.MessageFields;

public class ExerciseOrder extends Message2 {
    public ExerciseOrder() {
        super("EX");
        addIdentifier();
    }

    public static ExerciseOrder forConid(String conid) {
        ExerciseOrder rv = new ExerciseOrder();
        rv.addField(MessageFields.CONIDEX.create(conid));
        return rv;
    }

    public static ExerciseOrder forConidRouted(String conid) {
        ExerciseOrder rv = forConid(conid);
        rv.addField(MessageFields.ROUTED.of(true));
        return rv;
    }
}
