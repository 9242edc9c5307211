/*
 * Builds the single full-width column that shows an order's contract cell. LiveOrderSymbolHolder
 * binds the shared parts: status icon, description, country, colored symbol and child-order
 * indent. LiveOrderDetailHolder extends it with quantity and a quote-style value field. The
 * LayoutStyle callback chooses the layout both when a holder is built and on each bind. In the
 * configurable layout most views are hidden and only the exchange, status, description and gap are
 * bound. Each holder computes its text-fitting width once, as 90% of the real screen width.
 */
package atws.shared.activity.liveorders;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import app.color.Color2;
import app.orders2.OrderItem;
import app.table.OrderRow;
import app.table.Row;
import app.prompt.ContractSpec;
import app.core.AppLog;
import app.order.ContractSummary;

import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.table.AdjustableTextView;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.ColumnDecorations;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.LayoutType;
import atws.shared.ui.table.Measurable;
import atws.shared.ui.table.SymbolCell;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.UiUtils;

public class LiveOrderColumn extends TableColumn {

    private final LayoutType.LayoutStyle callback;

    public LiveOrderColumn(LayoutType.LayoutStyle callback) {
        // The super call receives a weight of 100 and left gravity.
        super(100, Gravity.LEFT, -1, new String[]{""});
        this.callback = callback;
    }

    @Override
    public CellViewHolder createHolder(View view) {
        // Each holder keeps the same callback, so a later bind follows the same layout choice made
        // here.
        return new LiveOrderDetailHolder(view, callback);
    }

    private static class LiveOrderDetailHolder extends LiveOrderSymbolHolder {

        private final AdjustableTextView lastView;
        LayoutType.LayoutStyle callback;

        private final TextView fillView,
                descriptionView,
                labelFillView,
                labelLastView,
                contractDetailsView;

        public LiveOrderDetailHolder(View view, LayoutType.LayoutStyle callback) {
            super(view);
            this.callback = callback;
            contractDetailsView = (TextView) view.findViewById(AppResources.ViewIds.text_contract_details);
            fillView = (TextView) view.findViewById(AppResources.ViewIds.text_fill);
            lastView = (AdjustableTextView) view.findViewById(AppResources.ViewIds.text_last);
            labelLastView = (TextView) view.findViewById(AppResources.ViewIds.label_last);
            labelFillView = (TextView) view.findViewById(AppResources.ViewIds.label_fill);
            descriptionView = (TextView) view.findViewById(AppResources.ViewIds.DESCRIPTION);
            // Configurable layout: the last/fill/description views and the top row are hidden once
            // here. labelFillView stays visible and is recolored to secondary text because bind
            // reuses it to show the exchange.
            if (callback.isConfigurable()) {
                lastView.setVisibility(View.GONE);
                labelLastView.setVisibility(View.GONE);
                fillView.setVisibility(View.GONE);
                view.findViewById(AppResources.ViewIds.order_row_top).setVisibility(View.GONE);
                descriptionView.setVisibility(View.GONE);
                labelFillView.setTextColor(UiUtils.getThemeColorForView(view, AppResources.ColorIds.secondary_text));
            }
            // The description text view takes 100% of its field width and, when its parent
            // implements Measurable, is measured against that parent.
            FixedColumnTextView tv = ((FixedColumnTextView) view.findViewById(AppResources.ViewIds.text_description));
            tv.textSize(tv.getTextSize());
            tv.fieldWidthPercentage(100);
            ViewParent par = tv.getParent();
            if (par instanceof Measurable) {
                tv.mesurableParent((Measurable) par);
            }

        }

        /**
         * The details line falls back in order: first the subtitle, then the ISIN for a
         * currency-pair exchange code, then the security name when the company-name setting is on
         * and the item is a LiveOrderRow.
         */
        @Override
        protected void bindDescription(OrderItem item) {
            setSymbol(item.getDisplayName());
            String details = item.getSubtitle();
            if (AppLog.isEmpty(details) && OrderRow.isCurrencyPair(item.getData().getExchangeCode())) {
                details = item.getData().getIsin();
            }
            if (AppLog.isEmpty(details) && ApplicationSettings.instance.isShowCompanyName() && item instanceof LiveOrderRow) {
                details = ((LiveOrderRow) item).getDescription();
            }

            if (AppLog.isNotEmpty(details)) {
                contractDetailsView.setText(details);
                // Shrinks the text to fit within cellWidth.
                UiUtils.fitTextView(contractDetailsView, details, cellWidth);
                contractDetailsView.setVisibility(View.VISIBLE);
            } else {
                // Hidden when every fallback is empty, so no blank line takes space.
                contractDetailsView.setVisibility(View.GONE);

            }
        }

        @Override
        public void bind(Row row) {
            OrderItem orderItem = ((OrderItem) row);
            // The configurable path skips super.bind, so the symbol, country, quantity and value
            // fields are never filled in this layout.
            if (callback.isConfigurable()) {
                labelFillView.setText(orderItem.getExchange());
                bindStatus(orderItem);
                bindDescription(orderItem);
                childGap.updateGap(orderItem);
                return;
            }
            // In the full layout, super.bind first fills the status, description, country, symbol
            // and gap.
            super.bind(row);
            fillView.setText(orderItem.getQuantityText());

            ContractSummary data = orderItem.getData();
            ContractSpec details = data.getDetails();
            // Contracts whose details have legs get a Bid/Ask label and an issuer/rating value;
            // all others get the Last label and the description.
            boolean hasAllDetails = details != null && details.hasLegs();
            if (hasAllDetails) {
                StringBuilder b = new StringBuilder(AppResources.getString(AppResources.StringIds.BID)).append("/").append(AppResources.getString(AppResources.StringIds.ASK)).append(":");
                labelLastView.setText(b.toString());
            } else {
                labelLastView.setText(AppResources.getString(AppResources.StringIds.LAST_LABEL));
            }

            StringBuilder sb = new StringBuilder();

            if (hasAllDetails) {
                String issuer = data.getIssuer();
                String rating = data.getRating();
                // Each empty part becomes "--"; for example, issuer "X" with an empty rating gives
                // "X/--".
                sb.append(AppLog.isEmpty(issuer) ? "--" : issuer).append("/").append(AppLog.isEmpty(rating) ? "--" : rating);
            } else {
                String description = data.getDescription();
                sb.append(AppLog.nullToEmpty(description));
            }

            boolean isFlagged = data.isFlagged();
            // The pips are computed from the final text and the contract precision, and must be
            // set before the text is applied.
            int pips = ColumnDecorations.computeDecimalPips(sb.toString(), data.getPrecision());
            lastView.pips(pips);
            // Flagged contracts use the halted foreground and background colors. Otherwise
            // setQuoteText styles the text using the order type, and the background is the
            // holder's default.
            if (isFlagged) {
                lastView.setTextColor(UiUtils.resolveThemeColor(getContext(), AppResources.ColorIds.halted_fg));
                lastView.setText(sb.toString());
            } else {
                UiUtils.setQuoteText(data.getOrderType(), sb.toString(), lastView, getTextColor());
            }
            int background = isFlagged ? UiUtils.resolveThemeColor(getContext(), AppResources.ColorIds.halted_bg) : getBackgroundColor();
            lastView.setBackgroundColor(background);
        }


    }

    /**
     * Binds the parts shared by both layouts; subclasses override bindDescription, and reuse
     * bindStatus and childGap in their own bind paths.
     */
    private static class LiveOrderSymbolHolder extends SymbolCell {


        protected final ChildOrderGapHolder childGap;
        private final StatusView statusView;
        protected final int cellWidth;

        protected StatusView getStatusView() {
            return statusView;
        }

        public LiveOrderSymbolHolder(View view) {
            super(view, AppResources.ViewIds.text_symbol, AppResources.ViewIds.text_add_info, AppResources.ViewIds.text_description, 90);
            setExchangeColor(Color2.GRAY);
            statusView = (StatusView) view.findViewById(AppResources.ViewIds.view_status);
            childGap = new ChildOrderGapHolder(view);
            // Computed once per holder from the screen, not from the column's actual width.
            cellWidth = computeCellWidth(view);
        }

        protected int computeCellWidth(View v) {
            // For example, a display 1080 px wide gives 0.9 × 1080 = 972 px.
            double descriptionWidth = 0.9; //for description column
            DisplayMetrics realDisplayMetrics = UiUtils.getRealDisplayMetrics(v.getContext());
            double wp = descriptionWidth * realDisplayMetrics.widthPixels;
            return (int) wp;
        }

        @Override
        public void bind(Row row) {
            // Rows that are not orders leave the holder's views unchanged.
            if (!(row instanceof OrderItem)) {
                return;
            }
            OrderItem orderItem = (OrderItem) row;
            bindStatus(orderItem);
            bindDescription(orderItem);
            ContractSummary data = orderItem.getData();
            // The country is shown in the exchange slot, and the slot is hidden when the country
            // is empty.
            String exchange = data.getCountry();
            if (AppLog.isNotEmpty(exchange)) {
                setExchangeVisibility(View.VISIBLE);
                setExchange(exchange);
            } else {
                setExchangeVisibility(View.GONE);
            }

            // A null symbol is shown as empty text.
            String symbol = orderItem.getSymbol() != null ? orderItem.getSymbol() : "";
            TextView symbolView = getSymbolView2();
            symbolView.setText(symbol);
            // The symbol color is derived from the order side code.
            symbolView.setTextColor(UiUtils.getPnlColorForCode(data.getSide(), symbolView.getContext()));
            childGap.updateGap(orderItem);
        }

        protected void bindStatus(OrderItem orderItem) {
            // The order type value is used directly as the icon color.
            int statusColor = orderItem.getOrderType();
            if (UiUtils.isDarkTheme() && AppLog.areEqual(orderItem.getData().getDisplayCode(), "PreSubmitted")) {
                // In dark theme, a PreSubmitted display code is brightened by 0.2.
                statusColor = Color2.brightenArgb(statusColor, .2);
            }
            // adjust=true lets StatusView also pick the icon shape from this color.
            getStatusView().applyColor(statusColor, true);
        }


        protected void bindDescription(OrderItem orderItem) {
            String prettyName = orderItem.getPrimaryTitle();
            TextView descriptionView = getSymbolView();
            // The view may be absent from the layout, in which case the description is skipped.
            if (descriptionView != null) {
                descriptionView.getPaint().setTextSize(getTextSize());
                descriptionView.setText(prettyName);
                UiUtils.fitTextView(descriptionView, prettyName, cellWidth);
            }
        }
    }

}
