/*
 * Provides a RecyclerView adapter base that frames a list of response items with a top spacer row
 * and a bottom footer row holding previous/next buttons. Adapter position 0 is the spacer and the
 * last position is the footer. Every position in between is passed to the subclass minus one, so
 * subclasses index their own data from zero. Subclasses build and bind those middle rows through
 * createItemViewHolder and bindItemViewHolder, while onCreateViewHolder and onBindViewHolder stay
 * final here. The footer reads the prev/next texts stored by the setters at bind time, and its
 * buttons call back into the owning activity to switch tabs.
 */
package atws.activity.selectcontract;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.prompt.ResponseBase;

import atws.app.R;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import java.util.List;

public abstract class BaseQueryContractAdapter<T extends ResponseBase> extends RecyclerView.Adapter
{
    /**
     * Backing list; while it is null the adapter reports no rows at all, not even the spacer and
     * footer.
     */
    private List<T> items;
    private final QueryContractActivity activity;
    /**
     * View-type codes shared with subclasses; ordinary item rows use type 0, so these values must
     * stay distinct from 0 and from each other.
     */
    protected final static int SPACER_TYPE = 2;
    protected final static int FOOTER_TYPE = 1;
    protected final static int LOCAL_SEARCH_TYPE = 3;
    protected final static int SHOW_ALL_RESULT_TYPE = 4;
    protected final static int PERMISSION_REQUEST_TYPE = 5;
    /**
     * Footer button labels, read each time the footer is bound.
     */
    private String prevText;
    private String nextText;
    private final LayoutInflater inflater;

    protected List<T> getItems()
    {
        return items;
    }

    protected LayoutInflater getInflater()
    {
        return inflater;
    }

    protected QueryContractActivity getActivity()
    {
        return activity;
    }

    public void setPrevText(String text)
    {
        prevText = text;
    }

    public void setNextText(String text)
    {
        nextText = text;
    }

    /**
     * Only replaces the reference; no change notification is sent from here.
     */
    public void setItems(List<T> items)
    {
        this.items = items;
    }

    BaseQueryContractAdapter(QueryContractActivity activity)
    {

        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getItemCount()
    {
        // Two extra rows frame the items. For example, 3 items give 5 rows: position 0 is the
        // spacer, 1 to 3 are the items and 4 is the footer.
        return items == null ? 0 : 2 + items.size();
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        if (position == 0) {
            return SPACER_TYPE; // Add some space to the top of the list.
        }
        // Everything between the spacer and the footer is type 0; with 3 items, position 4 returns
        // FOOTER_TYPE.
        return position == items.size() + 1 ? FOOTER_TYPE : 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        switch (viewType) {
            case FOOTER_TYPE:
                return new FooterViewHolder(inflater.inflate(R.layout.query_contract_footer_item, parent, false));
            case SPACER_TYPE:
                View spacerView = new View(parent.getContext());
                // The spacer is a bare View created in code, with its height set to the card
                // margin dimension.
                spacerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, (int)AppResources.getDimension(R.dimen.card_margin)));
                return new SpacerViewHolder(spacerView);
            default:
                // Type 0 and any subclass-specific types are built by the subclass.
                return createItemViewHolder(parent, viewType);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (position == 0) {
            // The spacer has nothing to bind.
            return;
        }
        // Compared with getItemCount rather than items.size(), so a subclass that overrides
        // getItemCount still gets the footer on its last row.
        if (position == getItemCount() - 1) {
            FooterViewHolder footer = (FooterViewHolder)holder;
            footer.bindButtons(prevText, nextText);
            return;
        }
        // Shift by one so the subclass gets a zero-based index; adapter position 1 becomes 0.
        bindItemViewHolder(holder, position - 1);
    }

    protected abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    protected abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * Stroke-only arrow made of a horizontal shaft and a chevron head; the path is rebuilt
     * whenever the bounds change.
     */
    private class ArrowDrawable extends Drawable
    {
        protected Paint paint;
        private Path path;
        private int color;
        private final boolean mirrored;

        ArrowDrawable(int color, int width, int height, boolean mirrored)
        {
            this.color = color;
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AppResources.getDimensionPixels(R.dimen.quotes_search_arrow_thickness));
            paint.setAntiAlias(true);
            paint.setColor(color);
            this.mirrored = mirrored;
            // Bounds are set here because TextView.setCompoundDrawables draws with the drawable's
            // existing bounds.
            setBounds(0, 0, width, height);
        }

        @Override public void draw(Canvas canvas)
        {
            canvas.drawPath(path, paint);
        }

        @Override public void setAlpha(int alpha)
        {

        }

        @Override public void setColorFilter(ColorFilter cf)
        {

        }

        @Override public void setBounds(int left, int top, int right, int bottom)
        {
            super.setBounds(left, top, right, bottom);
            // Unmirrored the arrow points left; mirrored it points right.
            int dx_1 = right;
            int dx_2 = left;
            if (mirrored) {
                int x = dx_1;
                dx_1 = dx_2;
                dx_2 = x;
            }
            // Rewinding reuses the path, so repeated bound changes do not pile up segments.
            if (path != null) {
                path.rewind();
            } else {
                path = new Path();
            }
            // The shaft runs at mid-height; the halving is integer division done before the float
            // cast.
            float y_1 = (float)top + (bottom - top) / 2;
            float y_2 = top;
            float y_3 = bottom;
            float x_1 = dx_1;
            float x_2 = dx_2;
            path.moveTo(x_1, y_1);
            path.lineTo(x_2, y_1);
            // The chevron's open ends sit at the horizontal midpoint and its tip is at dx_2. For
            // bounds 0..40 by 0..32 unmirrored, the shaft runs from (40,16) to (0,16) and the head
            // goes through (20,0), (0,16) and (20,32).
            float chevronX = dx_1 + (dx_2 - dx_1) / 2;
            path.moveTo(chevronX, y_2);
            path.lineTo(x_2, y_1);
            path.lineTo(chevronX, y_3);
        }

        @Override public int getOpacity()
        {
            return 0;
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder
    {
        private final Button prevButton;
        private final Button nextButton;

        public FooterViewHolder(View view)
        {
            super(view);
            prevButton = (Button)view.findViewById(R.id.prev_button);
            nextButton = (Button)view.findViewById(R.id.next_button);
            // Arrow width equals the text size, and height is the text size divided by five,
            // truncated, then times four: a 42px text gives a 42x32 arrow. The next arrow is
            // mirrored to point right and sits after the text.
            nextButton.setCompoundDrawables(null, null, new ArrowDrawable(nextButton.getCurrentTextColor(), (int)nextButton.getTextSize(), (int)(nextButton.getTextSize()/5)*4, true), null);
            prevButton.setCompoundDrawables(new ArrowDrawable(nextButton.getCurrentTextColor(), (int)prevButton.getTextSize(), (int)(prevButton.getTextSize()/5)*4, false), null, null, null);
            UiUtils.setContentDescriptionRes(prevButton, R.string.PREV_BUTTON, "PREV_BUTTON");
            UiUtils.setContentDescriptionRes(nextButton, R.string.NEXT_BUTTON, "NEXT_BUTTON");
            // The buttons only switch tabs on the owning activity; the adapter's data is not
            // touched here.
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    activity.prevTab();
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    activity.nextTab();
                }
            });
        }

        public void bindButtons(String prevText, String nextText)
        {
            // A null text hides the button with GONE so it takes no space.
            if (prevText != null) {
                prevButton.setVisibility(View.VISIBLE);
                prevButton.setText(prevText);
            } else {
                prevButton.setVisibility(View.GONE);
            }
            if (nextText != null) {
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setText(nextText);
            } else {
                nextButton.setVisibility(View.GONE);
            }
        }
    }

    public class SpacerViewHolder extends RecyclerView.ViewHolder {
        public SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
