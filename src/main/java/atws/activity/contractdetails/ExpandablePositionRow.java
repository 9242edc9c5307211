/*
 * Position section of a contract details screen. On top of the base holder's position label, it
 * shows average price, market value, daily, unrealized and realized PnL, and cost basis cells, and
 * the chevron or the section header can collapse the detail block. bindRows sets the position text
 * and fills each cell. It picks one background per bind from the halted, delayed or normal state,
 * colors PnL-style values by sign and frozen state, and uses italics for snapshot records. The
 * daily PnL cell exists only for a logged-in session whose layout contains it.
 */
package atws.activity.contractdetails;

import android.graphics.Typeface;
import android.view.View;

import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import atws.app.ClientManager;
import atws.app.R;
import atws.shared.activity.options.ValueCell;
import atws.shared.activity.options.LabeledValueCell;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.component.ChevronDrawable;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.component.PrivacyMode;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.PipsProvider;

public class ExpandablePositionRow extends PositionRowHolder {
    private final View rootView;
    private final ChevronView chevron;

    private final ValueCell avgPxRow;
    private final ValueCell mktValueRow;
    private ValueCell dailyPnlRow;
    private ValueCell unrlPnlRow;
    private ValueCell rrlPnlRow;
    private final ValueCell cstBasRow;
    private PipsProvider rowInfo;

    /**
     * Because the state starts as expanded, the first tap collapses the block.
     */
    private boolean expanded = true;

    public ExpandablePositionRow(View root) {
        super(root);
        rootView = root;
        chevron = (ChevronView) root.findViewById(R.id.position_expand_button);
        avgPxRow = new LabeledValueCell(root, R.id.avg_px, R.string.AVG_PX_LABEL_LONG, PrivacyMode.HIDE);
        mktValueRow = new LabeledValueCell(root, R.id.mkt_val, R.string.MKT_VALUE, PrivacyMode.HIDE);
        if (ClientManager.initAlertService().isLoggedIn()) {
            View pnl = root.findViewById(R.id.daily_pnl);
            if (pnl != null) {
                // The label follows the PnL setting: R.string.PnL when open positions are
                // included, R.string.PnLSuff otherwise. It is fixed at construction, so a later
                // setting change needs a new holder to show.
                dailyPnlRow = new LabeledValueCell(root, R.id.daily_pnl, ApplicationSettings.instance.isPnlIncludeOpenPosition() ? R.string.PnL : R.string.PnLSuff, PrivacyMode.HIDE);
            }
        }
        unrlPnlRow = new LabeledValueCell(root, R.id.unrl_pnl, R.string.UNRL_PNL_LABEL_LONG, PrivacyMode.HIDE);
        rrlPnlRow = new LabeledValueCell(root, R.id.rrl_pnl, R.string.RL_PNL_LABEL_LONG, PrivacyMode.HIDE);
        cstBasRow = new LabeledValueCell(root, R.id.cst_bas, R.string.CST_BAS_LABEL_SHORT, PrivacyMode.HIDE);

        // Listeners are attached only when the chevron exists, because the toggle updates the
        // chevron's direction; the header then toggles the block the same way.
        if (chevron != null) {
            chevron.setOnClickListener(expandClickListener);
            View header = root.findViewById(R.id.position_section_header);
            if (header != null) {
                header.setOnClickListener(expandClickListener);
            }
        }
    }

    private PipsProvider getRowInfo(final ContractRecord record) {
        // The provider is built on the first call and reused on later binds. It reports the
        // record's data count as the price decimals for the pips decoration.
        if (rowInfo == null) {
            rowInfo = new PipsProvider() {
                @Override
                public int getPriceDecimals() {
                    return record.getDataCount();
                }
            };
        }
        return rowInfo;
    }

    private final View.OnClickListener expandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View positionSectionWrapper = rootView.findViewById(R.id.position_section_wrapper);
            // Without the wrapper in the layout, taps change nothing: neither the state nor the
            // chevron.
            if (positionSectionWrapper != null) {
                if (expanded) {
                    expanded = false;
                    positionSectionWrapper.setVisibility(View.GONE);
                    chevron.setDirection(ChevronDrawable.ChevronDirection.DOWN);
                } else {
                    expanded = true;
                    positionSectionWrapper.setVisibility(View.VISIBLE);
                    chevron.setDirection(ChevronDrawable.ChevronDirection.UP);
                }
            }
        }
    };

    protected void bindRowsWithoutDailyPnl(ContractRecord contractRecord, int quoteType, final String position, String avgPrice, String marketValue, String unrlPnl, String costBasis, String realizedPnl) {
        // Passing null for daily PnL leaves that cell's text and colors as they were.
        bindRows(contractRecord, quoteType, position, avgPrice, marketValue, null, unrlPnl, costBasis, realizedPnl);
    }

    protected void bindRows(ContractRecord contractRecord, int quoteType, final String position, String avgPrice, String marketValue, String dailyPnl, String unrlPnl, String costBasis, String realizedPnl) {
        setPosition(contractRecord);
        setPositionText(position == null ? "0" : position, contractRecord.isPinned());

        ColumnDecorations.setPips(getRowInfo(contractRecord), avgPxRow.getTextView(), avgPrice);
        avgPxRow.setText(avgPrice);
        mktValueRow.setText(marketValue);
        cstBasRow.setText(costBasis);
        int textColor;
        int bgColor;
        // A halted record counts as halted only when the hideHaltedState feature is off.
        boolean halted = contractRecord.isHalted() && !Control.getInstance().allowedFeatures().hideHaltedState();
        boolean isDelayed = (quoteType == 1);
        boolean isFrozenType = (quoteType == 6);

        // Halted wins over delayed: a halted record with quoteType 1 still gets the halted
        // background, while quoteType 6 changes only the text colors.
        if (halted) {
            bgColor = haltedBgColor;
        } else if (isDelayed) {
            bgColor = delayedBgColor;
        } else {
            bgColor = windowBgColor;
        }

        if (dailyPnl != null && dailyPnlRow != null) {
            dailyPnlRow.setText(AppLog.toDisplayText(dailyPnl));
            // Halted values use the halted text color; otherwise getValueColor picks the n/a, up
            // or down color, using the frozen variants for quoteType 6.
            textColor = halted ? haltedFgColor : getValueColor(isFrozenType, dailyPnl);
            dailyPnlRow.setColors(textColor, bgColor);
        }


        bindRow(unrlPnlRow, unrlPnl, isFrozenType, halted, bgColor);
        bindRow(rrlPnlRow, realizedPnl, isFrozenType, halted, bgColor);

        // Market value gets the same sign-based colors as the PnL cells, but its text was set
        // above without toDisplayText.
        textColor = halted ? haltedFgColor : getValueColor(isFrozenType, marketValue);
        mktValueRow.setColors(textColor, bgColor);
        // Snapshot data is shown in italics; other data uses the normal style.
        int style = contractRecord.isSnapshot() ? Typeface.ITALIC : Typeface.NORMAL;
        mktValueRow.setTextStyle(style);
        rrlPnlRow.setTextStyle(style);
        unrlPnlRow.setTextStyle(style);
        cstBasRow.setTextStyle(style);
    }

    private void bindRow(ValueCell row, String content, boolean forFrozenData, boolean halted, int bgColor) {
        if (row != null) {
            int textColor = halted ? haltedFgColor : getValueColor(forFrozenData, content);
            row.setColors(textColor, bgColor);
            row.setText(AppLog.toDisplayText(content));
        }
    }
}
