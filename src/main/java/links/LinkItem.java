package links;

import app.core.Predicate;

/**
 * One link the server gives: its caption and its url (or phone number), with its link type and
 * extra properties. The callers read the caption and the url under several names.
 */
public class LinkItem {
    public static final int TYPE_URL = 0;
    public static final int TYPE_PHONE = 1;
    public static final int TYPE_HELP_TOOL = 2;
    public static final int TYPE_BULLETIN_MARKER = 3;

    /**
     * Matches the marker items that stand in a links list where the bulletins go.
     */
    public static final Predicate<Object> BULLETIN_MARKER = new Predicate<Object>() {
        @Override
        public boolean test(Object item) {
            return item instanceof LinkItem && ((LinkItem) item).m_type == TYPE_BULLETIN_MARKER;
        }
    };

    private final String m_caption;
    private final String m_url;
    private final String m_props;
    private final int m_type;

    public LinkItem(String caption, String url) {
        this(caption, url, null, TYPE_URL);
    }

    public LinkItem(String caption, String url, String props, int type) {
        m_caption = caption;
        m_url = url;
        m_props = props;
        m_type = type;
    }

    /**
     * A symbol paired with its name.
     */
    public static LinkItem withName(String symbol, String name) {
        return new LinkItem(symbol, name);
    }

    /**
     * A symbol paired with its code.
     */
    public static LinkItem withCode(String symbol, String code) {
        return new LinkItem(symbol, code);
    }

    public String getCaption() {
        return m_caption;
    }

    public String getTitle() {
        return m_caption;
    }

    public String getName() {
        return m_caption;
    }

    public String getKey() {
        return m_caption;
    }

    public String getUrl() {
        return m_url;
    }

    public String getLink() {
        return m_url;
    }

    public String getValue() {
        return m_url;
    }

    public String getProps() {
        return m_props;
    }

    public int getType() {
        return m_type;
    }

    public boolean isUrl() {
        return m_type == TYPE_URL;
    }

    public boolean isCallable() {
        return m_type == TYPE_PHONE;
    }

    public boolean isHelpTool() {
        return m_type == TYPE_HELP_TOOL;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LinkItem)) {
            return false;
        }
        LinkItem other = (LinkItem) o;
        return m_type == other.m_type && java.util.Objects.equals(m_caption, other.m_caption) && java.util.Objects.equals(m_url, other.m_url);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(m_caption, m_url, m_type);
    }

    @Override
    public String toString() {
        return "LinkItem[" + m_caption + ", " + m_url + ", type=" + m_type + "]";
    }
}
