/*
 * Lets the user pick a date and time for a manual order cancel, shows them as text in two views,
 * and hands out the combined moment as milliseconds. Tapping either view opens a picker seeded
 * from that view's text. The pickers' listeners write back through setDateEditorValue and
 * setTimeEditorValue, and each of these fills the other field with the current moment while it
 * still shows its placeholder. Both texts survive recreation as one "date|time" string in the
 * saved state. setInitialArguments stores the title and button caption, and
 * createOnAlertDialogFragmentListener maps the button clicks to runnables.
 */
package atws.activity.orders;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import account.Account;

import app.core.AppLog;

import atws.app.R;
import atws.shared.activity.alert.DateTimeField;
import atws.shared.activity.orderparam.OrderTimeUtils;
import atws.shared.app.SafeDialog;
import atws.shared.localization.AppResources;
import atws.shared.ui.TimePickerDialog2;
import atws.shared.util.UiUtils;
import atws.ui.AlertDialogFragment;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Keeps the open pickers in fields so onDestroyView can dismiss them together with the fragment's
 * view.
 */
public class ManualCancelTimeDialog extends AlertDialogFragment {

    private TimePickerDialog2 m_timePicker;
    private DatePickerDialog m_datePicker;

    /**
     * Defaults only; onCreateDialog overwrites both fields from the arguments, falling back to
     * these same resources.
     */
    private int m_title = R.string.MANUAL_CANCEL_TIME;
    private int m_positiveButtonCaption = R.string.CANCEL_ORDER;

    private TextView m_dateEditor;
    private TextView m_timeEditor;
    private View m_clearButton;

    /**
     * Key for the combined "date|time" text written in onSaveInstanceState and read back in
     * onCreateDialog.
     */
    private static final String ARGUMENT_DATE_TIME = "ARGUMENT_DATE_TIME";

    public static final String TITLE = "TITLE";
    public static final String POSITIVE_BUTTON_CAPTION = "POSITIVE_BUTTON_CAPTION";
    /**
     * Key under which setInitialArguments stores the account's allocation id.
     */
    public static final String ALLOC_ID = "alloc_id";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        m_title = getArguments().getInt(TITLE, R.string.MANUAL_CANCEL_TIME);
        m_positiveButtonCaption = getArguments().getInt(POSITIVE_BUTTON_CAPTION, R.string.CANCEL_ORDER);

        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(m_title);
        // The dialog ignores back and outside taps, so it closes only through its two buttons.
        setCancelable(false);

        final Context context = builder.getContext();

        // Inflated without a parent because the builder attaches it later through setView.
        View dialogCustomContentView = LayoutInflater.from(context).inflate(R.layout.order_time_selector, null);

        m_clearButton = dialogCustomContentView.findViewById(R.id.manual_order_time_clear);
        m_clearButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Puts the placeholder resources back; the setters compare against these
                        // placeholders to decide whether to fill in the other field.
                        m_timeEditor.setText(R.string.TIME);
                        m_dateEditor.setText(R.string.DATE);
                        m_clearButton.setVisibility(View.GONE);
                    }
                }
        );

        m_timeEditor = (TextView) dialogCustomContentView.findViewById(R.id.manual_order_time);
        m_timeEditor.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String oldTime = m_timeEditor.getText().toString();
                        boolean is24HourMode = DateFormat.is24HourFormat(context);
                        // Falls back to the current moment when the text can't be parsed as a
                        // time, as with the placeholder.
                        Date oldDate = new Date();
                        try {
                            oldDate = OrderTimeUtils.timeFormat.parse(oldTime);
                        } catch (ParseException e) {
                            //ignore
                        }
                        // show and dismiss are overridden to do nothing once SafeDialog reports
                        // the activity finished, so a late tap can't open a picker on a closing
                        // activity.
                        m_timePicker = new TimePickerDialog2(activity,
                                m_timeListener, oldDate.getHours(), oldDate.getMinutes(),
                                oldDate.getSeconds(), is24HourMode) {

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
                        m_timePicker.show();
                    }
                }
        );

        m_dateEditor = (TextView) dialogCustomContentView.findViewById(R.id.manual_order_date);
        m_dateEditor.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String oldDateStr = m_dateEditor.getText().toString();
                        Date oldDateTmp = new Date();
                        try {
                            oldDateTmp = DateTimeField.dateFormat.parse(oldDateStr);
                        } catch (ParseException e) {
                            //ignore
                        }
                        // A final copy is taken because the anonymous subclass below needs an
                        // effectively final variable.
                        final Date oldDate = oldDateTmp;
                        // Date.getYear counts from 1900, so 1900 is added to get the calendar
                        // year. getMonth is already zero-based, as DatePickerDialog expects, so it
                        // passes through unchanged.
                        m_datePicker = new DatePickerDialog(activity, m_dateListener, oldDate.getYear() + 1900,
                                oldDate.getMonth() + 0, oldDate.getDate()) {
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
                        m_datePicker.show();
                    }
                }
        );

        // Restores the text of both fields after recreation. The clear button is shown only when
        // the restored date is not the DATE placeholder.
        if (savedInstanceState != null) {
            String dateTime = savedInstanceState.getString(ARGUMENT_DATE_TIME);
            if (dateTime != null) {
                String[] dateAndTime = OrderTimeUtils.splitParts(dateTime);
                m_dateEditor.setText(dateAndTime[0]);
                m_timeEditor.setText(dateAndTime[1]);
                UiUtils.setVisibleOrGone(m_clearButton, !AppResources.getString(R.string.DATE).equals(dateAndTime[0]));
            }
        }

        builder.setView(dialogCustomContentView);
        builder.setPositiveButton(m_positiveButtonCaption, this);
        builder.setNegativeButton(R.string.GO_BACK, this);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The order is date, then time, and the "|" separator must match what splitParts expects
        // when the dialog is rebuilt.
        String saveDateTimeState = m_dateEditor.getText().toString() + "|" + m_timeEditor.getText().toString();
        outState.putString(ARGUMENT_DATE_TIME, saveDateTimeState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs only when both views are empty, meaning nothing was restored or picked. Both fields
        // then get the current moment, so the date reads TODAY. Because the time is empty rather
        // than the TIME placeholder, setDateEditorValue does not fill it in, and
        // setTimeEditorValue sets it next.
        if (AppLog.isEmpty(m_dateEditor.getText().toString()) && AppLog.isEmpty(m_timeEditor.getText().toString())) {
            Calendar tomorrow = Calendar.getInstance();
            setDateEditorValue(tomorrow.getTime());
            setTimeEditorValue(tomorrow.getTime());
        }
    }

    @Override
    public void onDestroyView() {
        // Closes any open pickers so they don't outlive the view they write into.
        DateTimeField.dismissDialogs(m_datePicker, m_timePicker);
        super.onDestroyView();
    }

    private Calendar getValue() {
        // Parses the displayed date and time text into one Calendar; the caller handles a null
        // result.
        return OrderTimeUtils.combineCalendar(m_dateEditor.getText().toString(), m_timeEditor.getText().toString());
    }

    /**
     * Returns null when no Calendar could be built, so callers must check the result before using
     * it.
     */
    public Long getValuesInMilliSeconds() {
        Calendar c = getValue();
        return c == null ? null : c.getTimeInMillis();
    }

    private void setDateEditorValue(Date value) {
        // Today's date is shown as the TODAY string instead of a formatted date.
        if (DateUtils.isToday(value.getTime())) {
            m_dateEditor.setText(R.string.TODAY);
        } else {
            m_dateEditor.setText(DateTimeField.dateFormat.format(value));
        }
        // The call chain between the two setters stays finite. The date was written just above, so
        // setTimeEditorValue no longer sees the DATE placeholder and does not call back here.
        if (m_timeEditor.getText().equals(AppResources.getString(R.string.TIME))) {
            Calendar c = Calendar.getInstance();
            Date tomorrow = c.getTime();
            setTimeEditorValue(tomorrow);
            m_clearButton.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Mirrors setDateEditorValue. A time picked while the date is still the placeholder also fills
     * the date with today, and the date text then stops the recursion.
     */
    private void setTimeEditorValue(Date value) {
        m_timeEditor.setText(OrderTimeUtils.timeFormat.format(value));
        if (m_dateEditor.getText().equals(AppResources.getString(R.string.DATE))) {
            Calendar c = Calendar.getInstance();
            Date today = c.getTime();
            setDateEditorValue(today);
            m_clearButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * setDate(1) comes before the year and month are set, so today's day number cannot roll the
     * month over. For example, on the 31st, setting a 30-day month would otherwise move the date
     * into the following month. The chosen day is applied last.
     */
    private final DatePickerDialog.OnDateSetListener m_dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            //noinspection deprecation
            Date date = new Date();
            //noinspection deprecation
            date.setDate(1);
            //noinspection deprecation
            date.setYear(year - 1900);
            //noinspection deprecation
            date.setMonth(monthOfYear);
            //noinspection deprecation
            date.setDate(dayOfMonth);
            setDateEditorValue(date);
        }
    };

    private final TimePickerDialog2.OnTimeSetListener m_timeListener =
            new TimePickerDialog2.OnTimeSetListener() {
                // Starts from the current moment and replaces only the hours, minutes and seconds.
                // setTimeEditorValue formats just the time part, so the date part is not used.
                @Override
                public void onTimeSet(int hourOfDay, int minutes, int seconds) {
                    //noinspection deprecation
                    Date date = new Date();
                    //noinspection deprecation
                    date.setHours(hourOfDay);
                    //noinspection deprecation
                    date.setMinutes(minutes);
                    //noinspection deprecation
                    date.setSeconds(seconds);
                    setTimeEditorValue(date);
                }
            };

    /**
     * Uses the default title and cancel-order caption.
     */
    public void setInitialArguments(Account account) {
        setInitialArguments(null, account, R.string.MANUAL_CANCEL_TIME, R.string.CANCEL_ORDER);
    }

    public void setInitialArguments(Bundle arg, Account account, int title, int positiveButtonCaption) {
        // Arguments are stored only when an account is given. With a null account the bundle is
        // not attached, and onCreateDialog reads the arguments.
        if (account != null) {
            if (arg == null) {
                arg = new Bundle();
            }
            // A caller-supplied bundle keeps its own entries and gains these three keys.
            arg.putString(ALLOC_ID, account.getAllocationId());
            arg.putInt(TITLE, title);
            arg.putInt(POSITIVE_BUTTON_CAPTION, positiveButtonCaption);
            setArguments(arg);
        }
    }

    /**
     * Builds the listener that maps this dialog's buttons to callbacks. onPositive is run without
     * a null check, while onNegative and onDismiss may be null.
     */
    public static AlertDialogFragment.OnAlertDialogFragmentListener createOnAlertDialogFragmentListener(final Runnable onPositive, final Runnable onNegative,
            final DialogInterface.OnDismissListener onDismiss) {
        return new AlertDialogFragment.OnAlertDialogFragmentListener() {

            @Override
            public void onClick(int dialogId, DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        onPositive.run();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (onNegative != null) {
                            onNegative.run();
                        }
                        break;
                    default:
                        // Any other button id is only logged and triggers no callback.
                        AppLog.logAlert("non supported: " + which);
                }
            }

            @Override
            public void onCancel(int dialogId, DialogInterface dialog) {
                //Do nothing
            }

            @Override
            public void onDismiss(int dialogId, DialogInterface dialog) {
                // Forwards dismissal when a dismiss listener was supplied.
                if (onDismiss != null) {
                    onDismiss.onDismiss(dialog);
                }
            }
        };
    }

}
