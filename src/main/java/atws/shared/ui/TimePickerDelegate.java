/*
 * Runs the hour, minute and second pickers inflated into an AlertDialog, plus an am/pm picker that
 * shows only in 12-hour mode. The constructor sets the divider text and detects the locale's hour
 * pattern letter from the best hour-minute pattern, then derives the hour range from that letter.
 * Scrolling seconds across 59/0 steps the minute, and a minute wrap steps the hour via
 * onMinuteChanged. In 12-hour mode, crossing the 11/12 hour boundary flips isPm, and getHour and
 * setHour convert between 24-hour values and that display.
 */
package atws.shared.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import atws.shared.localization.AppResources;

import java.text.DateFormatSymbols;
import java.util.Locale;

class TimePickerDelegate {

    private final View view;
    private final boolean is24Hour;
    private final Locale locale;
    private final NumberPicker hourPicker, minutePicker, secondPicker;
    private final NumberPicker amPmPicker;
    private final TextView hourMinuteDivider, minuteSecondDivider;

    private char hourFormat;
    /**
     * When true, the am/pm picker shows index 0 of getAmPmStrings (the AM string) and getHour
     * returns 0-11. When false, it shows index 1 and getHour adds 12.
     */
    private boolean isPm;

    TimePickerDelegate(Context context, boolean is24Hour, AlertDialog dlg) {
        view = LayoutInflater.from(context).inflate(AppResources.LayoutIds.time_picker_with_seconds, null);
        dlg.setView(view);
        this.is24Hour = is24Hour;
        locale = context.getResources().getConfiguration().locale;
        String[] amPmStrings = DateFormatSymbols.getInstance(locale).getAmPmStrings();

        hourPicker = (NumberPicker) view.findViewById(AppResources.ViewIds.hour);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (!is24HourView()) {
                    // In 12 hour mode, scrolling across 11 and 12 (11 and 0 for the 0-11 range)
                    // flips the half of the day, in either direction.
                    final int boundary = hourFormat == 'K' ? 0 : 12;
                    if ((oldVal == 11 && newVal == boundary) || (oldVal == boundary && newVal == 11)) {
                        isPm = !isPm;
                        updateAmPmPicker();
                    }
                }
            }
        });

        minutePicker = (NumberPicker) view.findViewById(AppResources.ViewIds.minute);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        // Long-press stepping repeats every 100 ms.
        minutePicker.setOnLongPressUpdateInterval(100);
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onMinuteChanged(oldVal, newVal);
            }
        });

        secondPicker = (NumberPicker) view.findViewById(AppResources.ViewIds.second);
        secondPicker.setMinValue(0);
        secondPicker.setMaxValue(59);
        secondPicker.setOnLongPressUpdateInterval(100);
        secondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                final boolean increment, wrapped;
                final int minValue = secondPicker.getMinValue();
                final int maxValue = secondPicker.getMaxValue();
                // A jump from max straight to min counts as a forward wrap, and min to max as a
                // backward wrap. Any other change stays inside this minute.
                if (oldVal == maxValue && newVal == minValue) {
                    increment = true;
                    wrapped = true;
                } else if (oldVal == minValue && newVal == maxValue) {
                    increment = false;
                    wrapped = true;
                } else {
                    increment = newVal > oldVal;
                    wrapped = false;
                }
                if (wrapped) {
                    int fullMinuteValue = minutePicker.getValue();
                    if (increment) {
                        minutePicker.setValue(fullMinuteValue + 1);
                    } else {
                        minutePicker.setValue(fullMinuteValue - 1);
                    }
                    // setValue does not fire the minute listener, so the carry into the hour is
                    // run explicitly. It sees a wrap only if the minute picker itself wrapped (59
                    // to 0 or 0 to 59).
                    onMinuteChanged(fullMinuteValue, minutePicker.getValue());
                }
            }
        });

        amPmPicker = (NumberPicker) view.findViewById(AppResources.ViewIds.am_pm);
        amPmPicker.setMinValue(0);
        amPmPicker.setMaxValue(1);
        amPmPicker.setDisplayedValues(amPmStrings);
        amPmPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Any change on the two-value picker is a flip, and updateAmPmPicker then sets the
                // value to match isPm.
                picker.requestFocus();
                isPm = !isPm;
                updateAmPmPicker();
            }
        });

        hourMinuteDivider = (TextView) view.findViewById(AppResources.ViewIds.divider_hour_minute);
        minuteSecondDivider = (TextView) view.findViewById(AppResources.ViewIds.divider_minute_second);

        updateDividers();

        detectHourFormat();

        updateHourRange();
        updateAmPmPicker();
    }

    /**
     * TimePickerDialog2 calls this before it reads the values on OK.
     */
    void clearFocus() {
        view.clearFocus();
    }

    public int getHour() {
        int currentHour = hourPicker.getValue();
        if (is24HourView()) {
            return currentHour;
        } else if (isPm) {
            // Example with the 1-12 range: 12 with isPm true gives 0, and 5 with isPm false gives
            // 17.
            return (currentHour % 12);
        }
        return ((currentHour % 12) + 12);
    }

    public void setMinute(int minute) {
        if (minute == getMinute()) {
            return;
        }
        // A programmatic set does not fire the listener, so it never carries into the hour.
        minutePicker.setValue(minute);
    }

    public int getMinute() {
        return minutePicker.getValue();
    }

    public int getSecond() {
        return secondPicker.getValue();
    }

    private void onMinuteChanged(int oldVal, int newVal) {
        final boolean increment, wrapped;
        final int minValue = minutePicker.getMinValue();
        final int maxValue = minutePicker.getMaxValue();

        if (oldVal == maxValue && newVal == minValue) {
            increment = true;
            wrapped = true;
        } else if (oldVal == minValue && newVal == maxValue) {
            increment = false;
            wrapped = true;
        } else {
            increment = newVal > oldVal;
            wrapped = false;
        }

        // Example in 12-hour mode with the 1-12 range: hour 11 with minutes wrapping 59 to 0 gives
        // 12 and flips the half. Going back, 12 to 11 flips, and with the 0-11 range so does 0 to
        // -1.
        if (wrapped) {
            int fullHour = hourPicker.getValue();
            if (increment) {
                fullHour += 1;
                if (!is24HourView() && (fullHour == 12)) {
                    isPm = !isPm;
                    updateAmPmPicker();
                }
            } else {
                fullHour -= 1;
                if (!is24HourView() && (fullHour == 11 || fullHour == -1)) {
                    isPm = !isPm;
                    updateAmPmPicker();
                }
            }
            hourPicker.setValue(fullHour);
        }
    }

    /**
     * Ranges by pattern letter: k 1-24, H 0-23, K 0-11, h 1-12. A letter that matches no case,
     * including none found, takes the 0-23 range in 24-hour view and 1-12 otherwise.
     */
    private void updateHourRange() {
        if (is24HourView()) {
            if (hourFormat == 'k') {
                hourPicker.setMinValue(1);
                hourPicker.setMaxValue(24);
            } else {
                hourPicker.setMinValue(0);
                hourPicker.setMaxValue(23);
            }
        } else {
            if (hourFormat == 'K') {
                hourPicker.setMinValue(0);
                hourPicker.setMaxValue(11);
            } else {
                hourPicker.setMinValue(1);
                hourPicker.setMaxValue(12);
            }
        }
    }

    /**
     * Example: 15 sets isPm false and shows 3, which getHour turns back into 15. 0 sets isPm true
     * and shows 12, which getHour returns as 0.
     */
    public void setHour(int hour) {
        if (hour == getHour()) {
            return;
        }

        if (!is24HourView()) {
            if (hour >= 12) {
                isPm = false;
                if (hour > 12) {
                    hour -= 12;
                }
            } else {
                isPm = true;
                if (hour == 0) {
                    hour = 12;
                }
            }

            updateAmPmPicker();
        }
        hourPicker.setValue(hour);
    }

    public void setSecond(int second) {
        if (second == getSecond()) {
            return;
        }
        secondPicker.setValue(second);
    }

    /**
     * The divider is the text between the last 'H' (or else 'h') and the next 'm', e.g. "HH:mm"
     * gives ":". A pattern with neither letter falls back to ":". The same text separates minutes
     * from seconds.
     */
    private void updateDividers() {
        String skeleton = is24Hour ? "Hm" : "hm";
        String bestDateTimePattern = DateFormat.getBestDateTimePattern(locale, skeleton);
        int lIndex = bestDateTimePattern.lastIndexOf('H');
        if (lIndex == -1) lIndex = bestDateTimePattern.lastIndexOf('h');
        String text;
        if (lIndex == -1) {
            text = ":";
        } else {
            int mIndex = bestDateTimePattern.indexOf('m', lIndex + 1);
            if (mIndex == -1) {
                text = Character.toString(bestDateTimePattern.charAt(lIndex + 1));
            } else {
                text = bestDateTimePattern.substring(lIndex + 1, mIndex);
            }
        }
        hourMinuteDivider.setText(text);
        minuteSecondDivider.setText(text);
    }

    private void updateAmPmPicker() {
        if (is24HourView()) {
            amPmPicker.setVisibility(View.GONE);
        } else {
            // isPm true selects index 0.
            int index = isPm ? 0 : 1;
            amPmPicker.setValue(index);
            amPmPicker.setVisibility(View.VISIBLE);
        }
    }

    private boolean is24HourView() {
        return is24Hour;
    }

    /**
     * It keeps the first of H, h, K or k in the pattern. The constructor runs it before
     * updateHourRange, which depends on the result.
     */
    private void detectHourFormat() {
        String bestDateTimePattern = DateFormat.getBestDateTimePattern(locale, is24Hour ? "Hm" : "hm");
        final int len = bestDateTimePattern.length();
        for (int i = 0; i < len; i++) {
            char c = bestDateTimePattern.charAt(i);
            if (c == 'H' || c == 'h' || c == 'K' || c == 'k') {
                hourFormat = c;
                break;
            }
        }
    }
}
