/*
 * An AlertDialog that hosts TimePickerDelegate under the theme's timePickerDialogTheme. OK clears
 * focus and passes hour, minute and second to the listener, and Cancel cancels the dialog. The
 * three values are saved into and restored from the instance-state Bundle as ints.
 */
package atws.shared.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;

import atws.shared.localization.AppResources;

public class TimePickerDialog2 extends AlertDialog implements DialogInterface.OnClickListener {

    private final OnTimeSetListener listener;
    private final TimePickerDelegate timePicker;

    public TimePickerDialog2(Context context, OnTimeSetListener listener, int hourOfDay, int minute, int second,
                             boolean is24HourView) {
        super(context, resolveThemeId(context));
        this.listener = listener;
        // The delegate calls setView on this dialog, so it must be created before the buttons are
        // set.
        timePicker = new TimePickerDelegate(context, is24HourView, this);

        // The setters do not carry across fields, so each value lands as given. setHour adjusts
        // the am/pm state in 12-hour mode.
        timePicker.setHour(hourOfDay);
        timePicker.setMinute(minute);
        timePicker.setSecond(second);

        setButton(BUTTON_POSITIVE, AppResources.getString(AppResources.StringIds.OK), this);
        setButton(BUTTON_NEGATIVE, AppResources.getString(AppResources.StringIds.CANCEL), this);
    }

    private static int resolveThemeId(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.timePickerDialogTheme, value, true);
        // resourceId stays 0 when the theme does not define the attribute.
        return value.resourceId;
    }

    public interface OnTimeSetListener {
        public void onTimeSet(int h, int m, int s);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_NEGATIVE:
                cancel();
                break;
            case BUTTON_POSITIVE:
                timePicker.clearFocus();
                // The hour is reported on a 24-hour scale from getHour, and the listener is called
                // without a null check.
                listener.onTimeSet(timePicker.getHour(), timePicker.getMinute(), timePicker.getSecond());
                break;
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // These keys must match the ones read in onRestoreInstanceState.
        state.putInt("hour", timePicker.getHour());
        state.putInt("minute", timePicker.getMinute());
        state.putInt("second", timePicker.getSecond());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // getInt returns 0 for a missing key, so a Bundle without these entries restores 0:00:00.
        int hour = state.getInt("hour");
        int minute = state.getInt("minute");
        int second = state.getInt("second");
        timePicker.setHour(hour);
        timePicker.setMinute(minute);
        timePicker.setSecond(second);
    }
}
