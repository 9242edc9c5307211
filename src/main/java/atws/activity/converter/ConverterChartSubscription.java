/*
 * Activity-bound subscription with empty lifecycle hooks that only holds a ConverterSubscription2,
 * added as its child.
 */
package atws.activity.converter;

import android.app.Activity;

import atws.shared.activity.base.BaseSubscription;

class ConverterChartSubscription extends BaseSubscription {

    private ConverterSubscription2 chartAdapter;

    ConverterSubscription2 getChartAdapter() {
        return chartAdapter;
    }

    ConverterChartSubscription(Activity activity) {
        super(activity);
    }

    @Override
    protected void subscribe2(Activity activity) {
    }

    @Override
    protected void onBind(Activity activity) {
    }

    /**
     * The adapter is kept for getChartAdapter and also added to this subscription's children.
     */
    void setChartAdapter(ConverterSubscription2 chartAdapter) {
        this.chartAdapter = chartAdapter;
        addChild(chartAdapter);
    }

    @Override
    protected void onSubscribed() {
    }

    @Override
    protected void onUnsubscribe() {
    }
}
