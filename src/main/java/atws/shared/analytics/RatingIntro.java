/*
 * Intro shown as an FYI notification that also stores whether the user read it, under _andr_fiREAD
 * beside the base JSON keys.
 */
package atws.shared.analytics;

import app.core.AppLog;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RatingIntro extends IntroDescriptor {
    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    private int startTime;
    private int endTime;

    public IntroAction getAction() {
        return action;
    }

    private IntroAction action;

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    private boolean shown;

    @Override
    public void resetAfter(long afterTime) {
        super.resetAfter(afterTime);
        // Clearing the read flag means that, on the next load, its notification starts out unread.
        setShown(false);
        AppLog.logWithFlag("FYI intro " + getId() + " has been reset to be shown after " + new Date(afterTime), true);
    }

    @Override
    protected void readFrom(JSONObject json) throws JSONException {
        super.readFrom(json);
        // The read flag is required; a record without it throws JSONException.
        shown = json.getBoolean("_andr_fiREAD");
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        super.writeTo(json);
        json.put("_andr_fiREAD", shown);
    }

    public static String toStorageKey(String rawKey) {
        // Example: Mobile_Ratings_Solicitation becomes Mobile_Ratings_Solicitation_andr_fi, while
        // an already suffixed key is returned unchanged.
        if (!rawKey.endsWith("_andr_fi")) {
            rawKey += "_andr_fi";
        }
        return rawKey;
    }

    /**
     * Passes zero delay and expiry, so checkExpired and scheduleDisplay never act on these
     * entries.
     */
    protected RatingIntro() {
        super(null);
    }

}
