/*
 * Holds the RecordDispatcher for a chart's contract updates and exposes the chart subscription and
 * connection helper; FullScreenChartActLogic creates the dispatcher only when getSubscription
 * returns null.
 */
package atws.shared.chart;

import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.DelegatingActivityHelper;
import atws.shared.recordupdate.RecordDispatcher;

public interface ChartSubscriptionSource {
    void setSubscription( RecordDispatcher subscription );

    RecordDispatcher getSubscription();

    ChartSubscription getChartActivity();

    DelegatingActivityHelper getConnection();
}
