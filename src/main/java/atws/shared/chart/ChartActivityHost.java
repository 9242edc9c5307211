/*
 * Contract for an activity that hosts a full-screen chart: FullScreenChartActLogic asks it for the
 * Android activity, theme, subscription source, data notifications and opening the order editor.
 */
package atws.shared.chart;

import android.app.Activity;

import app.control.MessageType;
import app.order.ContractSummary;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.recordupdate.RecordListener;

public interface ChartActivityHost extends ChartSubscription.ChartHostActivity, RecordListener {
    boolean darkTheme();
    ChartSubscriptionSource getISubscription();
    void baseNotifyOnData();
    Activity getActivity();
    void openOrderEditActivity(Double price, ContractSummary contractRecord, MessageType newOrderSide);
}
