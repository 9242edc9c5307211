/*
 * Date and time control for a manually timed close-all order, bound to the manual_order_date and
 * manual_order_time views. It exchanges its value as the parent's serialized string: getMessage
 * produces that form, parseMessage turns it back into a Calendar, and setDateTime applies such a
 * string to the control.
 */
package atws.shared.activity.closeallpositions;

import android.app.Activity;
import android.view.View;

import atws.shared.localization.AppResources.ViewIds;
import atws.shared.activity.orderparam.EditRow;
import atws.shared.activity.orderparam.OrderTimeUtils;
import atws.shared.activity.orderparam.OrderModeInfo;

import java.util.Calendar;

public class ManualOrderTimeControl extends OrderTimeUtils implements CloseAllPositionsListener {

    public ManualOrderTimeControl(OrderModeInfo modeInfo, Activity activity, View view, EditRow.ValueListener listener) {
        super(modeInfo, activity, view, ViewIds.manual_order_date, ViewIds.manual_order_time, listener);
    }

    @Override
    public String getMessage() {
        // Returns the text form that parseTime and setDateTime accept.
        return toSerializedString();
    }

    public Calendar parseTime(String text) {
        return parseSerialized(text);
    }

    public void setDateTime(String text) {
        applyStringValue(text);
        // Runs after the value is applied, so the refresh works from the new date and time.
        refreshState();
    }

    @Override
    public Object parseMessage(String text) {
        return parseTime(text);
    }

    protected int getLayoutVariant() {
        return 0;
    }
}
