/*
 * The date view (the row's edit view) and the time view each open a picker on click. A picker
 * result updates only its own view and, if the value changed, notifies the listener with a
 * calendar rebuilt from both texts. The model value is a Calendar: applyModel parses the alert's
 * value string, setCalendar writes both views, and getCalendar parses them back in the local
 * formats. Clicks are ignored while the row is disabled or showing its label, triggered alerts are
 * disabled, and open pickers are dismissed on cancel.
 */
package atws.shared.activity.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import app.core.StringUtils;

import atws.shared.R;
import atws.shared.activity.orderparam.EditRow;
import atws.shared.app.SafeDialog;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import alerts2.AlertInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Edit row with separate date and time pickers. The value is exchanged in the
 * 'yyyyMMdd-HH:mm:ss' format and shown in the local date and time formats.
 */
public abstract class DateTimeField extends EditRow {
    /**
     * Default-style local date format. It both shows and parses the date view's text, so the text
     * must round-trip through it.
     */
    public static final DateFormat dateFormat = java.text.DateFormat.getDateInstance();
    /**
     * Short local time format, returned by hasDecisionMaker unless a subclass overrides it.
     */
    public static final DateFormat timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
    public static final DateFormat dateFormatEnglish = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.ENGLISH);
    public static final DateFormat timeFormatEnglish = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.ENGLISH);
    /**
     * Format of the value exchanged with the alert model, as read by parseCalendar and written by
     * formatCalendar.
     */
    public static final DateFormat apiDateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
    protected TextView timeField;
    private AlertDialog timeDialog;
    private DatePickerDialog dateDialog;

    private final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
            // Starts from now and sets only hour and minute, which are the only fields isChanged
            // compares for a time. Picking 14:30 while the view shows 14:30 changes nothing and
            // notifies no one.
            Date date = new Date();
            date.setHours(hourOfDay);
            date.setMinutes(minute);
            if (isChanged(date, 1)) {
                setEditable(true);
                showTime(date);
                getListener().onValueChanged(DateTimeField.this, getCalendar());
            }
        }
    };
    private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
            Date date = new Date();
            // start from the first day so that changing year and month cannot roll over into the next month
            date.setDate(1);
            date.setYear(year - 1900);
            date.setMonth(monthOfYear);
            // The day is set last, after year and month, so the final date is the picked one.
            date.setDate(dayOfMonth);
            if (isChanged(date, 0)) {
                setEditable(true);
                showDateOnly(date);
                getListener().onValueChanged(DateTimeField.this, getCalendar());
            }
        }
    };

    @Override
    protected void applyValue(Object val) {
        // Expects a Calendar; null leaves both views unchanged because setCalendar skips it.
        Calendar calendar = (Calendar) val;
        setCalendar(calendar);
    }

    @Override
    protected void updateValueView(Object cal) {
        showDate((Calendar) cal);
    }

    @Override
    protected Object parseText(String text) {
        return toCalendar(text);
    }

    @Override
    protected String formatValue(Object val) {
        return formatCalendar((Calendar) val);
    }

    @Override
    public Object getValueNow() {
        return getCalendar();
    }

    @Override
    protected void setItems(List items) {
    }

    /**
     * Constructor.
     *
     * @param activity      rendering activity.
     * @param parentRow     parent row.
     * @param rowLabelId    row label resource id.
     * @param timeFieldId   time resource id.
     * @param dateFieldId   date resource id.
     * @param valueListener called when value changed.
     */
    public DateTimeField(final Activity activity, View parentRow, int rowLabelId, int timeFieldId, int dateFieldId,
            final ValueListener valueListener) {
        super(activity, null, parentRow, rowLabelId, dateFieldId, valueListener);
        timeField = (TextView) parentRow.findViewById(timeFieldId);
        timeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row that shows its label or is disabled opens no picker.
                if (isLabelVisible() || !isEnabled()) {
                    return;
                }
                String timeFieldText = timeField.getText().toString();
                boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(activity);
                Date date = new Date();
                // If the text does not parse, the picker opens at the current time.
                try {
                    date = hasDecisionMaker().parse(timeFieldText);
                } catch (ParseException e) {
                    // ignored
                }
                timeDialog = createTimeDialog(activity, date, is24HourFormat);
                timeDialog.show();
            }
        });
        getDateField().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLabelVisible() || !isEnabled()) {
                    return;
                }
                String dateText = getDateField().getText().toString();
                Date date = new Date();
                try {
                    date = dateFormat.parse(dateText);
                } catch (ParseException e) {
                    // ignored
                }
                // Date years count from 1900 and months start at zero, as the picker expects. The
                // subclass skips show and dismiss once the activity has finished.
                dateDialog = new DatePickerDialog(activity, dateSetListener, date.getYear() + 1900, date.getMonth(), date.getDate()) {
                    @Override
                    public void dismiss() {
                        if (SafeDialog.isActivityFinished(activity)) {
                            return;
                        }

                        super.dismiss();
                    }

                    @Override
                    public void show() {
                        if (SafeDialog.isActivityFinished(activity)) {
                            return;
                        }

                        super.show();
                    }
                };
                dateDialog.show();
            }
        });
    }

    @Override
    public void applyModel(Object model) {
        AlertInfo alert = (AlertInfo) model;
        // A null or unparsable value becomes the current time, through parseCalendar.
        setValue(toCalendar(alert.getValue()));
        // Triggered alerts become read-only. Nothing here enables them again.
        if (AlertActivityBase.isTriggered(alert)) {
            setEnabled(false);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling grays both views; enabling leaves their colour as it is.
        if (!enabled) {
            int color = AppResources.getColor(R.color.GRAY);
            timeField.setTextColor(color);
            getDateField().setTextColor(color);
        }
    }

    /**
     * what == 1 compares hour and minute; any other value compares day, month and year. Without a
     * current calendar, everything counts as changed.
     */
    protected boolean isChanged(Date date, int what) {
        boolean changed = true;
        Calendar activity = getCalendar();
        if (activity != null) {
            if (what == 1) {
                changed = isTimeChanged(date, activity);
            } else {
                if (activity.get(Calendar.DAY_OF_MONTH) == date.getDate() &&
                        activity.get(Calendar.MONTH) == date.getMonth() &&
                        activity.get(Calendar.YEAR) == date.getYear() + 1900) {
                    changed = false;
                }
            }
        }
        return changed;
    }

    protected boolean isTimeChanged(Date date, Calendar activity) {
        return activity.get(Calendar.HOUR_OF_DAY) != date.getHours() || activity.get(Calendar.MINUTE) != date.getMinutes();
    }

    protected AlertDialog createTimeDialog(final Context context, Date date, boolean is24HourFormat) {
        return new TimePickerDialog(context, timeSetListener, date.getHours(), date.getMinutes(), is24HourFormat) {
            @Override
            public void dismiss() {
                if (SafeDialog.isActivityFinished(context)) {
                    return;
                }

                super.dismiss();
            }

            @Override
            public void show() {
                if (SafeDialog.isActivityFinished(context)) {
                    return;
                }

                super.show();
            }
        };
    }

    protected TextView getDateField() {
        return (TextView) getEditView();
    }

    /**
     * Format for both showing and parsing the time view; subclasses may supply another.
     */
    protected DateFormat hasDecisionMaker() {
        return timeFormat;
    }

    @Override
    public void onCancel() {
        dismissDialogs(dateDialog, timeDialog);
    }

    /**
     * Static so other pickers can reuse it. Null dialogs and dialogs not showing are skipped.
     */
    public static void dismissDialogs(AlertDialog dateDialog, AlertDialog timeDialog) {
        if (dateDialog != null && dateDialog.isShowing()) {
            dateDialog.dismiss();
        }
        if (timeDialog != null && timeDialog.isShowing()) {
            timeDialog.dismiss();
        }
    }

    @Override
    public void onReset() {
        // Both views turn bold or plain according to row validity before the base reset runs.
        boolean valid = isRowValid();
        UiUtils.setBoldStyle(getDateField(), valid);
        UiUtils.setBoldStyle(timeField, valid);
        super.onReset();
    }

    @Override
    protected void refreshVisibility() {
        // The time view is hidden while the label shows; the base class handles the rest.
        timeField.setVisibility(isLabelVisible() ? View.GONE : View.VISIBLE);
        super.refreshVisibility();
    }

    protected Calendar toCalendar(String text) {
        return parseCalendar(text);
    }

    public static Calendar parseCalendar(String text) {
        // Starts at the current moment, so null or unparsable text returns now rather than
        // failing.
        Calendar com = Calendar.getInstance();
        if (text != null) {
            try {
                com.setTime(apiDateFormat.parse(text));
            } catch (ParseException e) {
                // ignored
            }
        }
        return com;
    }

    protected String formatCalendar(Calendar cal) {
        return apiDateFormat.format(cal.getTime());
    }

    protected void showDate(Calendar calendar) {
        Date date = (calendar != null) ? calendar.getTime() : null;
        // The row value becomes "date time" in the local formats, or empty for a null calendar.
        setValue((date != null) ? StringUtils.concat((Object) dateFormat.format(date), (Object) " ", (Object) hasDecisionMaker().format(date)) : "");
    }

    public Calendar getCalendar() {
        // The date comes from the date view, then hour and minute from the time view. Because
        // setTime runs only after both parse, a failure in either leaves the current moment.
        // Seconds stay zero when both parse, since the parsed date is at midnight.
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = dateFormat.parse(getDateField().getText().toString());
            Date time = hasDecisionMaker().parse(timeField.getText().toString());
            calendar.setTime(date);
            calendar.set(Calendar.HOUR, time.getHours());
            calendar.set(Calendar.MINUTE, time.getMinutes());
        } catch (ParseException pe) {
            // ignore
        }
        return calendar;
    }

    protected void setCalendar(Calendar calendar) {
        // Null is ignored; otherwise both views are rewritten from the same instant.
        if (calendar != null) {
            Date date = calendar.getTime();
            showDateOnly(date);
            showTime(date);
        }
    }

    /**
     * Rewrites only the time view; the date view is untouched.
     */
    protected void showTime(Date date) {
        timeField.setText(hasDecisionMaker().format(date));
    }

    /**
     * Rewrites only the date view; the time view is untouched.
     */
    protected void showDateOnly(Date date) {
        getDateField().setText(dateFormat.format(date));
    }
}
