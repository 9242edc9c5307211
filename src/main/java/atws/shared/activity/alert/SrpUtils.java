package atws.shared.activity.alert;

import alerts2.AlertInfo;

import java.util.List;

/**
 * What the alert subscriptions share with their screens: the alert as read and as last saved,
 * its flags and condition ids, and the host that is shown the alert.
 */
public interface SrpUtils {

    AlertInfo getRules();

    boolean[] getFlags();

    List<Integer> getIds();

    AlertInfo getPriceRules();

    void refresh();

    void setAlertHost(AlertHost host);
}
