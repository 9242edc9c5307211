/*
 * Manual order-time row with a date field and a time field, switching between automatic mode,
 * where both fields are disabled and dimmed, and manual mode, where the user edits them. The value
 * is rebuilt from the two texts by combineCalendar, and can be saved and restored as
 * "date|time|autoMode" through toSerializedString and applyStringValue. Quote data, account
 * changes and edit start/end calls move the row between modes. refreshState then recolours and
 * enables the fields to match.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import account.Account;
import atws.shared.R;
import atws.shared.activity.alert.DateTimeField;
import atws.shared.app.SafeDialog;
import atws.shared.localization.AppResources;
import atws.shared.ui.TimePickerDialog2;
import atws.shared.ui.TimePickerDialog2.OnTimeSetListener;
import atws.shared.util.UiUtils;
import app.order.FieldKey;
import app.order.QuoteView;
import app.core.AppLog;

public class OrderTimeUtils extends DateTimeField {

    /**
     * True means the fields are filled automatically and cannot be edited; the row starts in this
     * mode.
     */
    private boolean autoMode = true;
    private final String dateText;
    private final int primaryColor;
    private final int secondaryColor;
    final private OrderModeInfo session;
    private final View clearButton;

    private static final String todayLabel = AppResources.getString(R.string.TODAY);

    public OrderTimeUtils(OrderModeInfo session, Activity activity, View holder, int dateId, int timeId, final EditRow.ValueListener listener) {
        super(activity, holder, dateId, timeId, Integer.MAX_VALUE, listener);
        this.session = session;
        dateText = AppResources.getString(R.string.DATE);
        primaryColor = UiUtils.resolveThemeColor(activity, R.attr.primary_text);
        secondaryColor = UiUtils.resolveThemeColor(activity, R.attr.secondary_text);
        // Clearing resets both fields to their placeholders and then reports whatever
        // getCalendar() yields to the listener.
        final View.OnClickListener clearListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearTime();
                getListener().onValueChanged(OrderTimeUtils.this, getCalendar());
            }
        };
        clearButton = holder.findViewById(R.id.manual_order_time_clear);
        clearButton.setOnClickListener(clearListener);
    }

    @Override protected boolean isTimeChanged(Date date, Calendar calendar) {
        // Only hour, minute and second are compared; date and milliseconds are ignored.
        return calendar.get(Calendar.HOUR_OF_DAY) != date.getHours() ||
                calendar.get(Calendar.MINUTE) != date.getMinutes() ||
                calendar.get(Calendar.SECOND) != date.getSeconds();
    }

    @Override protected AlertDialog createTimeDialog(final Context context, Date date, boolean is24h) {
        return new TimePickerDialog2(context, timePickListener, date.getHours(),
                date.getMinutes(), date.getSeconds(), is24h) {
            @Override
            public void dismiss() {
                // Both show and dismiss are skipped once the owning activity has finished.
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

    @Override
    public void onDismiss() {
        setVisible(session.isManualOrderTimeSupported());
    }

    @Override
    public FieldKey getFieldKey() {
        return OrderEntryDataHolder.MANUAL_ORDER_TIME_PARAM;
    }

    @Override
    protected int getFocusViewId() {
        return R.id.hidden_focus_requester_manual_order_time;
    }

    @Override
    protected void refreshVisibility() {
        // Read-only rows (label visible) get the dimmed colour.
        onEnabledChanged(isLabelVisible());
    }

    @Override
    protected DateFormat hasDecisionMaker() {
        return timeFormat;
    }

    @Override public void setValue(Object o) {
        setCalendarValue((Calendar) o);
    }

    public void setCalendarValue(Calendar c) {
        // Null clears the fields to their placeholders instead of being passed to the base class.
        if (c == null) {
            clearTime();
        } else {
            super.setValue(c);
        }
    }

    private void clearTime() {
        timeField.setText(R.string.TIME);
        getDateField().setText(dateText);
        updateClearButton();
    }

    @Override
    protected void onEnabledChanged(boolean enabled) {
        // True picks the secondary colour, and refreshState passes autoMode here, so automatic
        // mode shows dimmed text.
        int color = enabled ? secondaryColor : primaryColor;
        getDateField().setTextColor(color);
        timeField.setTextColor(color);
        updateClearButton();
    }

    @Override
    public void applyModel(Object data) {
        final QuoteView quoteView = (QuoteView) data;
        Object value = quoteView.getManualOrderTime();
        // A Long of 0 means no time and clears the fields; any other Long is epoch milliseconds. A
        // String is a serialized "date|time|autoMode" value. Anything else falls back to the
        // account rules.
        if (value instanceof Long) {
            long valueLong = (Long) value;
            if (0 == valueLong) {
                clearTime();
            } else {
                final Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(valueLong);
                setCalendarValue(calendar);
            }
        } else if (value instanceof String) {
            applyStringValue((String) value);
        } else {
            onAccountChanged((Account) quoteView.getAccount());
        }
        refreshState();
    }

    public void onStartEdit() {
        // This runs only for existing orders and only on the first call in automatic mode: the row
        // switches to manual, fills in the current time and becomes editable. Later calls do
        // nothing until onEditEnd sets autoMode back to true.
        if (!session.isNewOrder()) {
            if (autoMode) {
                autoMode = false;
                setToNow();
                refreshState();
                setEditable(true);
            }
        }
    }

    public void onEditEnd() {
        autoMode = true;
        refreshState();
    }

    protected void applyStringValue(String value) {
        // The value needs at least two '|' separators. Parts 0 and 1 go straight into the fields,
        // and part 2 means manual mode unless it reads "true" (ignoring case); for example
        // "D|T|false" shows D and T in manual mode. refreshState is not called here; applyModel
        // calls it afterwards.
        String[] res = splitParts(value);
        getDateField().setText(res[0]);
        timeField.setText(res[1]);
        boolean newAutoMode = Boolean.parseBoolean(res[2]);
        autoMode = newAutoMode;
    }

    private void updateClearButton() {
        // The button is visible only when the label is hidden, the row is in manual mode, and the
        // date field no longer shows its placeholder.
        boolean visible = !isLabelVisible() && !autoMode ? !AppLog.sameText(dateText, getDateField().getText().toString()) : false;
        UiUtils.setVisibleOrGone(clearButton, visible);
    }

    public static String[] splitParts(String value) {
        // The -1 limit keeps trailing empty parts, so "d|t|" gives three parts with an empty
        // third, which parseBoolean reads as false.
        return value.split("\\|", -1);
    }

    @Override
    protected void showDateOnly(Date date) {
        if (DateUtils.isToday(date.getTime())) {
            getDateField().setText(R.string.TODAY);
        } else {
            super.showDateOnly(date);
        }
        // When a date is shown while the time field still holds its placeholder, the current time
        // is filled in too. setEditable(false) comes first so that the nested showTime call does
        // not call back into showDateOnly.
        if (isEditable() && timeField.getText().equals(AppResources.getString(R.string.TIME))) {
            setEditable(false);
            showTime(Calendar.getInstance().getTime());
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void showTime(Date date) {
        super.showTime(date);
        // Mirror of showDateOnly: a time shown while the date still holds its placeholder gets
        // today's date. Clearing editable first stops the two methods from calling each other in a
        // loop.
        if (isEditable() && getDateField().getText().equals(dateText)) {
            setEditable(false);
            showDateOnly(Calendar.getInstance().getTime());
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The empty overrides of showDate, onReset and setEnabled switch off those base-class
     * behaviours for this row.
     */
    @Override
    protected void showDate(Calendar calendar) {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void setEnabled(boolean enabledState) {
    }

    private void setToNow() {
        setCalendarValue(Calendar.getInstance());
        clearButton.setVisibility(View.VISIBLE);
    }

    public void onAccountChanged(Account account) {
        // Only visible accounts change the field. A new order switches to manual mode at the
        // current time; an existing order in automatic mode is cleared.
        if (Account.isVisibleAccount(account)) {
            if (session.isNewOrder()) {
                setToNow();
                autoMode = false;
            } else if (autoMode) {
                clearTime();
            }
        }
    }

    public void onAccountUpdated(Account account) {
        // Account updates apply only while both fields are empty, so a time already shown is kept.
        if (isEmptyFields()) {
            onAccountChanged(account);
            refreshState();
        }
    }

    protected void refreshState() {
        if (!isLabelVisible()) {
            onEnabledChanged(autoMode);
            getDateField().setEnabled(!autoMode);
            timeField.setEnabled(!autoMode);
        }
    }

    private boolean isEmptyFields() {
        return AppLog.isEmpty(timeField.getText().toString()) && AppLog.isEmpty(getDateField().getText().toString());
    }

    // Format: date|time|autoMode
    public String toSerializedString() {
        return getDateField().getText().toString() +
                "|" + timeField.getText().toString() +
                "|" + Boolean.toString(autoMode);
    }

    @Override
    public Calendar getCalendar() {
        String dateStr = getDateField().getText().toString();
        String timeStr = timeField.getText().toString();
        return combineCalendar(dateStr, timeStr);
    }

    public Calendar parseSerialized(String s) {
        String[] res = splitParts(s);
        return combineCalendar(res[0], res[1]);
    }

    public static Calendar combineCalendar(String dateStr, String timeStr) {
        Calendar calendar = Calendar.getInstance();
        try {
            // The "today" label keeps the current date; any other date text is parsed with the
            // base date format. Time of day comes from timeFormat and milliseconds are zeroed, so
            // today plus a parsed 14:05:30 gives today at 14:05:30.000. Any ParseException makes
            // the whole result null.
            if (!AppLog.sameText(dateStr, todayLabel)) {
                calendar.setTime(dateFormat.parse(dateStr));
            }
            Date date = timeFormat.parse(timeStr);
            calendar.set(Calendar.HOUR_OF_DAY, date.getHours());
            calendar.set(Calendar.MINUTE, date.getMinutes());
            calendar.set(Calendar.SECOND, date.getSeconds());
            calendar.set(Calendar.MILLISECOND, 0);
        } catch (ParseException e) {
            calendar = null;
        }
        return calendar;
    }

    public Long getTimeMillis() {
        Calendar calendar = getCalendar();
        // Null when either field fails to parse.
        return calendar == null ? null : calendar.getTimeInMillis();
    }

    @Override
    public Object getValueNow() {
        return getCalendar();
    }

    private final OnTimeSetListener timePickListener = new OnTimeSetListener() {
        @Override
        public void onTimeSet(int hr, int min2, int sec2) {
            // Starts from the current date, so only the picked time of day differs.
            Date time = new Date();
            time.setHours(hr);
            time.setMinutes(min2);
            time.setSeconds(sec2);
            // Picked times that isChanged rejects are dropped without notifying the listener.
            if (isChanged(time, 1)) {
                // Editable is set before showTime so that a date placeholder gets filled with
                // today's date.
                setEditable(true);
                showTime(time);
                getListener().onValueChanged(OrderTimeUtils.this, getCalendar());
            }
        }
    };

    /**
     * Shared by the picker-driven display, hasDecisionMaker and combineCalendar, so the same
     * format is used for showing and for parsing.
     */
    public final static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
}
