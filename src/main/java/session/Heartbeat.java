/*
 * Keeps heartbeat timing for the session. An "R" message sets the interval and tolerance and
 * starts the clock, "O" triggers a reply and "L" sends a test. A reply is sent as "O" when on time
 * and as "D" when late, and every outgoing status goes through the Control singleton.
 */
package session;

import app.control.Control;
import app.core.AppLog;
import messages.MessageProxy;
import messages.fields.MessageFields;

public class Heartbeat {
    private long lastTime;
    private int heartbeatInterval;
    private int tolerance;

    public void handleIncoming(MessageProxy message, String code, String reqId) {
        if (AppLog.isEqual("R", code)) {
            // The interval comes from the test request id field and the tolerance from the
            // original send time field, both decoded as ints.
            setIntervals(MessageFields.testRequestId.decode(message.getFieldMap()),
                    MessageFields.origSendTime.decode(message.getFieldMap()));
        } else if (AppLog.isEqual("O", code)) {
            sendHeartbeatReply(reqId);
        } else if (AppLog.isEqual("L", code)) {
            sendTest(reqId);
        } else {
            AppLog.logAlert("Unknown heartbeat: " + code);
        }
    }

    public void sendTest(String reqId) {
        // Zeroing lastTime makes the next sendHeartbeatReply skip sending and only restart the
        // clock.
        lastTime = 0;
        send(reqId, "L");
    }

    public void sendHeartbeatReply(String reqId) {
        long time = System.currentTimeMillis();
        if (lastTime != 0) {
            // Example: with an interval of 30000 ms and a tolerance of 5000 ms, a reply 34000 ms
            // after the last one is on time ("O"), while one at 36000 ms is late ("D").
            boolean isTime2Send = (time - lastTime) < (heartbeatInterval + tolerance);
            if (!isTime2Send) AppLog.logAlert("Heartbeat delayed send");
            send(reqId, isTime2Send ? "O" : "D");
        }
        lastTime = time;
    }

    public void setIntervals(int heartbeatInterval, int tolerance) {
        this.heartbeatInterval = heartbeatInterval;
        this.tolerance = tolerance;
        this.lastTime = System.currentTimeMillis();
    }

    private void send(String reqId, String code) {
        SessionStatus reply = SessionStatus.create(reqId, code);
        Control.getInstance().sendMessage(reply, null);
    }
}
