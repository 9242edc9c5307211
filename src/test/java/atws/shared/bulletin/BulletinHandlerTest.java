package atws.shared.bulletin;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.launcher.LauncherActivity;
import atws.app.ClientManager;
import atws.shared.persistent.UserPersistentStorage;
import bulletins.Bulletin;
import messages.MessageProxy;

@RunWith(RobolectricTestRunner.class)
public class BulletinHandlerTest {

    /** A bulletin as the server's notify message carries it. */
    private static Bulletin bulletin(int id, String type, String exchanges, String text) {
        return new Bulletin(new MessageProxy("6060=Title " + id + "\u00016592=" + type + "\u00016551=" + text
                + "\u00016153=" + exchanges + "\u00016482=" + id));
    }

    private static List<Integer> ids(BulletinHandler h) {
        List<Integer> res = new ArrayList<>();
        for (int id = 1; id < 20; id++) {
            if (h.getBulletinById(id) != null) {
                res.add(id);
            }
        }
        return res;
    }

    @Test
    public void bulletinsAreKeptUpdatedPerExchangeAndReadStateIsRemembered() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        UserPersistentStorage.init("carol", RuntimeEnvironment.getApplication());
        BulletinHandler h = new BulletinHandler(ClientManager.initAlertService().initFyiSettings());
        h.loadState();
        h.onBulletin(bulletin(10, "TEXT", "", "Holiday hours"));
        h.onBulletin(bulletin(11, "TEXT", "ALL", "New features"));
        h.onBulletin(bulletin(0, "TEXT", "", "no id: ignored"));
        h.onBulletin(bulletin(11, "TEXT", "", "repeated: ignored"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(10, 11), ids(h));
        assertEquals(2, h.countUnread());

        // a newer bulletin for the same exchange replaces the older one, which counts as read
        h.onBulletin(bulletin(12, "TEXT", "NYSE", "Halted"));
        h.onBulletin(bulletin(13, "TEXT", "NYSE", "Still halted"));
        h.onBulletin(bulletin(14, "TEXT", "ARCA", "Delayed open"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(10, 11, 13, 14), ids(h));
        assertEquals(2, h.countUnread());

        // an unread popup comes first; reading it is kept for the next session
        h.onBulletin(bulletin(15, Bulletin.POPUP_TEXT_TYPE, "", "Read me"));
        ShadowLooper.idleMainLooper();
        assertEquals(4, h.findUnreadIndex());
        h.markAsRead(h.getBulletinById(15));
        assertEquals(2, h.countUnread());
        UserPersistentStorage.init("carol", RuntimeEnvironment.getApplication());
        BulletinHandler next = new BulletinHandler(ClientManager.initAlertService().initFyiSettings());
        next.loadState();
        next.onBulletin(bulletin(13, "TEXT", "NYSE", "Still halted"));
        next.onBulletin(bulletin(15, Bulletin.POPUP_TEXT_TYPE, "", "Read me"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, next.countUnread());

        // a lower id means the server restarted its numbering: the old list is dropped
        h.onBulletin(bulletin(3, "TEXT", "", "After restart"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(3), ids(h));
        assertEquals(1, h.countUnread());
    }
}
