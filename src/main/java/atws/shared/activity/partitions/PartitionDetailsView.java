/*
 * Fills a vertical container with per-partition rows for one portfolio position. The rows are a
 * title row, a total row when there is more than one partition, and one row per active partition.
 * bind derives the row count from the contract's active items, rebuilds the inflated rows only
 * when the container's child count differs, and then writes texts into the cached rows at fixed
 * positions. Each row is a DetailsRow wrapper whose constructor styles it as header, total or
 * item. A static check gates the feature on two app-level switches.
 */
package atws.shared.activity.partitions;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.control.Control;
import app.control.ContractRecord;
import app.core.AppLog;
import app.fix.ItemAttributes;
import app.fix.SnapshotParser;

import atws.shared.localization.AppResources;
import atws.shared.connection.Providers;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.component.PrivacyMode;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class PartitionDetailsView {
    private LayoutInflater inflater;
    /**
     * Left margin in pixels, applied to the P&L column of the header and total rows.
     */
    private int indentPx;

    /**
     * Looked up from parentView on the first rebuild and reused afterwards.
     */
    private LinearLayout detailsContainer;
    /**
     * Row wrappers in display order, kept in step with the container's children.
     */
    private ArrayList<DetailsRow> rows;
    private View parentView;

    /**
     * True only when the stopAuth control reports enabled and the app facade has partitions
     * enabled.
     */
    public static boolean isPartitionDetailsEnabled() {
        boolean noTrades = Control.getInstance().stopAuth().isEnabled();
        return noTrades && Providers.getAppFacade().partitionsEnabled();
    }

    public PartitionDetailsView(LayoutInflater inflater, View parent) {
        this.inflater = inflater;
        this.parentView = parent;

        int indentSp = 13;
        // Converts 13 sp to pixels using the screen's font scaling; for example, a scaled density
        // of 2 gives 26 px.
        indentPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, indentSp, this.parentView.getContext().getResources().getDisplayMetrics());
        rows = new ArrayList<>();
    }

    public void bind(ContractRecord cr) {
        SnapshotParser model = cr == null ? null : cr.getChartModel();
        List<ItemAttributes> activeItems = model == null ? null : model.getActiveItems();
        int items = activeItems == null ? 0 : activeItems.size();
        // Rows needed per item count: 0 items give 0 rows, 1 item gives 2 (title and the item),
        // and 3 items give 5 (title, total and three items).
        int rowCount = items == 0 ? 0 : items == 1 ? 2 : items + 2;

        // Rows are rebuilt only when the count changes, so repeated binds with the same count
        // reuse the inflated views and only rewrite their texts.
        if ((detailsContainer == null ? 0 : detailsContainer.getChildCount()) != rowCount) {
            if (detailsContainer == null) {
                detailsContainer = (LinearLayout) parentView.findViewById(AppResources.ViewIds.partitionDetailsContainer);
            }
            if (detailsContainer != null) {
                detailsContainer.removeAllViews();
            }
            rows.clear();
            // Creation order must match the offsets used by bindRows and bindSubTotal: index 0 is
            // the header, index 1 is the total when there is more than one item, and item rows
            // follow.
            if (items > 0) {
                addRow(0);
                if (items > 1) {
                    addRow(1);
                }
                for (int i = 0; i < items; i++) {
                    addRow(2);
                }
            }
        }
        if (items > 0) {
            bindTitle(cr);
            if (items > 1) {
                bindSubTotal(model, cr.isSnapshot());
            }
            bindRows(activeItems, cr.isSnapshot());
        }
    }

    /**
     * Style 0 makes the header row, 1 the total row and 2 an item row; the view is added to the
     * container and cached in the same order.
     */
    private void addRow(int style) {
        DetailsRow row = new DetailsRow(style);
        detailsContainer.addView(row.getView());
        rows.add(row);
    }

    /**
     * Item rows start at index 2 when a total row exists, otherwise at 1, and the size check skips
     * items that have no row. Each row takes its indicator color from the item's click type code
     * and its texts from the item's getters.
     */
    private void bindRows(List<ItemAttributes> rowItems, boolean snapshot) {
        int items = rowItems.size();
        int rows = this.rows.size();
        int offset = items > 1 ? 2 : 1;
        for (int idx = 0; idx < items; idx++) {
            int rowIdx = idx + offset;
            if (rows > rowIdx) {
                DetailsRow row = this.rows.get(rowIdx);
                ItemAttributes rowItem = rowItems.get(idx);
                int clickTypeCode = rowItem.getClickTypeCode();
                row.getColorIndicator().setBackgroundColor(clickTypeCode);
                setRowItalic(row, snapshot);
                setCaptionText(row.getCaption(), rowItem.getCode());
                bindColoredValue(row.getPnl(), formatCaption(rowItem), parentView.getContext());
                setPosText(row.getPos(), rowItem.getFreePageUrl());
                setMktValText(row.getMktVal(), rowItem.getMoreVideosUrl());
            }
        }
    }

    /**
     * Writes the model's tracked item into row 1 and leaves that row's caption as the fixed total
     * text set when it was created.
     */
    private void bindSubTotal(SnapshotParser model, boolean snapshot) {
        ItemAttributes rowItem = model.getTrackedItem();
        if (rowItem != null && rows.size() > 1) {
            DetailsRow row = rows.get(1);
            setRowItalic(row, snapshot);
            bindColoredValue(row.getPnl(), formatCaption(rowItem), parentView.getContext());
            setPosText(row.getPos(), rowItem.getFreePageUrl());
            setMktValText(row.getMktVal(), rowItem.getMoreVideosUrl());
        }
    }

    /**
     * With configurable P&L, picks the value according to the include-open-position setting;
     * otherwise uses the full update link.
     */
    private String formatCaption(ItemAttributes rowItem) {
        return Providers.getAppFacade().useConfigurablePnl() ?
                rowItem.pickDayPlotUrl(ApplicationSettings.instance.isPnlIncludeOpenPosition()) :
                rowItem.getFullUpdateLink();
    }

    /**
     * The title caption is the BY_STRATEGY format filled with the contract's price text.
     */
    private void bindTitle(ContractRecord cr) {
        if (rows.size() > 0) {
            DetailsRow row = rows.get(0);
            String priceText = cr.getPriceText();
            String byStrategy = AppResources.getFormattedString(AppResources.StringIds.BY_STRATEGY, new Object[]{priceText});
            setCaptionText(row.getCaption(), byStrategy);
        }
    }

    private static void setCaptionText(AdjustableTextView view, String text) {
        view.setText(text);
    }

    /**
     * notNull turns null into a displayable string, and the text color is the price color of that
     * same string.
     */
    private static void bindColoredValue(AdjustableTextView view, String pnl, Context context) {
        final String formattedPnl = AppLog.notNull(pnl);
        setPnlText(view, formattedPnl);
        view.setTextColor(UiUtils.getPriceColor(formattedPnl, context));
    }

    private static void setPnlText(AdjustableTextView view, String s) {
        view.setText(s);
    }

    private static void setPosText(AdjustableTextView view, String freePageUrl) {
        view.setText(freePageUrl);
    }

    private static void setMktValText(AdjustableTextView view, String moreVideosUrl) {
        view.setText(moreVideosUrl);
    }

    /**
     * Only the market value and P&L columns switch to italic; caption and position keep their
     * typeface.
     */
    private static void setRowItalic(DetailsRow row, boolean italic) {
        setItalic(row.getMktVal(), italic);
        setItalic(row.getPnl(), italic);
    }

    private static void setItalic(TextView view, boolean snapshot) {
        // Snapshot values are shown in italic.
        view.setTypeface(null, snapshot ? Typeface.ITALIC : Typeface.NORMAL);
    }

    /**
     * Wraps one inflated row and its column views; the constructor argument selects the style, as
     * described at addRow.
     */
    private class DetailsRow {
        private View row;
        private AdjustableTextView caption;
        private AdjustableTextView pnl;
        private AdjustableTextView pos;
        private AdjustableTextView mktVal;
        private View colorIndicator;

        public DetailsRow(int index) {
            // The row is inflated against the container so it receives the container's layout
            // params, which setPnlMargin casts to margin params. It is not attached here; addRow
            // attaches it.
            row = inflater.inflate(AppResources.LayoutIds.partition_details_table_row, detailsContainer, false);
            caption = (AdjustableTextView) row.findViewById(AppResources.ViewIds.partitionCaption);
            pnl = (AdjustableTextView) row.findViewById(AppResources.ViewIds.partitionPnl);
            pos = (AdjustableTextView) row.findViewById(AppResources.ViewIds.partitionPos);
            mktVal = (AdjustableTextView) row.findViewById(AppResources.ViewIds.partitionMktVal);
            colorIndicator = row.findViewById(AppResources.ViewIds.partitionColorIndicator);

            // Header and item rows use the default typeface, while the total row sets bold on
            // every column.
            switch (index) {
                case 0:
                    bindFirstRowStyle();
                    resetTypeface();
                    break;
                case 1:
                    bindTotalRowStyle();
                    break;
                case 2:
                    resetTypeface();
                    break;
                default:
                    break;
            }
        }

        public View getView() {
            return row;
        }

        public AdjustableTextView getCaption() {
            return caption;
        }

        public AdjustableTextView getPnl() {
            return pnl;
        }

        public AdjustableTextView getPos() {
            return pos;
        }

        public AdjustableTextView getMktVal() {
            return mktVal;
        }

        public View getColorIndicator() {
            return colorIndicator;
        }

        /**
         * Hides the color strip, fills the columns with static titles and sets privacy mode NORMAL
         * on the three value columns.
         */
        private void bindFirstRowStyle() {
            colorIndicator.setVisibility(View.GONE);
            setPnlMargin();
            setPnlText(pnl, PartitionedPortfolioLogic.getPlTitle(false));
            setPosText(pos, AppResources.getString(AppResources.StringIds.POS));
            setMktValText(mktVal, AppResources.getString(AppResources.StringIds.MKT_VAL_SP));
            pnl.initPrivacyDisplayMode(PrivacyMode.NORMAL);
            pos.initPrivacyDisplayMode(PrivacyMode.NORMAL);
            mktVal.initPrivacyDisplayMode(PrivacyMode.NORMAL);
        }

        /**
         * Also hides the color strip and indents P&L the same way as the header, so the two rows
         * line up.
         */
        private void bindTotalRowStyle() {
            final String totalText = AppResources.getString(AppResources.StringIds.TOTAL);
            colorIndicator.setVisibility(View.GONE);
            setPnlMargin();
            setCaptionText(caption, totalText);
            caption.setTypeface(Typeface.DEFAULT_BOLD);
            pnl.setTypeface(Typeface.DEFAULT_BOLD);
            pos.setTypeface(Typeface.DEFAULT_BOLD);
            mktVal.setTypeface(Typeface.DEFAULT_BOLD);
        }

        private void resetTypeface() {
            caption.setTypeface(Typeface.DEFAULT);
            pnl.setTypeface(Typeface.DEFAULT);
            pos.setTypeface(Typeface.DEFAULT);
            mktVal.setTypeface(Typeface.DEFAULT);
        }

        private void setPnlMargin() {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) pnl.getLayoutParams();
            layoutParams.leftMargin = indentPx;
            pnl.setLayoutParams(layoutParams);
        }
    }

}
