/*
 * Base for a table cell that shows one text per row and colors its text and background by the
 * quote state of the row's contract record. bindRow asks rowValue for that state, and applyStyle
 * turns it into colors through overridable hooks. setColor paints the background either directly
 * or through a TextBackgroundDrawable chosen in the constructor. Subclasses supply the text
 * through getValue and may turn on clicks, links or coloring.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import app.control.BaseItem;
import app.control.ContractRecord;
import app.table.Row;
import atws.shared.ui.component.MeasureCacheInvalidator;
import atws.shared.util.UiUtils;

public abstract class ColumnTextHolder extends WidthLimitedCell {

    /**
     * The last background color set, compared so that the measure cache is invalidated only on a
     * change; it starts at 0.
     */
    private int lastColor;
    private final TextBackgroundDrawable backgroundDrawable;

    /**
     * Gives null for any row that is not a TableRowRecord.
     */
    protected static TableRowRecord toTableRowRecord(Row rec) {
        return rec instanceof TableRowRecord ? (TableRowRecord) rec : null;
    }

    /**
     * isClickable is read only once, here, so an override must not depend on fields that the
     * subclass constructor sets later; getClickAction is asked again on every click.
     */
    public ColumnTextHolder(View rootView, int horzW, int vertH) {
        super(rootView, horzW, vertH);
        TextView tv = getTextView();
        if (isClickable() && tv != null) {
            tv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Runnable r = getClickAction();
                    if (r != null) {
                        r.run();
                    }
                }
            });
        }
        if (tv instanceof FixedColumnTextView && rootView instanceof Measurable) {
            ((FixedColumnTextView) tv).mesurableParent((Measurable) rootView);
        }
        // A view that hosts its own background drawable gets a TextBackgroundDrawable, and
        // setColor then colors that drawable instead of calling setBackgroundColor.
        if (tv instanceof TextBackgroundDrawable.TextBackgroundHost) {
            backgroundDrawable = new TextBackgroundDrawable(((TextBackgroundDrawable.TextBackgroundHost) tv));
            tv.setBackgroundDrawable(backgroundDrawable);
        } else {
            backgroundDrawable = null;
        }
    }

    /**
     * The text is captured before applyStyle runs; if styling replaced it, for example with "???",
     * bindRow returns without applyRow, so the placeholder stays.
     */
    @Override
    public void bindRow(int i, Row rec) {
        CharSequence text = getTextView().getText();
        applyStyle(rec, rowValue(rec));
        if (!text.equals(getTextView().getText())) {
            return;
        }
        super.applyRow(rec);
    }

    /** The quote state of the row's contract record (see UiUtils.getQuoteStatusCode), by which the cell is colored. */
    protected int rowValue(Row rec) {
        // Rows whose primary record is not a ContractRecord give 0.
        BaseItem record = BaseDataColumn.getPrimaryRecord(rec);
        if (record instanceof ContractRecord) {
            ContractRecord contractRecord = (ContractRecord) record;
            return UiUtils.getQuoteStatusCode(contractRecord, contractRecord.getRightCode(), false);
        }
        return 0;
    }

    /** The text of the row: the value of its primary record. */
    @Override
    protected String getText(Row row) {
        BaseItem record = BaseDataColumn.getPrimaryRecord(row);
        return record != null ? getValue(record) : "";
    }

    /** The decimals of the price of the row's contract record, past which digits are pips. */
    protected PipsProvider getPipsSource(Row row) {
        final BaseItem record = BaseDataColumn.getPrimaryRecord(row);
        if (!(record instanceof ContractRecord)) {
            return null;
        }
        return new PipsProvider() {
            @Override
            public int getPriceDecimals() {
                // Read on each call, so the decimals follow the record as it updates.
                return ((ContractRecord) record).getDataCount();
            }
        };
    }

    /** The text of the record; the cells give it. */
    protected String getValue(BaseItem record) {
        return null;
    }

    /**
     * With coloring on, the background is the state's tint over the base color and the text color
     * comes from colorForRow; with it off, both fall back to the defaults. A state of 2 shows
     * "???" when hasValidData is false, which is every case unless a subclass overrides
     * hasValidData.
     */
    protected void applyStyle(Row at, int value) {
        int color;
        int textColor;
        boolean shouldColorize = shouldColorize();
        if (shouldColorize) {
            color = UiUtils.colorForAlpha(value, getBackgroundColor(), isLinkable(), getTextView().getContext());
        } else {
            color = getBackgroundColor();
        }

        if (shouldColorize) {
            textColor = colorForRow(at, value);
        } else {
            textColor = defaultColor(at);
        }

        if (value == 2 && !hasValidData()) {
            getTextView().setText("???");
        }
        final TextView view = getTextView();
        view.setTextColor(textColor);
        setColor(color);
    }

    protected int colorForRow(Row r, int color) {
        return UiUtils.getForegroundColor(color, defaultColor(r), isLinkable(), getTextView().getContext());
    }

    protected int defaultColor(Row rec) {
        return getTextColor();
    }

    protected boolean shouldColorize() {
        return true;
    }

    protected boolean hasValidData() {
        return false;
    }

    protected void setColor(int color) {
        if (backgroundDrawable == null) {
            getTextView().setBackgroundColor(color);
        } else {
            backgroundDrawable.setColor(color);
        }
        // Invalidating only on a real change means that rebinding with the same color skips the
        // measure cache reset.
        if (lastColor != color) {
            View tv = getTextView();
            if (tv instanceof MeasureCacheInvalidator) {
                ((MeasureCacheInvalidator) tv).invalidateMeasureCache();
            }
        }
        lastColor = color;
    }

    protected boolean isLinkable() {
        return false;
    }

    protected boolean isClickable() {
        return false;
    }

    protected Runnable getClickAction() {
        return null;
    }
}
