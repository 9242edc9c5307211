/*
 * Tracks which bulletins the user has read and converts that state to and from an encoded ParamMap
 * string. Regular bulletins use a high-water mark: any id at or below regularId counts as read.
 * Popups are read only when their id is in an explicit list. BulletinHandler asks isUnread during
 * its scans and calls markRead when a bulletin is read or removed.
 */
package atws.shared.bulletin;

import app.core.AppLog;

import app.params.Encodable;
import app.params.ParamMap;

import bulletins.Bulletin;

import com.connection.util.DelimitedTokenizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates read bulletins data
 */
public class ReadBulletinsData implements Encodable {
    private static final Integer KEY_REGULAR = new Integer(1);
    private static final Integer KEY_POPUP = new Integer(2);
    private int regularId;
    private List<Integer> popupIds = new ArrayList<>();
    private ParamMap storage;

    public ReadBulletinsData(String data) {
        storage = new ParamMap(data);
        Integer regular = storage.getInteger(KEY_REGULAR.intValue());
        // A missing regular key means no regular bulletin has been read yet, so every regular id
        // compares as unread.
        regularId = regular == null ? Integer.MIN_VALUE : regular.intValue();
        String popupIdsAsString = storage.getString(KEY_POPUP);

        if (AppLog.isNotEmpty(popupIdsAsString)) {
            // Popup ids are stored pipe-separated; a token that fails to parse is logged and
            // skipped, and the remaining ids are kept.
            DelimitedTokenizer tokenizer = new DelimitedTokenizer(popupIdsAsString, "|");
            while(tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                try {
                    popupIds.add(Integer.valueOf(token));
                } catch (Exception e) {
                    AppLog.logAlert("Failed to parse popup id " + token);
                }
            }
        }
        // Truncate list if there are too many elements
        if (popupIds.size() > 200) {
            // Keeps the most recent 200 ids by position; e.g. 250 stored ids keep entries 50
            // through 249.
            popupIds = popupIds.subList(popupIds.size() - 200, popupIds.size());
        }
        AppLog.info("Read bulletins restored :" + data);
    }

    boolean isUnread(Bulletin bulletin) {
        boolean result = false;
        // A bulletin without a server id is never reported as unread.
        if (bulletin.hasServerId()) {
            int bulletinId = bulletin.getServerId();

            if (bulletin.isPopup()) {
                result = !popupIds.contains(Integer.valueOf(bulletinId));
            } else {
                // With regularId 40, regular bulletin 41 is unread and 40 or 39 are read.
                result = bulletinId > regularId;
            }
        }
        return result;
    }

    /**
     * Returns true only when the state actually changed; a regular id at or below the mark leaves
     * it untouched.
     */
    boolean markRead(Bulletin bulletin) {
        boolean result = false;
        if (bulletin.hasServerId()) {
            int bulletinId = bulletin.getServerId();

            if (bulletin.isPopup()) {
                if (!popupIds.contains(bulletinId)) {
                    popupIds.add(Integer.valueOf(bulletinId));
                    result = true;
                }
            } else if (bulletinId > regularId) {
                regularId = bulletinId;
                result = true;
            }
        } else {
            AppLog.logAlert("Bulletins can't mark as read since invalid server ID in " + bulletin);
        }
        return result;
    }

    public void reset() {
        regularId = Integer.MIN_VALUE;
        popupIds.clear();
    }

    @Override
    public String encode() {
        if (storage == null) {
            storage = new ParamMap(null);
        } else {
            storage.clear();
        }
        StringBuilder sb = new StringBuilder();

        // Produces a trailing delimiter, e.g. ids 12 and 15 encode as "12|15|"; the tokenizer in
        // the constructor reads that form back.
        for (Integer id : popupIds) {
            sb.append(id);
            sb.append("|");
        }
        storage.put(KEY_POPUP, sb);

        // The regular key is left out when nothing is marked, which the constructor reads back as
        // MIN_VALUE.
        if (regularId != Integer.MIN_VALUE) {
            storage.setInt(KEY_REGULAR, regularId);
        }
        String result = storage.encode();
        AppLog.info("Read bulletins encoded:" + result);
        return result;
    }

    @Override
    public String toString() {
        return "ReadBulletinsData [regular:" + (regularId == Integer.MIN_VALUE ? "null" : (Object) Integer.valueOf(regularId)) + " , popup:" + popupIds;
    }
}
