/*
 * Holds one intro's display state and timing, saved as JSON under ID, ST and DTIME. A display time
 * of 0 means there is no time gate. Otherwise it is the moment from which the entry may show, and,
 * when expiry is non-zero, the base for expiring it. Subclasses can change isEnabled and
 * expiredState.
 */
package atws.shared.analytics;

import app.core.AppLog;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroDescriptor {

    /**
     * The numeric values are what ST stores; there is no 2.
     */
    public static enum IntroState {
        STATE_INITIAL(0),
        STATE_CAN_BE_SHOWN(1),
        DONE(3);

        private int value;

        public int getValue() {
            return value;
        }

        IntroState(int value) {
            this.value = value;
        }

        public static IntroState fromValue(int value) {
            for (IntroState state : IntroState.values()) {
                if (state.getValue() == value)
                    return state;
            }
            // Unknown values give null, which readFrom treats as keeping the current state.
            return null;
        }
    }

    private final String id;
    public String getId() {
        return id;
    }

    private final long expiryMillis;
    private final long delayMillis;
    private long displayTime;
    private IntroState state = IntroState.STATE_INITIAL;

    public IntroState getState() {
        return state;
    }

    public void setState(IntroState state) {
        this.state = state;
    }

    IntroDescriptor(String id) {
        this(id, 0, 0);
    }

    IntroDescriptor(String id, long delayMillis, long expiryMillis) {
        this.id = id;
        this.delayMillis = delayMillis;
        this.expiryMillis = expiryMillis;
    }

    /**
     * ST and DTIME are both required; getInt or getLong throws JSONException when either is
     * missing.
     */
    protected void readFrom(JSONObject json) throws JSONException {
        IntroState storedState = IntroState.fromValue(json.getInt("ST"));
        if (storedState != null)
            state = storedState;
        displayTime = json.getLong("DTIME");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        writeTo(obj);
        return obj;
    }

    protected void writeTo(JSONObject json) throws JSONException {
        json.put("ID", id);
        json.put("ST", state.getValue());
        json.put("DTIME", displayTime);
    }

    public void checkExpired() {
        long now = System.currentTimeMillis();
        // Example: displayTime 1000 and expiryMillis 500 with now at 1600 gives 1500 < 1600, so
        // the state becomes expiredState(), which is DONE by default.
        if (displayTime != 0 && expiryMillis != 0 && displayTime + expiryMillis < now)
            setState(expiredState());
    }

    public void scheduleDisplay() {
        // Acts once: after displayTime is set, it is not moved again. With zero expiry, as from
        // the one-argument constructor, nothing is scheduled.
        if (this.displayTime == 0 && expiryMillis != 0)
            setDisplayTime(System.currentTimeMillis() + delayMillis);
    }

    final void setDisplayTime(long time) {
        displayTime = time;
    }

    void setInitialState(boolean wasUpgradedFrom) {
        setState(wasUpgradedFrom ? IntroState.DONE : IntroState.STATE_CAN_BE_SHOWN);
    }

    @Override
    public String toString() {
        return "IntroDescriptor{" +
                "id='" + id + '\'' +
                ", state=" + state +
                ", INITIAL_DISPLAY_TIME_KEY=" + displayTime +
                '}';
    }

    protected boolean shouldShow() {
        // Hidden when DONE or when the display time lies in the future. A display time at or
        // before now does not hide the entry.
        boolean hidden = getState() == IntroState.DONE || (displayTime != 0 && displayTime > System.currentTimeMillis());
        return !hidden && isEnabled();
    }

    protected boolean isEnabled() {
        return true;
    }

    protected IntroState expiredState() {
        return IntroState.DONE;
    }

    public void resetAfter(long afterTime) {
        setDisplayTime(afterTime);
        setState(IntroState.STATE_CAN_BE_SHOWN);
        AppLog.logWithFlag("FYI intro " + getId() + " has been reset to be shown after " + new Date(afterTime), true);
    }
}
