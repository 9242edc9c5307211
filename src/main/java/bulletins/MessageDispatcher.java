package bulletins;

import app.core.AppLog;
import app.prompt.PromptRequest;
import messages.GroupedFieldMap;
import messages.MessageProxy;
import messages.fields.MessageFields;

/**
 * Routes an incoming message by its SUBTYPE field to one abstract handler, building the matching
 * model object on the way. Subclasses supply all the handlers.
 */
public abstract class MessageDispatcher {

    public void dispatch(MessageProxy m) {
        GroupedFieldMap fields = m.getFieldMap();
        String type = MessageFields.SUBTYPE.valueFrom(fields);
        // "T" is time, "M" is notice, "B" is bulletin, "U" is user message and "F" is FX status;
        // any other subtype, or none, is ignored. dispatch never calls onPrompt.
        if (AppLog.isEqual(type, "T")) {
            onTime();
        } else if (AppLog.isEqual(type, "M")) {
            onNotice(Notice.fromMessage(m));
        } else if (AppLog.isEqual(type, "B")) {
            onBulletin(new Bulletin(m));
        } else if (AppLog.isEqual(type, "U")) {
            onUserMessage(new UserMessage(m));
        } else if (AppLog.isEqual(type, "F")) {
            onFxStatus(new FxStatus(m));
        }
    }

    protected abstract void onTime();

    public abstract void onNotice(Notice n);

    protected abstract void onFxStatus(FxStatus u);

    protected abstract void onBulletin(Bulletin b);

    protected abstract void onUserMessage(UserMessage u);

    public abstract void onPrompt(PromptRequest p);
}
