package client.api.fyi.model;

/**
 * The extended HTML text of a notification.
 */
public class ExtendedHtml {
    private final String html;

    public ExtendedHtml(String html) {
        this.html = html;
    }

    public String getHtml() {
        return html;
    }
}
