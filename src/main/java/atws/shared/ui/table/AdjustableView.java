package atws.shared.ui.table;

/**
 * A table text view that adjusts to its column: it paints a background behind its text and shows the last
 * digits of a price (its pips) apart.
 */
public interface AdjustableView extends TextBackgroundDrawable.TextBackgroundHost {
    /** How many of the last digits of the text are pips. */
    void pips(int pips);
}
