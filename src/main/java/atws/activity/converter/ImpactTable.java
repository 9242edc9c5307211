/*
 * Fills the order-preview impact panel: for each of two currencies, a header with its code, the
 * current amount, and the after-trade amount or range, plus a list of warning texts. update takes
 * a preview response. When there is no response or its impact is not valid, it hides and blanks
 * the panel; otherwise it shows the panel and binds both columns and the warnings. Amounts are
 * formatted with no fraction digits and turn red when below -0.5.
 */
package atws.activity.converter;

import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.NumberFormats;

import af.preview.OrderPreviewRequest.CurrencyImpact;
import af.preview.OrderPreviewRequest.Impact;
import af.preview.OrderPreviewRequest.Response;
import af.preview.OrderPreviewRequest.Warning;

import atws.app.R;
import atws.shared.ui.EqualColorSpan;
import atws.shared.util.UiUtils;

import java.text.NumberFormat;
import java.util.List;

class ImpactTable {

    private final LayoutInflater inflater;
    private final TextView header2;
    private final TextView row1Text2;
    private final TextView row2Text2;
    private final TextView header3;
    private final TextView row1Text3;
    private final TextView row2Text3;
    private final View focusTaker;
    private final View view;
    private final LinearLayout warningsContainer;
    private NumberFormat numberFormat;
    private int redColor;

    ImpactTable(View parentView, LayoutInflater inflater) {
        this.inflater = inflater;
        view = parentView;
        // With fraction digits dropped, every amount shows as a whole number.
        numberFormat = NumberFormats.newDefaultFormat();
        numberFormat.setMaximumFractionDigits(0);

        header2 = (TextView) parentView.findViewById(R.id.header_text_2);
        row1Text2 = (TextView) parentView.findViewById(R.id.row_1_text_2);
        row2Text2 = (TextView) parentView.findViewById(R.id.row_2_text_2);
        header3 = (TextView) parentView.findViewById(R.id.header_text_3);
        row1Text3 = (TextView) parentView.findViewById(R.id.row_1_text_3);
        row2Text3 = (TextView) parentView.findViewById(R.id.row_2_text_3);
        focusTaker = parentView.findViewById(R.id.focus_taker);
        warningsContainer = (LinearLayout) parentView.findViewById(R.id.warnings_container);

        redColor = UiUtils.getThemeColorForView(parentView, R.attr.common_red_100);
    }

    /**
     * A null response and an invalid impact both take the clear path, so the panel is hidden
     * instead of showing earlier numbers.
     */
    public void update(Response previewResponse) {
        Impact impact = previewResponse != null ? previewResponse.getImpact() : null;

        if (previewResponse == null || !Impact.isValid(impact)) {
            clear();
        } else {
            view.setVisibility(View.VISIBLE);

            bindFirstRow(impact.getFirst());
            bindSecondRow(impact.getSecond());
            updateWarnings(previewResponse.getWarnings());

            focusTaker.requestFocus();
        }
    }

    private void bindFirstRow(CurrencyImpact first) {
        bindRow(first, header2, row1Text2, row2Text2);
    }

    private void bindSecondRow(CurrencyImpact second) {
        bindRow(second, header3, row1Text3, row2Text3);
    }

    /**
     * Fills one column: the currency in the header, the current amount in row 1, and the
     * after-trade amount or min-max range in row 2.
     */
    private void bindRow(CurrencyImpact impact, TextView header, TextView row1Text, TextView row2Text) {

        header.setText(impact.getCurrency());

        // With the -0.5 cut-off, amounts between -0.5 and 0 are not colored; a null amount gives a
        // blank, uncolored cell.
        boolean currentNegative = impact.getCurrent() != null && impact.getCurrent() < -0.5;
        row1Text.setText(highlight(formatValue(impact.getCurrent()), currentNegative));

        if (impact.hasMinMax()) {
            // A range is red when either end is below -0.5, for example min -3 with max 10.
            boolean afterTradeNegative = impact.getAfterTradeMin() < -0.5 || impact.getAfterTradeMax() < -0.5;
            row2Text.setText(highlight(impact.format(numberFormat), afterTradeNegative));
        } else {
            boolean afterTradeNegative = impact.getAfterTrade() != null && impact.getAfterTrade() < -0.5;
            row2Text.setText(highlight(formatValue(impact.getAfterTrade()), afterTradeNegative));
        }
    }

    /**
     * Colors the whole text red when asked; otherwise returns the plain string.
     */
    private CharSequence highlight(String text, boolean shouldHighlight) {
        if (shouldHighlight) {
            SpannableString spannable = new SpannableString(text);
            spannable.setSpan(new EqualColorSpan(redColor), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            return spannable;
        } else {
            return text;
        }
    }

    private void updateWarnings(List<Warning> warnings) {
        // Old warnings are removed first, so repeated updates replace the list instead of adding
        // to it.
        warningsContainer.removeAllViews();

        for (Warning warning : warnings) {
            // Inflated without a parent, so the container's default layout params apply when the
            // view is added.
            View warningView = inflater.inflate(R.layout.converter_impact_table_warning, null);
            ((TextView) warningView.findViewById(R.id.text)).setText(warning.getText());

            warningsContainer.addView(warningView);
        }
    }

    /**
     * Hides the panel and empties the six text cells; warnings are replaced only on the next shown
     * update.
     */
    void clear() {
        view.setVisibility(View.GONE);
        header2.setText("");
        row1Text2.setText("");
        row2Text2.setText("");
        header3.setText("");
        row1Text3.setText("");
        row2Text3.setText("");
    }

    public boolean isVisible() {
        return view.getVisibility() == View.VISIBLE;
    }

    // Avoids showing "-0" for small negative values rounded to zero
    private String formatValue(Double value) {
        // A missing value gives an empty cell.
        if (value == null) {
            return "";
        }
        return numberFormat.format(value).replaceAll("-0", "0");
    }

}
