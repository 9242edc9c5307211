/*
 * Models a notice that is built from an incoming message, from a user message or as a local
 * read-only/real-time update notice. Each path sets its own dismissable and visible flags, and
 * isActionable combines them. equals and hashCode compare only type, title, priority and body.
 */
package bulletins;

import app.core.AppLog;
import atws.shared.localization.AppResources;
import messages.GroupedFieldMap;
import messages.MessageProxy;
import messages.fields.MessageFields;

public class Notice {
    private final String type;
    private final String body;

    private final String exchange;

    private String title;
    private Boolean priority;
    private boolean dismissable;
    private boolean visible = true;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public Boolean getPriority() {
        return priority;
    }

    public String getBody() {
        return body;
    }

    public String getExchange() {
        return exchange;
    }

    public boolean isDismissable() {
        return dismissable;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isActionable() {
        // True only for a notice that is neither dismissable nor visible, such as one built from a
        // message that had no headline.
        return !isDismissable() && !isVisible();
    }

    private Notice(String title, String body, String type, boolean dismissable, boolean visible, String exchange) {
        this.type = type;
        this.title = title;
        this.body = body;
        this.dismissable = dismissable;
        this.visible = visible;
        this.exchange = exchange;
        // When no title is given, the normalized type takes its place.
        if (AppLog.isEmpty(this.title)) {
            this.title = AppLog.normalize(type);
        }
    }

    private Notice(MessageProxy message) {
        GroupedFieldMap fields = message.getFieldMap();
        // The type is read from TEXT and the title from HEADLINE; dismissable stays false on this
        // path.
        type = MessageFields.TEXT.valueFrom(fields);
        title = MessageFields.HEADLINE.valueFrom(fields);
        priority = MessageFields.PRIORITY.valueFrom(fields);
        body = MessageFields.BODY.valueFrom(fields);
        exchange = MessageFields.EXCHANGE.valueFrom(fields);
        // A message without a headline yields a hidden notice whose title is the normalized type.
        if (AppLog.isEmpty(title)) {
            visible = false;
            title = AppLog.normalize(type);
        }
    }

    /**
     * Exchange, dismissable and visible are not compared, so two notices that differ only in those
     * flags are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Notice notice = (Notice) o;

        if (type != null ? !type.equals(notice.type) : notice.type != null) return false;
        if (title != null ? !title.equals(notice.title) : notice.title != null) return false;
        if (priority != null ? !priority.equals(notice.priority) : notice.priority != null) return false;
        return body != null ? body.equals(notice.body) : notice.body == null;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (priority != null ? priority.hashCode() : 0);
        result = 31 * result + (body != null ? body.hashCode() : 0);
        return result;
    }

    public static Notice fromMessage(MessageProxy message) {
        return new Notice(message);
    }

    public static Notice fromUserMessage(UserMessage message) {
        // User messages become dismissable, visible notices with no type or exchange.
        return new Notice(message.getTitle(), message.getText(), null, true, true, null);
    }

    public static Notice roUpdateNotice(boolean toRealTime) {
        String body = AppResources.getCapitalizedString(toRealTime ? AppResources.StringIds.RW_RO_MSG : AppResources.StringIds.RO_RW_MSG, "${mobileTws}", true);
        // The current time in the title makes each update notice's title distinct.
        String title = "roUpdate_" + System.currentTimeMillis();
        // The localized text is passed as the type argument, so body stays null. The notice is
        // dismissable and hidden.
        return new Notice(title, null, body, true, false, null);
    }
}
