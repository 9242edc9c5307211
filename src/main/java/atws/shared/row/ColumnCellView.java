/*
 * Renders one table column's value for a row. The constructor turns the column definition's flags
 * into ColumnFilter objects and a CombineMode. Each update then reads the row's field values,
 * joins them by the combine mode, and applies decorations and text color: price pips, tick
 * background, zigzag icon, in-the-money background, italics and option-chain styling. cellStyle
 * and tableListener are set by the onToggleChanged and onStyleChanged callbacks and read on every
 * later update. In COMBINE_ROWS mode each field gets its own stacked TextView, looked up by fix
 * tag; in every other mode the joined text goes into the single cell text view.
 */
package atws.shared.row;

import app.control.BaseItem;
import app.control.Control;
import app.control.ContractRecord;
import app.control.MessageType;
import app.core.AppLog;
import app.core.DateTimeUtils;
import app.order.OrderRulesResponse;
import app.table.OrderRow;
import app.table.Row;
import webapp.ColumnRegistry;
import messages.fields.MessageFields;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import atws.shared.localization.AppResources;
import atws.shared.activity.optionchain.ColorPalette;
import atws.shared.activity.optionchain.ColorResolver;
import atws.shared.activity.optionchain.OptionChainCellBinder;
import atws.shared.activity.optionchain.OptionChainData;
import atws.shared.connection.Providers;
import atws.shared.ui.component.PrivacyMode;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.table.BaseTableCell;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.ResizableCell;
import atws.shared.util.OptionExerciseUtils;
import atws.shared.util.UiUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single view of data value within a column.
 */
public class ColumnCellView extends BaseTableCell implements RowStyleListener, ResizableCell {
    private final ColumnFilter negPosColumn; // defines if neg/pos coloring must use this column value
    private final ColumnFilter marketDataTypeColumn; // defines if market data type must be used for coloring and pricing colors for this column
    private final ColumnFilter haltedColumn; // defines if halted icon is shown
    private final ColumnFilter priceColumn; // add price pips
    /**
     * Chooses the field whose value sets the zigzag icon state in bindCell.
     */
    private final ColumnFilter zigZagColumn;
    /**
     * Chooses the field whose value is parsed as an integer for the tick background decoration.
     */
    private final ColumnFilter priceTickColumn;
    /**
     * When active, every field value is formatted as a time in getCellText, which takes precedence
     * over fractional formatting.
     */
    private final ColumnFilter timeColumn;
    private final ColumnFilter fxChangeColumn;
    /**
     * When the chosen field's value is non-empty, the row and cell backgrounds get
     * inTheMoneyColor.
     */
    private final ColumnFilter inTheMoneyColumn;
    private final ColumnFilter italicsColumn; // shows the text in italics when the row flags it
    /**
     * When active and the text view is a PrivacyModeTextView, the view is put into HIDE privacy
     * mode before its text is set.
     */
    private final ColumnFilter sensitiveColumn;
    /**
     * When active, numeric values are reparsed as doubles and reformatted with
     * OrderRulesResponse.formatNumber.
     */
    private final ColumnFilter fractionalColumn;
    private final CombineMode combineMode;
    /**
     * Resolved once from the theme at construction; bindCell applies it, or 0 when the field is
     * empty.
     */
    private final int inTheMoneyColor;

    private final WebAppColumn rowData;
    /**
     * Maps each field's fix tag to its stacked TextView. It is filled only in COMBINE_ROWS mode,
     * and two fields with the same fix tag would share the later view.
     */
    private final Map<Integer, TextView> cellViews = new HashMap<Integer, TextView>(2);
    /**
     * Null when the cell layout has no view with that id, which is why bindCell checks it before
     * use.
     */
    private final View zigzagIcon;
    /**
     * Null until onToggleChanged is called; resolveColor and bindCell treat null as not enabled.
     */
    private ToggleState cellStyle;
    private ColorPalette tableListener;

    /**
     * One instance shared by every cell; it is passed to DateTimeUtils.formatTimeSeconds for time
     * columns.
     */
    private static final Calendar calendar = Calendar.getInstance();

    /**
     * Records, for one flag, whether the column uses it and which field carries it.
     */
    private static class ColumnFilter {
        private final ColumnRegistry.FieldDef m_column;
        private final boolean m_active;

        /**
         * A null column asks about the whole cell, so it depends only on m_active. A field matches
         * only if its key equals the chosen field's key and the filter is active.
         */
        boolean matches(ColumnRegistry.FieldDef column) {
            return null == column ? m_active : AppLog.equalsIgnoreEmpty(column.getKey(), m_column.getKey()) && m_active;
        }

        boolean isActive() {
            return m_active;
        }

        ColumnRegistry.FieldDef getColumn() {
            return m_column;
        }

        /**
         * The filter is active if the column-level flags contain the kind or any field carries it.
         * The chosen field is the first field carrying the flag, otherwise the first field, or
         * null when there are no fields. For example, with fields [A, B] and only B flagged
         * NEG_POS, the NEG_POS filter picks B and is active.
         */
        ColumnFilter(ColumnRegistry.Flag kind, List<ColumnRegistry.Flag> kinds, List<ColumnRegistry.FieldDef> columns) {
            ColumnRegistry.FieldDef firstColumn = columns.size() > 0 ? columns.get(0) : null;
            boolean isActive = (!AppLog.isEmptyList(kinds) && kinds.contains(kind));
            ColumnRegistry.FieldDef column = firstColumn;
            for (ColumnRegistry.FieldDef c : columns) {
                if (c.getFlags().contains(kind)) {
                    column = c;
                    isActive = true;
                    break;
                }
            }
            m_column = column;
            m_active = isActive;
        }
    }

    /**
     * Sets how the values of several fields are joined into the cell text.
     */
    private enum CombineMode {
        COMBINE_SPACE(" "),
        COMBINE_X("X"),
        COMBINE_SLASH("/"),
        NONE(null),
        /**
         * Keeps only the first non-excluded field's text, because the other fields are shown in
         * their own stacked views.
         */
        COMBINE_ROWS (null) {
            @Override
            void appendPart(StringBuilder st, String txt, int index) {
                if (0 == index && AppLog.isNotEmpty(txt)) {
                    st.append(txt);
                }
            }
        };

        private final String m_separator;

        String getSeparator() {
            return m_separator;
        }

        CombineMode(String separator) {
            m_separator = separator;
        }

        /**
         * Skips empty text and puts the separator only between parts. For example, COMBINE_X with
         * "2" and "3" gives "2X3", and with "" and "3" gives "3". NONE has a null separator, so
         * its parts are joined directly.
         */
        void appendPart(StringBuilder sb, String text, int index) {
            if (AppLog.isNotEmpty(text)) {
                String separator = getSeparator();
                if (sb.length() > 0 && AppLog.isNotEmpty(separator)) {
                    sb.append(separator);
                }
                sb.append(text);
            }
        }

        /**
         * The first matching flag wins, in the order X, slash, plain combine, then rows; with none
         * of them the mode is NONE.
         */
        private static CombineMode resolveMode(List<ColumnRegistry.Flag> kinds) {
            CombineMode mode = NONE;
            if (kinds.contains(ColumnRegistry.Flag.COMBINE_X)) {
                mode = COMBINE_X;
            } else if (kinds.contains(ColumnRegistry.Flag.COMBINE_SLASH)) {
                mode = COMBINE_SLASH;
            } else if (kinds.contains(ColumnRegistry.Flag.COMBINE)) {
                mode = COMBINE_SPACE;
            } else if (kinds.contains(ColumnRegistry.Flag.COMBINE_ROWS)) {
                mode = COMBINE_ROWS;
            }
            return mode;
        }
    }

    ColumnCellView(WebAppColumn column, View cellView, int viewWidth, int alignment) {
        super(cellView, viewWidth, alignment);
        zigzagIcon = cellView.findViewById(AppResources.ViewIds.zigzagIcon);

        rowData = column;

        ColumnRegistry.ColumnDef columnInfo = rowData.getColumnInfo();
        List<ColumnRegistry.Flag> kinds = columnInfo.getFlags();
        List<ColumnRegistry.FieldDef> columns = columnInfo.getFields();

        negPosColumn = new ColumnFilter(ColumnRegistry.Flag.NEG_POS, kinds, columns);
        marketDataTypeColumn = new ColumnFilter(ColumnRegistry.Flag.MARKET_DATA_TYPE, kinds, columns);
        haltedColumn = new ColumnFilter(ColumnRegistry.Flag.HALTED, kinds, columns);
        priceColumn = new ColumnFilter(ColumnRegistry.Flag.PRICE, kinds, columns);
        zigZagColumn = new ColumnFilter(ColumnRegistry.Flag.ZIG_ZAG, kinds, columns);
        priceTickColumn = new ColumnFilter(ColumnRegistry.Flag.PRICE_TICK, kinds, columns);
        timeColumn = new ColumnFilter(ColumnRegistry.Flag.TIME, kinds, columns);
        fxChangeColumn = new ColumnFilter(ColumnRegistry.Flag.FX_CHANGE, kinds, columns);
        inTheMoneyColumn = new ColumnFilter(ColumnRegistry.Flag.IN_THE_MONEY, kinds, columns);
        italicsColumn = new ColumnFilter(ColumnRegistry.Flag.APPLY_ITALICS, kinds, columns);
        sensitiveColumn = new ColumnFilter(ColumnRegistry.Flag.SENSITIVE, kinds, columns);
        fractionalColumn = new ColumnFilter(ColumnRegistry.Flag.FRACTIONAL, kinds, columns);
        combineMode = CombineMode.resolveMode(kinds);
        // The gap padding goes on the main text view only; views inflated later for composite rows
        // do not get it here.
        int padding = AppResources.getDimensionPixels(AppResources.DimenIds.web_app_column_gap);
        TextView cellsTxtView = getTextView();
        cellsTxtView.setPadding(padding, 0, padding, 0);
        inTheMoneyColor = UiUtils.resolveThemeColor(cellView.getContext(),
                AppResources.ColorIds.in_the_money
        );

        // Integer.MAX_VALUE means the column asks for no gravity override, so the layout's own
        // gravity stays.
        int gravity = column.getGravity();
        if (gravity != Integer.MAX_VALUE) {
            cellsTxtView.setGravity(gravity | Gravity.CENTER_VERTICAL);
        }

        // Runs last, so the first stacked row reuses the text view that already has padding and
        // gravity.
        if (combineMode == CombineMode.COMBINE_ROWS) {
            setupCompositeViews(cellView, columns, cellsTxtView);
        }
    }

    @Override
    protected int measureWidth(final Row data) {
        if (!(data instanceof OrderRow) && !data.isSelected()) {
            String conid = rowData.getFixDataValueAt(data, MessageFields.conidField.getId(), cellStyle);
            String secType = rowData.getFixDataValueAt(data, MessageFields.secTypeField.getId(), cellStyle);
            // prefer the known contract's description, else measure the row's own fields
            ContractRecord record = AppLog.isNotEmpty(conid)
                    ? Control.getInstance().findContract(conid)
                    : null;
            String symbol = record != null ? record.getSymbol() : null;
            int width;
            if (record != null && AppLog.isNotEmpty(symbol)) {
                width = UiUtils.measureContractWidth(symbol, record.getSecType(), record.getDescription(), record.isCombo(), false);
            } else {
                String rowSymbol = rowData.getFixDataValueAt(data, MessageFields.symbolField.getId(), cellStyle);
                String companyName = rowData.getFixDataValueAt(data, MessageFields.companyNameField.getId(), cellStyle);
                // Falls back to the description field when the company name is empty.
                width = UiUtils.measureContractWidth(rowSymbol, secType,
                        AppLog.isEmpty(companyName)
                                ? rowData.getFixDataValueAt(data, MessageFields.descriptionField.getId(), cellStyle)
                                : companyName,
                        false, false);
            }
            return width;
        }
        return super.measureWidth(data);
    }

    /**
     * The first field reuses the cell's own text view; each later field gets a newly inflated view
     * appended, so the views stack in field order. cellView must be a LinearLayout for the cast to
     * succeed.
     */
    private void setupCompositeViews(View cellView, List<ColumnRegistry.FieldDef> columns, TextView cellsTxtView) {
        LinearLayout parent = (LinearLayout)cellView;
        parent.setOrientation(LinearLayout.VERTICAL);

        int i = 0;
        TextView rowView;
        for (ColumnRegistry.FieldDef column : columns) {
            if (i == 0) {
                rowView = cellsTxtView;
            } else {
                rowView = (TextView) LayoutInflater.from(cellView.getContext()).inflate(
                        (AppResources.LayoutIds.web_app_column_cell_txt_view), null);
                parent.addView(rowView);
            }
            cellViews.put(column.getFixTag(), rowView);
            // For inflated views this is read after addView, which supplies layout params when the
            // view has none, so params is not null here.
            ViewGroup.LayoutParams params = rowView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;

            // Incrementing before the test makes i odd for the 1st, 3rd, 5th views, which get the
            // bold, larger size; the 2nd and 4th get the smaller size. The pixel dimension is
            // divided by the UI scale factor before setTextSize.
            ++i;
            if (i % 2 != 0) { // first and third View in the list shall be bold and with bigger font
                rowView.setTypeface(Typeface.create(rowView.getTypeface(), Typeface.BOLD));
                rowView.setTextSize(AppResources.getDimensionPixels(
                        AppResources.DimenIds.web_app_column_row_composite_text_size) /
                        UiUtils.getScaleFactor());
            } else {
                rowView.setTextSize(AppResources.getDimensionPixels(
                        AppResources.DimenIds.web_app_column_row_composite_smaller_text_size) /
                        UiUtils.getScaleFactor());
            }
        }
    }

    @Override
    protected String getText(Row data) {
        StringBuilder sb = new StringBuilder();

        int cIndex = 0;
        for (ColumnRegistry.FieldDef column : rowData.getColumnInfo().getFields()) {
            if (ColumnRegistry.excludedKeys.contains(column.getKey())) {
                continue;
            }
            final String txt = getCellText(data, column);
            combineMode.appendPart(sb, txt, cIndex);
            ++cIndex;
        }
        return 0 < sb.length() ? sb.toString() : null;
    }

    /**
     * Reads the raw value for the field, then formats it as a time or as a fractional number. A
     * value that fails to parse as a double is returned unchanged.
     */
    protected String getCellText(Row data, ColumnRegistry.FieldDef column) {
        String dataValue = rowData.getFixDataValueAt(data, column.getFixTag(), cellStyle);
        if (timeColumn.isActive()) {
            dataValue = formatCalendarText(dataValue);
        } else if (!AppLog.isEmpty(dataValue) && fractionalColumn.isActive()) {
            try {
                dataValue = OrderRulesResponse.formatNumber(Double.parseDouble(dataValue));
            } catch (NumberFormatException ignored) {
            }
        }
        return dataValue;
    }

    /**
     * Joins the raw, unformatted values with no separators; bindCell passes this string to the
     * price pip decoration.
     */
    private String buildPlainText(final Row data) {
        StringBuilder sb = new StringBuilder();
        for (ColumnRegistry.FieldDef col : rowData.getColumnInfo().getFields()) {
            if (ColumnRegistry.excludedKeys.contains(col.getKey())) {
                continue;
            }
            String dataValue = rowData.getFixDataValueAt(data, col.getFixTag(), cellStyle);
            if (AppLog.isNotEmpty(dataValue)) {
                sb.append(dataValue);
            }
        }
        return sb.toString();
    }

    /**
     * Null or empty input gives "" instead of a formatted time.
     */
    private static String formatCalendarText(String fixValue) {
        return AppLog.isNotEmpty(fixValue) ? DateTimeUtils.formatTimeSeconds(fixValue, calendar) : "";
    }

    @Override
    protected void updateCells(Row data, int position) {
        if (combineMode == CombineMode.COMBINE_ROWS) {
            super.updateCells(data, position);
            for (ColumnRegistry.FieldDef column : rowData.getColumnInfo().getFields()) {
                int id = column.getFixTag();
                TextView txtView = cellViews.get(id);
                bindCell(data, position, txtView, getCellText(data, column), rowData.getFixDataValueAt(data, id, cellStyle), false);
                txtView.setTextColor(resolveColor(data, column));
            }
        } else {
            bindCell(data, position, getTextView(), getText(data), buildPlainText(getCurrentRow()), true);
        }
    }

    /**
     * Steps run in a fixed order: text, pips, tick decoration, optional base update, then zigzag,
     * in-the-money, italics and option-chain styling.
     */
    protected void bindCell(Row data, int position, TextView txtView, CharSequence serializedData, String plainText, boolean doSuperUpdateCells) {
        if (!marketDataTypeColumn.isActive()) {
            // Columns without the market data type flag always use position 3, the same constant
            // getColorWithDefault substitutes.
            position = 3;
        }
        if (sensitiveColumn.isActive() && txtView instanceof PrivacyModeTextView) {
            ((PrivacyModeTextView) txtView).initPrivacyDisplayMode(PrivacyMode.HIDE);
        }
        txtView.setText(serializedData);
        if (priceColumn.isActive()) { // show price pips
            ColumnDecorations.setPips(getPriceDirection(data), txtView, plainText);
        }

        if (priceTickColumn.isActive()) { // show price tick decoration
            ColumnDecorations.setDiamondDecoration(txtView, position);
            // Stays 0 when parsing fails or the value is missing, giving the same decoration call
            // as the inactive branch below.
            Integer backgType = 0;
            try {
                final ColumnRegistry.FieldDef timeCol = priceTickColumn.getColumn();
                // When the filter has no chosen field, the default field id is read instead.
                final int colId = timeCol != null ? timeCol.getFixTag() : MessageFields.defaultFieldId.getId();
                backgType = Integer.parseInt(rowData.getFixDataValueAt(data, colId, cellStyle));
            } catch(Exception ignored) {/*just no decoration if fail to ParseInt*/}
            if (backgType != null) {
                ColumnDecorations.setTickDecoration(txtView, backgType);
            }
        } else {
            ColumnDecorations.setTickDecoration(txtView, 0);
        }

        if (doSuperUpdateCells) {
            super.updateCells(data, position);
        }
        // When the flag is active, the chosen field supplies the icon state, and "true" is used
        // when the field yields null while secure authentication is pending. When the flag is
        // inactive, the icon is hidden, and the GONE check avoids setting the same visibility
        // twice.
        if (zigzagIcon != null) {
            if (zigZagColumn.isActive()) {
                final ColumnRegistry.FieldDef timeCol = zigZagColumn.getColumn();
                String state = timeCol != null ? rowData.getFixDataValueAt(data, timeCol.getFixTag(), cellStyle) : null;
                if (state == null && Control.getInstance().isSecureAuthPending()) {
                    state = String.valueOf(true);
                }
                OptionExerciseUtils.applyViewState(zigzagIcon, state);
            } else if (zigzagIcon.getVisibility() != View.GONE) {
                zigzagIcon.setVisibility(View.GONE);
            }
        }
        // An empty value gives color 0, so the background is reset when the field clears. Both the
        // row and the cell view are updated.
        if (inTheMoneyColumn.isActive()) {
            ColumnRegistry.FieldDef column = inTheMoneyColumn.getColumn();
            String txt = column != null ? rowData.getFixDataValueAt(data, column.getFixTag(), cellStyle) : null;
            int color = AppLog.isNotEmpty(txt) ? inTheMoneyColor : 0;
            setRowBackgroundColor(color); // will set row background
            txtView.setBackgroundColor(color);
        }

        // Reads boldField: "true" selects ITALIC, any other value NORMAL, with a null base
        // typeface.
        if (italicsColumn.isActive()) {
            boolean isBold = Boolean.parseBoolean(rowData.getFixDataValueAt(data, MessageFields.boldField.getId(), cellStyle));
            txtView.setTypeface(null, isBold ? Typeface.ITALIC : Typeface.NORMAL);
        }

        // Option-chain rows are styled on both the text view and its parent, using the palette
        // from onStyleChanged. They count as enabled only when cellStyle is set and reports
        // enabled.
        if (data instanceof OptionChainData && null != tableListener) {
            final OptionChainData chainRow = (OptionChainData) data;
            final boolean enabled = cellStyle != null && cellStyle.getEnabled();
            final ColorResolver resolver = tableListener::getColor;
            OptionChainCellBinder.bind(chainRow, enabled, txtView, resolver);
            OptionChainCellBinder.bind(chainRow, enabled, (View )txtView.getParent(), resolver);
        }
    }

    @Override
    protected boolean isHaltedColumnVisible() {
        return haltedColumn.isActive();
    }

    @Override
    public void setExtraWidth(int width) {
        TextView view = getTextView();
        if (view instanceof FixedColumnTextView) {
            ((FixedColumnTextView) view).extraWidth(width);
        }
    }

    @Override
    protected String getCellTextFromData(BaseItem data) {
        StringBuilder sb = new StringBuilder();
        for (ColumnRegistry.FieldDef column : rowData.getColumnInfo().getFields()) {
            if (ColumnRegistry.excludedKeys.contains(column.getKey())) {
                continue;
            }
            sb.append(rowData.overrideValueAt(data, column.getFieldId()));
        }
        return sb.toString();
    }

    @Override
    protected int getColor(Row data) {
        return resolveColor(data, null);
    }

    /**
     * Action columns are colored by the first character of the side field, or the default color
     * when it is empty. For other columns, an active market-data flag is tried first, and
     * Integer.MAX_VALUE from getMarketDataColor means no color, which falls through to the neg/pos
     * color or the default. On option-chain rows, the leg side then overrides this: BOOLEAN on ask
     * columns gives the blue color, STRING on bid columns the red color.
     */
    protected int resolveColor(Row data, ColumnRegistry.FieldDef column) {
        int txtColor;
        if (rowData.isAction()) {
            String actionCode = rowData.getFixDataValueAt(data, MessageFields.sideField.getId(), cellStyle);
            txtColor = AppLog.isNotEmpty(actionCode) ? UiUtils.getPnlColorForCode(actionCode.charAt(0), getTextView().getContext()) : getDefaultTextColor();
        } else {
            String value = column == null ? getText(data) : getCellText(data, column);
            if (marketDataTypeColumn.isActive()) {
                txtColor = getMarketDataColor(data);
                if (txtColor == Integer.MAX_VALUE) {
                    if (negPosColumn.matches(column)) {
                        txtColor = Providers.getHelperProvider().getColor(value, getNeutralColor());
                    } else {
                        txtColor = getDefaultTextColor();
                    }
                }
            } else {
                if (negPosColumn.matches(column)) {
                    txtColor = Providers.getHelperProvider().getColor(value, getNeutralColor());
                } else {
                    txtColor = getDefaultTextColor();
                }
            }

            if (data instanceof OptionChainData && null != tableListener) {
                final OptionChainData optionChainRow = (OptionChainData) data;
                final MessageType cellType =
                        optionChainRow.getLeg(cellStyle != null && cellStyle.getEnabled()).getSide();
                if (cellType == MessageType.BOOLEAN && rowData.isAskPriceSize()) {
                    txtColor = tableListener.getColor(AppResources.ColorIds.buy_blue_100);
                } else if (cellType == MessageType.STRING && rowData.isBidPriceSize()) {
                    txtColor = tableListener.getColor(AppResources.ColorIds.common_red_100);
                }
            }
        }
        return txtColor;
    }

    @Override
    protected int getColorWithDefault(final Row data, int marketData) {
        return super.getColorWithDefault(data, !marketDataTypeColumn.isActive() ? 3 : marketData);
    }

    @Override
    public void onStyleChanged(ColorPalette listener) {
        tableListener = listener;
    }

    @Override
    public void onToggleChanged(ToggleState cellStyle) {
        this.cellStyle = cellStyle;
    }
}
