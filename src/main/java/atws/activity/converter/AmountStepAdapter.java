/*
 * Supplies the rows of a numeric spinner editor: amounts counting down from a top value in fixed
 * steps, rounded to whole numbers and never shown below 0.01. Row 0 is the top value, and later
 * rows are shifted by an offset so they land on multiples of the step. getItemPosition parses
 * typed text, selects the matching row and, for an amount off the step grid, stores its remainder
 * and adds one extra row. valueAt, getCount and getView read that shared state, so a typed amount
 * appears in the list only after getItemPosition has run for it.
 */
package atws.activity.converter;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.core.AppLog;
import app.core.NumberFormats;

import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.EqualColorSpan;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.util.UiUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;

public class AmountStepAdapter extends BaseAdapter implements TwsSpinnerEditor.EditorAdapter{

    private static final int NORMAL_BACKGROUND = AppResources.getColor(R.color.transparent_black);
    private static final int SELECTED_BACKGROUND = AppResources.getColor(R.color.semi_transparent_gray);

    private final NumberFormat numberFormat;
    private final double step;
    private final double topValue;
    private final double minValue;
    private final int itemLayout;
    /**
     * Off-grid part of the last typed amount; it is added only to the selected row and is zero
     * when that amount lies on the grid.
     */
    private double remainder = 0.0;
    private final LayoutInflater inflater;
    /**
     * True while the selected row holds an off-grid amount: getCount gains one row and every later
     * row moves down by one.
     */
    private boolean extraRow = false;
    private final int scale;
    /**
     * Aligns rows 1 onward with multiples of the step when the top value is not itself a multiple.
     */
    private double offset;
    private int selectedIndex;
    // -3 means no fixed row height
    private int fixedHeight = -3;
    private int highlightColor;
    private Double threshold;

    AmountStepAdapter(Context context, double stepValue, Double maxValue, Double threshold) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemLayout = R.layout.currency_amount_adapter_item;
        numberFormat = NumberFormats.priceFormat;

        step = stepValue;
        scale = 0;
        topValue = maxValue != null ? maxValue : 2.147483645E9 * step;
        minValue = 0;

        // Example: top 1050 and step 100 give 1050 % 100 = 50 and offset 50, so row 1 is 1050 + 50
        // - 100 = 1000, then 900, and so on.
        offset = step - roundToScale(topValue % step, scale);

        // For a top that is already a multiple, such as 1000, offset would equal the step and row
        // 1 would repeat 1000; zero makes row 1 900.
        if (Math.abs(offset) == step) {
            offset = 0;
        }

        this.threshold = threshold;
        highlightColor = UiUtils.resolveThemeColor(context, R.attr.common_red_100);
    }

    public void setThreshold(Double threshold) {
        this.threshold = threshold;
        notifyDataSetChanged();
    }

    @Override public View getView(int position, View view, ViewGroup parent) {
        RowHolder holder;

        if (view == null) {
            view = inflater.inflate(itemLayout, parent, false);
            if (fixedHeight != -3) {
                view.getLayoutParams().height = fixedHeight;
            }
            holder = new RowHolder(view);
            view.setTag(holder);
        } else {
            holder = (RowHolder) view.getTag();
        }

        holder.bind(getItemText(position), position == selectedIndex);
        return view;
    }

    /**
     * Example with top 1050, step 100 and offset 50 after 730 was typed (row 4, remainder 30,
     * extra row on): row 3 is 800, row 4 is 1050 + 50 - 400 + 30 = 730, row 5 is 700.
     */
    private Double valueAt(int position) {
        double value;
        if (position == 0) {
            value = topValue;
        } else {
            if (position == selectedIndex) {
                value = topValue + offset - position * step + remainder;
                value = roundToScale(value, scale);
            } else if (position > selectedIndex && extraRow) {
                value = topValue + offset - (position - 1) * step;
                value = roundToScale(value, scale);
            } else {
                value = topValue + offset - position * step;
                value = roundToScale(value, scale);
            }
        }

        return Math.max(value, 0.01);
    }

    @Override public int getCount() {
        // Example: top 1050 and step 100 give ceil(10.5) = 11 rows, 1050 down to 100, or 12 with
        // an off-grid selection.
        int count = (int) Math.ceil((topValue - minValue) / step);
        if (extraRow) {
            count++;
        }
        return count;
    }

    @Override public Object getItem(int position) {
        return valueAt(position);
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public CharSequence getItemText(int position) {
        Double value = valueAt(position);
        String text = numberFormat.format(value);
        if (threshold != null && value > threshold) {
            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(new EqualColorSpan(highlightColor), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            return spannableString;
        } else {
            return text;
        }
    }

    /**
     * Besides returning the row, sets remainder, extraRow and selectedIndex for later valueAt and
     * getCount calls. Empty text counts as 0.01. Unparseable text or a value above the top returns
     * -1 and leaves that state as it was.
     */
    @Override public int getItemPosition(CharSequence text) {
        try {
            double value = AppLog.isNotEmpty(text) ? numberFormat.parse(toNumericString(text)).doubleValue() : 0.01;
            value = Math.max(value, 0.01);
            if (value > topValue || value < minValue) {
                return -1;
            }

            // Scale 0 rounds to a whole number: 730 % 100 gives 30, while 99.6 rounds to 100,
            // equals the step and is reset to 0.
            remainder = roundToScale(value % step, scale);
            if (Math.abs(remainder) == step) {
                remainder = 0;
            }

            // A value that is not on the step grid gets its own extra row
            boolean isMultiple = value == topValue || value == minValue || value == 0 || remainder == 0;
            extraRow = !isMultiple;
            if (isMultiple) {
                remainder = 0;
            }

            // Inverts valueAt's formula. For 730: (730 - 30 - 1050 - 50) / -100 = 4. For empty
            // text (0.01) the result is about 11, which the next line caps at the last row, 10.
            int index = value == topValue ? 0 : (int) roundToScale((value - remainder - topValue - offset) / -step, 0);
            index = Math.min(index, getCount() - 1);
            selectedIndex = index;
            return index;
        } catch (ParseException e) {
            AppLog.logAlert("Value at Double Editor : " + e.getMessage());
            return -1;
        }
    }

    // Below API 24 only digits and '.' are kept before parsing
    private String toNumericString(CharSequence text) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            StringBuilder numericBuilder = new StringBuilder();
            for(int i = 0; i < text.length(); i++) {
                char character = text.charAt(i);
                if(Character.isDigit(character) || character == '.') {
                    numericBuilder.append(character);
                }
            }
            return numericBuilder.toString();
        } else {
            return text.toString();
        }
    }

    /**
     * BigDecimal takes the double's exact binary value and rounds it HALF_UP; every call here
     * passes scale 0, giving whole numbers.
     */
    private double roundToScale(double value, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException();
        }

        return new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    @Override public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }

    /**
     * Hides the balance view of the shared item layout when the holder is created, so only the
     * amount shows.
     */
    private class RowHolder {

        private final View row;
        private final TextView title;

        RowHolder(View row) {
            this.row = row;
            title = (TextView) row.findViewById(R.id.title);

            View balance = row.findViewById(R.id.balance);
            balance.setVisibility(View.GONE);
        }

        /**
         * Reused rows are reset to the normal background unless they are the selected row.
         */
        void bind(CharSequence text, boolean isSelected) {
            title.setText(text);
            row.setBackgroundColor(isSelected ? SELECTED_BACKGROUND : NORMAL_BACKGROUND);
        }
    }
}
