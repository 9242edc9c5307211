/*
 * Callbacks that the trading-assistant screen's activity provides to MtaPresenter and
 * MtaAlertState.
 */
package atws.shared.activity.mta;

import android.app.Activity;
import android.view.View;

import alerts2.AlertInfo;

public interface MtaView {

    Activity getActivity();

    MtaSubscription subscription();

    <T extends View> T findViewById(int id);

    void addContract();

    void alertSubmited();

    void updateFromAlertInfo(final AlertInfo alertInfo);
}
