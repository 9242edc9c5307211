package links;

import app.control.LinksCache;

import handlers.MessageHandler;

import messages.MessageProxy;
import messages.fields.MessageFields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the reply to a LinkRequest: its JSON data maps each link type to the list of its links
 * ({"caption", "url", "props", "type"}). The links go to the links cache and to the callback.
 */
public class LinksRequestCallback extends MessageHandler {

    private final LinksCallback m_callback;
    /**
     * The link type asked for, when the request named one type; null otherwise.
     */
    private final String m_linkType;

    public LinksRequestCallback(LinksCallback callback) {
        this(callback, null);
    }

    public LinksRequestCallback(LinksCallback callback, String linkType) {
        m_callback = callback;
        m_linkType = linkType;
    }

    @Override
    protected void handleMessage(MessageProxy message) {
        String error = MessageFields.ERROR_TEXT.get(message);
        if (error != null) {
            showMessage(error);
            return;
        }
        String json = MessageFields.JSON_DATA.get(message);
        Map<String, List<LinkItem>> links = new HashMap<String, List<LinkItem>>();
        try {
            if (json != null) {
                JSONObject data = new JSONObject(json);
                for (Iterator<String> it = data.keys(); it.hasNext(); ) {
                    String linkType = it.next();
                    JSONArray array = data.getJSONArray(linkType);
                    List<LinkItem> items = new ArrayList<LinkItem>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject link = array.getJSONObject(i);
                        items.add(new LinkItem(link.optString("caption", null), link.optString("url", null),
                                link.optString("props", null), link.optInt("type", LinkItem.TYPE_URL)));
                    }
                    links.put(linkType, items);
                }
            }
        } catch (JSONException e) {
            showMessage(e.getMessage());
            return;
        }
        if (m_linkType != null && !links.containsKey(m_linkType)) {
            // The reply has no links of the requested type: the callback gets an empty list for it.
            links.put(m_linkType, new ArrayList<LinkItem>());
        }
        LinksCache.getInstance().getLinks().putAll(links);
        if (m_callback != null) {
            m_callback.onLinksLoaded(links);
        }
    }

    @Override
    protected void showMessage(String txt) {
        if (m_callback != null) {
            m_callback.onLinksFailed(txt);
        }
    }
}
