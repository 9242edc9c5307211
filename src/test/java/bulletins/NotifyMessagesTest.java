package bulletins;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.control.Control;
import atws.app.Platform;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.bulletin.BulletinHandler;
import atws.shared.connection.Providers;
import com.connection.connect.ConnectionParams;
import messages.MessageProxy;
import session.Dispatcher;

@RunWith(RobolectricTestRunner.class)
public class NotifyMessagesTest {

    private static final String S = "\u0001";

    @After
    public void logout() {
        Control.getInstance().disconnect("test", false);
        Control.getInstance().setBulletinListener(null);
        Control.getInstance().setUserMessageListener(null);
    }

    @Test
    public void bulletinAndUserMessageReachTheirListeners() {
        Platform.init(BaseTwsPlatform.ApplicationType.TwsApp); // as the startup screen does
        // the bulletins the screens show; the login registers them with the control
        BulletinHandler bulletins = Providers.getAppFacade().getSettings().getConfig();
        Control control = Control.getInstance();
        control.registerHandler(bulletins);
        control.connect(ConnectionParams.LOCALHOST);
        Dispatcher dispatcher = control.getDispatcherOrNull();
        final List<Bulletin> shown = new ArrayList<>();
        bulletins.setListener(new atws.shared.bulletin.BulletinListener() {
            @Override public void updateFromBulletinHandler(Bulletin bulletin) { shown.add(bulletin); }
            @Override public void onScreen(boolean set) { }
        });

        dispatcher.dispatchMessage(new MessageProxy("35=u" + S + "6536=B" + S + "6060=Halt" + S + "6551=Trading halted" + S + "6482=7" + S));
        ShadowLooper.idleMainLooper();
        assertEquals(1, bulletins.size());
        assertEquals("Trading halted", shown.get(0).getText());

        // a user message goes to the user message listeners registered the same way
        final List<UserMessage> received = new ArrayList<>();
        control.registerHandler((UserMessageListener) received::add);
        dispatcher.dispatchMessage(new MessageProxy("35=u" + S + "6536=U" + S + "6060=Notice" + S + "6551=Your statement is ready" + S));
        assertEquals("Your statement is ready", received.get(0).getText());
    }
}
