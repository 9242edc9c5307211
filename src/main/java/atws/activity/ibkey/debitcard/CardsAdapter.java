/*
 * Feeds a list of debit cards to a selectable RecyclerView, one row per card showing its masked
 * number, a label and a card bitmap chosen by the enabled state. The bitmaps come from a
 * BitmapFragment that may be set after construction; setting it or replacing the card list calls
 * notifyDataSetChanged so that rows rebind. Binding the selection state and binding the content
 * share one routine, so a selection refresh also refreshes the card view.
 */
package atws.activity.ibkey.debitcard;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import atws.app.R;
import atws.ibkey.debitcard.DebitCard;
import atws.shared.ui.SelectableAdapter;

import java.util.Collections;
import java.util.List;

public class CardsAdapter extends SelectableAdapter {

    /**
     * Holds one row's views. The card image doubles as the transition view passed to the
     * selectable base holder.
     */
    public static class CardViewHolder extends SelectableViewHolder {
        public final TextView titleView;
        public final ImageView cardImage;
        public final View disabledLabel;
        /**
         * Null until first bound with bitmaps available; caches the enabled state so the image is reset only when it
         * changes.
         */
        public Boolean disabledFlag;

        public CardViewHolder(View itemView, SelectableAdapter adapter) {
            super(itemView, itemView.findViewById(R.id.cardImageView), adapter);
            titleView = (TextView) itemView.findViewById(R.id.prnTextView);
            cardImage = (ImageView)transitionView;
            disabledLabel = itemView.findViewById(R.id.disabledTextView);
        }
    }

    private final LayoutInflater inflater;
    private List<DebitCard> cards;
    private BitmapFragment bitmapFragment;

    public void setBitmapFragment(BitmapFragment bitmapFragment) {
        this.bitmapFragment = bitmapFragment;
        notifyDataSetChanged();
    }

    /**
     * Starts with an empty immutable list, so setCards must supply a list before any rows appear.
     */
    public CardsAdapter(Context context, BitmapFragment bitmapFragment) {
        this(context, Collections.<DebitCard> emptyList(), bitmapFragment);
    }

    public CardsAdapter(Context context, List<DebitCard> cards, BitmapFragment bitmapFragment) {
        super(0, 0);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cards = cards;
        this.bitmapFragment = bitmapFragment;
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    protected DebitCard getItemAt(int position) {
        return getCard(position);
    }

    protected DebitCard getCard(int position) {
        return cards.get(position);
    }

    /**
     * Returns -1 for null or for a card not in the list; List.indexOf compares with equals.
     */
    public int indexOfCard(DebitCard card) {
        return card == null ? -1 : cards.indexOf(card);
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCard((CardViewHolder) holder, position);
    }

    public CardViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.ibkey_cards_recycler_view_item, parent, false);
        return new CardViewHolder(view, this);
    }

    @Override
    public void bindSelectionState(SelectableViewHolder holder, int position) {
        bindCard((CardViewHolder)holder, position);
    }

    public void bindCard(CardViewHolder holder, int position) {
       super.bindSelectionState(holder, position);

        DebitCard card = cards.get(position);
        holder.titleView.setText(card.getMaskedNumber());
        // A row recycled to a card with the same enabled state keeps its old bitmap; the state
        // is cached only once bitmapFragment is available, so the image is set on a later bind.
        if (holder.disabledFlag == null || holder.disabledFlag != card.isEnabled()) {
            holder.disabledFlag = bitmapFragment != null ? card.isEnabled() : null;
            holder.disabledLabel.setVisibility(card.isEnabled() ? View.VISIBLE : View.GONE);

            if (bitmapFragment != null) {
                // Lollipop and later get the full card bitmaps; older versions get the thumbnail
                // variants from the same fragment.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    holder.cardImage.setImageBitmap(card.isEnabled() ? bitmapFragment.getCardDisabled() : bitmapFragment.getCardEnabled());
                } else {
                    holder.cardImage.setImageBitmap(card.isEnabled() ? bitmapFragment
                            .getCardThumbnailDisabled() : bitmapFragment.getCardThumbnailEnabled());
                }
            }
        }
    }

    @Override
    public int positionOf(Object model) {
        return indexOfCard((DebitCard) model);
    }

    public void setCards(List<DebitCard> cards) {
        this.cards = cards;
        notifyDataSetChanged();
    }
}
