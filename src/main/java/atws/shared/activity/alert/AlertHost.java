package atws.shared.activity.alert;

import alerts2.AlertInfo;

/**
 * Screen that is shown the alert of an alert subscription as it arrives or is saved.
 */
public interface AlertHost {

    void updateFromAlertInfo(AlertInfo alert);
}
