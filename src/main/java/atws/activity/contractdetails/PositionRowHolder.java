/*
 * Base holder for a position row. It resolves all theme colors once from the root's context. bind
 * then stores the ContractRecord and writes the long or short position label with a pinned
 * superscript. It shows or hides the option-exercise icon from the record's tooltip and puts the
 * market price in the PnL value view. Subclasses reuse setPosition, setPositionText and
 * getValueColor, and can override the label color and the long and short label strings.
 */
package atws.activity.contractdetails;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import atws.app.ClientManager;
import atws.app.R;
import atws.shared.activity.options.ValueCell;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.component.PrivacyMode;
import atws.shared.util.OptionExerciseUtils;
import atws.shared.util.UiUtils;

public class PositionRowHolder {

    private ValueCell positionLabel;
    private TextView pnlLabel;
    private TextView pnlValue;

    /**
     * This is the record from the most recent bind, and the exercise icon's click opens option
     * exercise for it, so it is null until the first bind.
     */
    protected ContractRecord position;
    private View zigzagIcon;

    protected final int haltedFgColor;
    protected final int haltedBgColor;
    protected final int delayedBgColor;
    protected final int windowBgColor;

    protected final int positiveColor;
    protected final int negativeColor;

    protected final int naColor;

    protected final int frozenUpColor;
    protected final int frozenDownColor;

    protected final int primaryTextColor;

    protected void setPosition(ContractRecord position) {
        this.position = position;
    }

    public PositionRowHolder(View root) {
        Context context = root.getContext();
        positionLabel = new ValueCell(root, R.id.position_label, PrivacyMode.HIDE_PASSTHROW_CLICK);
        zigzagIcon = root.findViewById(R.id.zigzagIcon);
        if (zigzagIcon != null) {
            zigzagIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OptionExerciseUtils.openOptionExercise(position);
                }
            });
        }
        // PnL views are looked up only for a logged-in session; otherwise they stay null and
        // applyPnl shows nothing.
        if (ClientManager.initAlertService().isLoggedIn()) {
            pnlLabel = (TextView) root.findViewById(R.id.pnl_label);
            pnlValue = (TextView) root.findViewById(R.id.pnl_value);
            if (pnlLabel != null) {
                pnlLabel.setText(ApplicationSettings.instance.isPnlIncludeOpenPosition() ? R.string.PnL : R.string.PnLSuff);
            }
        }

        haltedFgColor = UiUtils.resolveThemeColor(context, R.attr.halted_fg);
        haltedBgColor = UiUtils.resolveThemeColor(context, R.attr.halted_bg);
        delayedBgColor = UiUtils.resolveThemeColor(context, R.attr.delayed_bg);
        windowBgColor = UiUtils.resolveThemeColor(context, android.R.attr.windowBackground);

        positiveColor = UiUtils.resolveThemeColor(context, R.attr.positive);
        negativeColor = UiUtils.resolveThemeColor(context, R.attr.negative);
        naColor = UiUtils.resolveThemeColor(context, R.attr.na_color);

        frozenUpColor = UiUtils.resolveThemeColor(context, R.attr.frozen_up);
        frozenDownColor = UiUtils.resolveThemeColor(context, R.attr.frozen_down);

        primaryTextColor = UiUtils.resolveThemeColor(context, R.attr.primary_text);
    }

    protected void applyPnl(String pnlOrMktPrice, boolean isHalted, int quoteType, boolean isSnapshot) {
        boolean isDelayed = quoteType == 1;
        boolean isFrozenType = quoteType == 6;

        // Background precedence: halted first, then quoteType 1, then the window background.
        int bgColor = isHalted ? haltedBgColor : (isDelayed ? delayedBgColor : windowBgColor);

        if (pnlValue != null) {
            pnlValue.setText(AppLog.toDisplayText(pnlOrMktPrice));

            // The text takes the halted color when halted; otherwise it takes the n/a, negative or
            // positive color, with the frozen pair used for quoteType 6.
            int fgColor = isHalted ? haltedFgColor : getValueColor(isFrozenType, pnlOrMktPrice);
            pnlValue.setTextColor(fgColor);
            pnlValue.setBackgroundColor(bgColor);

            pnlValue.setTypeface(null, isSnapshot ? Typeface.ITALIC : Typeface.NORMAL);
        }
    }

    protected void setPositionText(String position, boolean isPinned) {
        if (position == null) {
            position = "0";
        }
        // The short side is detected only by a leading minus: "-5" becomes the short label
        // followed by " -5", while "5" or the "0" used for null gets the long label.
        boolean isShort = position.startsWith("-");

        String shortAbbrev = AppResources.getString(isShort ? getShortLabel() : getLongLabel());
        position = shortAbbrev + " " + position;
        SpannableString labelText = UiUtils.appendSuperscriptSuffix(position, isPinned);

        int labelColor = getLabelColor(isShort);
        positionLabel.setTextAndColor(labelText, labelColor);

        // The tooltip comes from the bound record, not from the position string; with no record,
        // applyViewState gets null.
        String optionExerciseTooltip = (this.position != null) ? this.position.getTooltip() : null;
        OptionExerciseUtils.applyViewState(zigzagIcon, optionExerciseTooltip);
    }

    protected int getLabelColor(boolean isShort) {
        // Long and short get the same color here; subclasses can override this to tell them apart.
        return primaryTextColor;
    }

    protected int getValueColor(boolean isFrozenType, String value) {
        // a value starting with a letter (e.g. "N/A") gets the n/a color
        if (UiUtils.startsWithLetter(value)) {
            return naColor;
        } else {
            // Negative values take frozenDownColor for frozen data and negativeColor otherwise;
            // every other value takes frozenUpColor or positiveColor in the same way.
            return UiUtils.isNegative(value) ? (isFrozenType ? frozenDownColor : negativeColor) : (isFrozenType ? frozenUpColor : positiveColor);
        }
    }

    public void bind(ContractRecord contractRecord, int quoteType) {
        setPosition(contractRecord);
        ContractRecord rec = position;
        setPositionText(rec.getPosition(), rec.isPinned());
        // When logged in, the PnL value view shows the record's market price; otherwise an empty
        // string is passed.
        String pnl = ClientManager.initAlertService().isLoggedIn() ? rec.getMarketPrice() : "";
        // The halted state is ignored when the hideHaltedState feature is on.
        boolean isHalted = rec.isHalted() && !Control.getInstance().allowedFeatures().hideHaltedState();
        applyPnl(pnl, isHalted, quoteType, rec.isSnapshot());
    }

    protected int getLongLabel() {
        return R.string.LONG_2;
    }

    protected int getShortLabel() {
        return R.string.SHORT_2;
    }
}
