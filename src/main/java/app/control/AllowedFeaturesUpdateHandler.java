/*
 * Turns the capabilities field of a server message into a list of trimmed, non-blank feature names
 * and hands it to the controller's allowed features; an empty field gives an empty list.
 */
package app.control;

import app.core.AppLog;
import messages.MessageProxy;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the allowed features from the server's "AF" message: a list of feature names.
 */
public class AllowedFeaturesUpdateHandler {

    public static void onAllowedFeaturesUpdated(MessageProxy message) {
        String value = message.getField(MessageFields.CAPABILITIES.getTag());
        List<String> features = new ArrayList<String>();
        if (AppLog.isNotEmpty(value)) {
            // Commas and semicolons both separate names, so ' A, B;;C' gives [A, B, C].
            for (String name : value.split("[,;]")) {
                if (AppLog.isNotEmpty(name.trim())) {
                    features.add(name.trim());
                }
            }
        }
        Control.getInstance().allowedFeatures().update(features);
    }
}
