/*
 * Tests, under Robolectric, that the Firebase messaging service posts a system notification only
 * for a push whose payload a handler takes, and that a new push token reaches the key's push
 * registration. The two helpers work as a pair: message() builds the RemoteMessage that the
 * service receives, and notifications() reads back whatever the service posted through the
 * shadowed NotificationManager. After each batch of messages the main looper is idled, so that
 * work queued on the main thread has run before the notifications are counted.
 */
package atws.shared.gcm;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import atws.activity.launcher.LauncherActivity;
import atws.ibkey2.IbKeyPlatform;

@RunWith(RobolectricTestRunner.class)
public class GcmMessagesListenerServiceTest {

    /**
     * Lists every notification posted so far in this test, read from Robolectric's shadow of the
     * system NotificationManager.
     */
    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(nm).getAllNotifications();
    }

    /** A message as Firebase hands it in: the sender under "from", beside the data pairs. */
    private static RemoteMessage message(String from, Map<String, String> data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        for (Map.Entry<String, String> pair : data.entrySet()) {
            bundle.putString(pair.getKey(), pair.getValue());
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void pushMessageIsShownAsNotification() {
        // Sets up the launcher activity before the service is built, so the app has gone through
        // its start-up as it would on a real launch.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        GcmMessagesListenerService service = Robolectric.buildService(GcmMessagesListenerService.class).create().get();

        // no data, a payload that is not JSON, and JSON that no handler takes: nothing is shown
        service.onMessageReceived(message("sender", Map.of()));
        // The payload under "ibllc" cannot be parsed as JSON, so no notification follows.
        service.onMessageReceived(message("sender", Map.of("ibllc", "{not json", "title", "T")));
        // Valid JSON, but its only key is one that no handler takes, so nothing is posted.
        service.onMessageReceived(message("sender", Map.of("ibllc", "{\"other\":1}", "title", "T")));
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications().size());

        // A generic message: its text becomes both the title and the body, and the "T" passed as
        // title is not the one shown.
        service.onMessageReceived(message("sender", Map.of("ibllc", "{\"genericmessage.generic_message\":\"Your statement is ready\",\"genericmessage.id\":\"77\"}", "title", "T")));
        ShadowLooper.idleMainLooper();
        List<Notification> shown = notifications();
        // Exactly one notification, which also shows that the three ignored messages left nothing
        // behind.
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Your statement is ready", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Your statement is ready", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // a tap opens the app at its start
        assertEquals(LauncherActivity.class.getName(), Shadows.shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** A new push token is the one that the key's push registration sends (IbKeyPlatform.getPushToken). */
    @Test
    public void newPushTokenGoesToTheKeysPushRegistration() {
        GcmMessagesListenerService service = Robolectric.buildService(GcmMessagesListenerService.class).create().get();
        // The service gets the token only through its callback, the way Firebase delivers it.
        service.onNewToken("token-1");
        // Read back through a new IbKeyPlatform, so the token has gone through stored state rather
        // than this service object; the stored value is the given token with a fixed prefix in
        // front.
        assertEquals("gcm://sdsa@token-1", new IbKeyPlatform(RuntimeEnvironment.getApplication()).getPushToken());
    }
}
