/*
 * Activity marked as an order screen through OrderMarker, with an empty creation step.
 */
package atws.activity.orderpresets;

import android.os.Bundle;

import atws.activity.base.BaseActivity;
import atws.shared.activity.orderparam.OrderMarker;

public class OrderPresetsActivity extends BaseActivity implements OrderMarker {

    @Override
    protected void onCreateGuarded(Bundle b) {

    }
}
