/*
 * Binds a ContractRecord into up to three text views that subclasses supply by overriding
 * primaryView, secondaryView and tertiaryView; the defaults return null, and such views are
 * skipped. bindRecord writes the value into the primary view and the title and subtitle into the
 * other two, then styles the primary view by quote status code and colors the other two by the
 * sign of the title. lastState keeps the previous status code so styling changes only on
 * transitions; the view's own colors and background are saved when a highlight begins and restored
 * when it ends.
 */
package atws.shared.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import app.control.ContractRecord;
import atws.shared.localization.AppResources.ColorIds;
import atws.shared.util.UiUtils;

public abstract class RecordBinder {

    /**
     * Previous quote status code; -1 is not a highlight state, so the first highlight code always
     * saves the view's defaults.
     */
    private int lastState = -1;
    /**
     * Primary view's text colors and background, captured on entering a highlight state; null
     * until then.
     */
    private ColorStateList defaultTextColors;
    private Drawable defaultBackground;

    private final int whiteColor = Color.WHITE;
    private final int positiveColor;
    private final int negativeColor;
    private final int secondaryTextColor;
    private final int redColor = Color.RED;
    private final int delayedBackground;

    /**
     * Theme colors are resolved once from the given view's context; the red and white values are
     * fixed constants.
     */
    public RecordBinder(View v) {
        positiveColor = UiUtils.resolveThemeColor(v.getContext(), ColorIds.positive);
        negativeColor = UiUtils.resolveThemeColor(v.getContext(), ColorIds.negative);
        delayedBackground = UiUtils.resolveThemeColor(v.getContext(), ColorIds.delayed_bg);
        secondaryTextColor = UiUtils.resolveThemeColor(v.getContext(), ColorIds.secondary_text);
    }

    protected TextView primaryView() {
        return null;
    }

    /**
     * These setters assume the matching view getter returns non-null; bindPrimary checks that
     * before reaching them.
     */
    protected void setPrimaryText(CharSequence str) {
        primaryView().setText(str);
    }

    protected TextView secondaryView() {
        return null;
    }

    protected void setSecondaryText(CharSequence str) {
        secondaryView().setText(str);
    }

    protected TextView tertiaryView() {
        return null;
    }

    protected void setTertiaryText(CharSequence str) {
        tertiaryView().setText(str);
    }

    /**
     * Null text becomes an empty string; otherwise the text and status code go to
     * UiUtils.markWithDiamond.
     */
    private String formatOrEmpty(int quoteStatusCode, String text) {
        return text != null ? UiUtils.markWithDiamond(quoteStatusCode, text) : "";
    }

    /**
     * Adds a plus sign only when the first character is a digit: 1.25% becomes +1.25%, while -0.5,
     * null and the empty string come back unchanged.
     */
    protected String withPlusPrefix(String s) {
        return (s != null && !s.isEmpty() && Character.isDigit(s.charAt(0)))
                ? '+' + s
                : s;
    }

    /**
     * update forces the write; otherwise the text is written only when it differs from what the
     * view shows.
     */
    protected void setPrimaryTextIfChanged(CharSequence text, boolean update) {
        if (update || !primaryView().getText().equals(text)) {
            setPrimaryText(text);
        }
    }

    /**
     * The check uses the formatted text before UiUtils shrinks it with the record's cutoff
     * reserve, and the write is then forced.
     */
    protected void setPrimaryField(ContractRecord r, int quoteStatusCode) {
        String text = formatOrEmpty(quoteStatusCode, r.getValue());
        if (!primaryView().getText().equals(text)) {
            setPrimaryTextIfChanged(UiUtils.shrinkTrailingCharsFor(text, r.getCutoffReserve()), true);
        }
    }

    /**
     * Title goes to the secondary view, shrunk with the cutoff reserve, and the plus-prefixed
     * third subtitle to the tertiary view; each view is written only when its current text
     * differs.
     */
    protected void setSecondaryFields(ContractRecord r) {
        String t = r.getTitle();
        if (!secondaryView().getText().equals(t)) {
            setSecondaryText(UiUtils.shrinkTrailingCharsFor(t, r.getCutoffReserve()));
        }
        t = withPlusPrefix(r.getSubtitle3());
        if (!tertiaryView().getText().equals(t)) {
            setTertiaryText(t);
        }
    }

    /**
     * The same code as last time means the styling is already in place.
     */
    protected void applyState(int quoteStatusCode) {
        if (lastState == quoteStatusCode) {
            return;
        }
        TextView view = primaryView();
        // Example: lastState 1 to code 0 restores the saved defaults; 0 to 5 saves the defaults,
        // then paints white on red; 1 to 6 keeps the defaults saved earlier and applies secondary
        // text on the saved background. Moving between two non-highlight codes changes nothing.
        boolean unillumination = isHighlightState(lastState) && !isHighlightState(quoteStatusCode);
        boolean newIllumination = !isHighlightState(lastState) && isHighlightState(quoteStatusCode);
        if (unillumination) {
            view.setTextColor(defaultTextColors);
            view.setBackground(defaultBackground);
        } else {
            if (newIllumination) {
                defaultTextColors = view.getTextColors();
                defaultBackground = view.getBackground();
            }
            if (quoteStatusCode == 1) {
                // delayed data background
                view.setTextColor(defaultTextColors);
                view.setBackground(new ColorDrawable(delayedBackground));
            } else if (quoteStatusCode == 5) {
                // white text on red background
                view.setTextColor(whiteColor);
                view.setBackground(new ColorDrawable(redColor));
            } else if (quoteStatusCode == 6) {
                // secondary text color
                view.setTextColor(secondaryTextColor);
                view.setBackground(defaultBackground);
            }
        }
    }

    protected void setTextColors(int color) {
        secondaryView().setTextColor(color);
        tertiaryView().setTextColor(color);
    }

    /**
     * Secondary and tertiary text share one color, chosen from the title alone.
     */
    protected void applyColor(ContractRecord r) {
        if (UiUtils.isNegative(r.getTitle())) {
            setTextColors(negativeColor);
        } else {
            setTextColors(positiveColor);
        }
    }

    protected void bindPrimary(ContractRecord r, int quoteStatusCode) {
        if (primaryView() != null) {
            setPrimaryField(r, quoteStatusCode);
        }
        if (secondaryView() != null && tertiaryView() != null) {
            setSecondaryFields(r);
        }
    }

    protected void bindState(ContractRecord r, int quoteStatusCode) {
        if (primaryView() != null) {
            applyState(quoteStatusCode);
        }
        if (secondaryView() != null && tertiaryView() != null) {
            applyColor(r);
        }

    }

    /**
     * Derives the quote status code from the record and its right code, then binds.
     */
    public void updateFromRecord(ContractRecord r) {
        bindRecord(r, UiUtils.getQuoteStatusCode(r, r.getRightCode(), false));
    }

    /**
     * lastState is updated only after bindState, so applyState compares against the previous
     * record's code; it is updated even when there is no primary view.
     */
    public void bindRecord(ContractRecord r, int quoteStatusCode) {
        bindPrimary(r, quoteStatusCode);
        bindState(r, quoteStatusCode);
        lastState = quoteStatusCode;
    }

    /**
     * Codes 1, 5 and 6 are the ones applyState styles.
     */
    private boolean isHighlightState(int qsc) {
        return qsc == 1 || qsc == 6 || qsc == 5;
    }
}
