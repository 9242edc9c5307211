package app.fix;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import messages.MessageProxy;

@RunWith(RobolectricTestRunner.class)
public class MessageHandlerTest {

    @Test
    public void messageReachesTheListener() {
        final FixMessage[] got = new FixMessage[1];
        MessageProxy message = new MessageProxy("35=U\u0001");
        new MessageHandler(new MessageListener() {
            @Override public void onFixMessage(FixMessage fixMessage) { got[0] = fixMessage; }
            @Override public void onText(String text) { throw new AssertionError(text); }
        }).onMessage(message);
        assertSame(message, got[0].getSource());
    }
}
