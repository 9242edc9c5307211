/*
 * Turns a security definition reply into a callback. A reply counts as success when its success
 * flag is absent or true. Its valid dates and date formats, split on ';', are then passed to
 * onDefinition. Otherwise the error text goes to onError.
 */
package app.prompt;

import app.core.AppLog;
import app.core.ExpiryData;
import app.core.StringUtils;
import handlers.MessageListener;
import messages.MessageProxy;
import messages.fields.MessageFields;

public class SecurityDefinitionHandler implements MessageListener {
    private final app.prompt.TifRules client;

    public SecurityDefinitionHandler(app.prompt.TifRules client) {
        this.client = client;
    }

    @Override
    public void onMessage(MessageProxy messageProxy) {
        String validEmptyProperties = MessageFields.VALID_DATES.read(messageProxy.getFieldMap());
        String dateFormat = MessageFields.DATE_FORMATS.read(messageProxy.getFieldMap());
        if (!(MessageFields.SUCCESS.contains(messageProxy.getFieldMap())) || MessageFields.SUCCESS.read(messageProxy.getFieldMap())) {
            // means this response is success
            ExpiryData validDates = null;
            // An empty or missing field is passed on as null instead of an empty split.
            if (AppLog.isNotEmpty(validEmptyProperties))
                validDates = StringUtils.split(validEmptyProperties, ";");
            ExpiryData timeFormat = null;
            if (AppLog.isNotEmpty(dateFormat))
                timeFormat = StringUtils.split(dateFormat, ";");
            client.onDefinition(validDates, timeFormat);
        } else {
            // means this response is error
            client.onError(MessageFields.ERROR_TEXT.read(messageProxy.getFieldMap()));
        }
    }
}
