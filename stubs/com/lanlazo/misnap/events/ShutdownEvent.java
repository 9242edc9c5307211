// Stand-in for com.lanlazo.misnap.events.ShutdownEvent (the camera SDK, not served): posted on the EventBus to end
// the capture workflow with a result code.
package com.lanlazo.misnap.events;

public class ShutdownEvent {

    public final int errorCode;
    public final String errorReason;

    public ShutdownEvent(int errorCode, String errorReason) {
        this.errorCode = errorCode;
        this.errorReason = errorReason;
    }
}
