/*
 * RecyclerView adapter over a list of ContractRecords for the recent-items rows, each row showing
 * ticker and symbol, last price, change text and a triangle arrow. The list is stored by
 * reference, so item count, binding and positionOf follow any changes made to it elsewhere, and
 * refreshItem rebinds a single row after its record changes. Creating and binding go through
 * SelectableAdapter's inflateViewHolder and bindRow, so base row binding runs before the row
 * content is filled. Each holder resolves its colours once when built, then bindItem picks arrow
 * direction and colours from the change text and quote status flags.
 */
package atws.activity.portfolio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.control.ContractRecord;
import app.core.AppLog;

import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.SelectableAdapter;
import atws.shared.ui.component.TriangleDrawable;
import atws.shared.util.UiUtils;

import java.util.List;

public class RecentItemsAdapter extends SelectableAdapter<RecentItemsAdapter.RecentItemViewHolder, ContractRecord> {

    private final Context context;
    private final List<ContractRecord> items;
    private final LayoutInflater inflater;

    public RecentItemsAdapter(List<ContractRecord> items, Context context) {
        super(0, 0);
        this.context = context;
        this.items = items;
        // Looked up once per adapter and reused for every row inflation.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public RecentItemViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.trade_launchpad_recent_item, parent, false);
        return new RecentItemViewHolder(view, this);
    }

    @Override
    public void bindRow(SelectableViewHolder holder, int position) {
        // Base binding runs first, then the record at the same position is bound into the row.
        super.bindRow(holder, position);
        final RecentItemViewHolder avh = (RecentItemViewHolder)holder;
        ContractRecord item = items.get(position);
        avh.bindItem(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    protected ContractRecord getItemAt(int position) {
        return items.get(position);

    }

    @Override
    public RecentItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder must be a SelectableViewHolder, which every holder made by onCreateViewHolder
        // is.
        bindRow((SelectableViewHolder)holder, position);
    }

    @Override
    public int positionOf(ContractRecord contractRecord) {
        // indexOf matches by equals and returns the first match, or -1 when the record is absent.
        return items.indexOf(contractRecord);
    }

    /**
     * If the record is not in the list, positionOf returns -1 and that value is passed on to
     * notifyItemChanged.
     */
    public void refreshItem(ContractRecord contractRecord) {
        notifyItemChanged(positionOf(contractRecord));
    }

    class RecentItemViewHolder extends SelectableViewHolder {

        private final View arrow;
        private final TextView symbolView;
        private final TextView lastPriceView;
        private final TextView changeView;
        private final int positiveColor;
        private final int negativeColor;
        private final int transparentBlackColor;
        private final int defaultTextColor;
        private final TriangleDrawable arrowDrawable;

        public RecentItemViewHolder(View itemView, SelectableAdapter adapter) {
            super(itemView, adapter);
            arrow = itemView.findViewById(R.id.arrow);
            arrowDrawable = new TriangleDrawable();
            arrow.setBackground(arrowDrawable);
            // Hidden until bindItem finds non-empty change text.
            arrow.setVisibility(View.INVISIBLE);
            symbolView = (TextView) itemView.findViewById(R.id.symbol);
            lastPriceView = (TextView) itemView.findViewById(R.id.last_price);
            changeView = (TextView) itemView.findViewById(R.id.change);

            positiveColor = UiUtils.resolveThemeColor(context, R.attr.positive);
            negativeColor = UiUtils.resolveThemeColor(context, R.attr.negative);
            transparentBlackColor = AppResources.getColor(R.color.transparent_black);
            // Read before any setTextColor call, so it is the layout's own text colour and serves
            // as the base colour in updateLastPrice.
            defaultTextColor = lastPriceView.getTextColors().getDefaultColor();
        }

        public void bindItem(ContractRecord item) {
            // The arrow shows only for non-empty change text, but colour and direction are set
            // either way: a negative change gives a south arrow in the negative colour, anything
            // else a north arrow in the positive colour.
            final boolean negativeChange = UiUtils.isNegative(item.getSubtitle3());

            UiUtils.setVisibleOrInvisible(arrow, AppLog.isNotEmpty((CharSequence) item.getSubtitle3()));
            if (!negativeChange) {
                arrowDrawable.setColor(positiveColor);
                arrowDrawable.setDirection(TriangleDrawable.Direction.NORTH);
            } else {
                arrowDrawable.setColor(negativeColor);
                arrowDrawable.setDirection(TriangleDrawable.Direction.SOUTH);
            }
            // The same drawable instance is changed in place, so it is invalidated to redraw with
            // the new colour and direction.
            arrowDrawable.invalidateSelf();

            String ticker;

            // Without contract details the ticker is empty and the text becomes a space followed
            // by the symbol; with ticker ABC and symbol XYZ it is "ABC XYZ", with ABC passed as
            // the secondary part at factor 0.5.
            if (item.getContractDetails() != null) {
                ticker = item.getContractDetails().getTicker();
            } else {
                ticker = "";
            }
            SpannableString symbolWithExchange = UiUtils.styleSecondaryTextSized(ticker + " " + item.getSymbol(),
                    ticker,
                    symbolView.getContext(),
                    0.5f);
            symbolView.setText(symbolWithExchange);

            // One set of status flags drives the background of both the price and change views and
            // the price's text colour.
            int changeFlags = UiUtils.getQuoteStatusCode(item, item.getSymbol(), false);
            final int backgroundColor = UiUtils.getBackgroundColor(changeFlags, transparentBlackColor, true, context);
            String lastPrice = item.getLastPrice();
            // With a null last price the price view keeps whatever text and colours it already
            // had.
            if (lastPrice != null) {
                updateLastPrice(lastPrice, item, changeFlags, backgroundColor);
            }
            changeView.setText(item.getSubtitle3());
            changeView.setTextColor(UiUtils.getPriceColorForUpdate(item.getPriceChange(),
                    item.getSubtitle3(),
                    context));
            changeView.setBackgroundColor(backgroundColor);
        }

        private void updateLastPrice(String lastPrice, ContractRecord item, int changeFlags, int backgroundColor) {
            final int foregroundColor = UiUtils.getForegroundColor(changeFlags,
                    defaultTextColor,
                    true,
                    context);

            // The diamond mark and the shrinking of trailing characters are both keyed on the
            // record's data count.
            CharSequence roundedPrice = UiUtils.shrinkTrailingCharsFor(UiUtils.markWithDiamond(item.getDataCount(), lastPrice), item.getDataCount());
            lastPriceView.setText(roundedPrice);
            lastPriceView.setBackgroundColor(backgroundColor);
            lastPriceView.setTextColor(foregroundColor);
        }
    }

}
