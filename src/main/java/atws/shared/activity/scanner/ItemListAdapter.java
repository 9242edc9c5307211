/*
 * Adapter whose subclasses supply the text for each position from a list that is replaced through
 * setItems. Rows are recycled through a holder kept in each view's tag. Each holder fits its text
 * to a width computed once, when the adapter is constructed.
 */
package atws.shared.activity.scanner;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import atws.shared.ResourceIds.LayoutIds;
import atws.shared.ResourceIds.ViewIds;
import atws.shared.util.UiUtils;

import java.util.List;

/**
 * Base list adapter showing one text row per item.
*/
public abstract class ItemListAdapter<T extends List> extends BaseAdapter {
	
	private final LayoutInflater inflater;
	private final int itemWidth;
	/**
	 * May be null, in which case getCount reports zero rows.
	 */
	private T items;
	
	protected ItemListAdapter(T items, Context context) {
		DisplayMetrics metrics = UiUtils.getDisplayMetrics2();
		// Computed once from display metrics, so later changes to the display width are not picked
		// up by this adapter.
		itemWidth = metrics.widthPixels * 90 / 100; // 90% of the display width

		inflater = LayoutInflater.from(context);
		this.items = items;
	}
	
	protected T getItems() {
		return items;
	}

	public int getCount(){
		return getItems() != null ? getItems().size() : 0;
	}
	
	public Object getItem(int position){
		return getItems().get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * New rows are inflated from one of two layouts, chosen by UiUtils.isAlwaysEnabled. Recycled
	 * rows keep the layout they were inflated with and reuse their tagged holder.
	 */
	public View getView(int position, View view, ViewGroup parent) {
		RowViewHolder rowHolder;
		if (view == null) {
			view = inflater.inflate(
					UiUtils.isAlwaysEnabled() ? LayoutIds.single_column_row_new : LayoutIds.single_column_row,
					parent, false);
			rowHolder = new RowViewHolder(view, itemWidth);
			view.setTag(rowHolder);
		} else {
			rowHolder = (RowViewHolder) view.getTag();
		}

		rowHolder.bindText(getItemText(getItems(), position));
	    return view;
	}

	public void setItems(T subItems) {
		// Replacing the list notifies observers so the list view redraws with the new items.
		items = subItems;
		notifyDataSetChanged();
	}

	protected abstract String getItemText(T items, int position);

	private static class RowViewHolder {
		final private TextView textView;
		final private float textSize;
		final private int maxWidth;

		RowViewHolder(View v, int maxWidth) {
			textView = UiUtils.findTextViewById(v, ViewIds.row_text);
			// Records the layout's original text size when the holder is created.
			textSize = textView.getTextSize();
			this.maxWidth = maxWidth;
		}

		void bindText(String text) {
			// Resets the paint size before fitting, so each bind starts from the size recorded at
			// creation rather than from a previous row's fitted size.
			textView.getPaint().setTextSize(textSize);
			UiUtils.fitTextView(textView, text, maxWidth);
			textView.setText(text);
		}
	}
}
