/*
 * FYI notification that also carries the IntroAction for the intro it announces, fixed at
 * construction.
 */
package atws.shared.analytics;

import fyi.FyiNotification;

import java.util.Date;

public class IntroNotification extends FyiNotification {

    public IntroAction getAction() {
        return action;
    }

    private final IntroAction action;

    public IntroNotification(String id, Date receivedDatetime, String title, String message, IntroAction action) {
        super(id, receivedDatetime, title, message);
        this.action = action;
    }
}
