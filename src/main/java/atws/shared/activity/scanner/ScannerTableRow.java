/*
 * A view holder that binds a ScannerItem to a table row. The item's type picks which text view
 * shows, its color, its gravity and whether the separator is visible. The name comes from the
 * given Codec and is fitted to a fixed share of the screen width. Unless the row is selected, an
 * icon shows whether the item is a scanner.
 */
package atws.shared.activity.scanner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import atws.shared.ResourceIds.ColorIds;
import atws.shared.ResourceIds.DrawableIds;
import atws.shared.ResourceIds.ViewIds;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.Codec;
import atws.shared.ui.table.TextCell;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.util.UiUtils;

import app.table.Row;

public class ScannerTableRow extends CellViewHolder {

	/**
	 * The maximum width used when fitting the row's text.
	 */
	private final int columnWidth;

	private final Codec nameFormatter;
	private final TextCell primaryText;
	private final TextCell secondaryText;
	private final ImageView pictoView;
	private final ImageView infoView;
	private final View separator;
	private final int accentColor;
	private final int primaryTextColor;
	private final int secondaryTextColor;
	/**
	 * Both icons are loaded once per holder and reused on every bind.
	 */
	private Drawable cloudCheckedIcon;
	private Drawable scannerIcon;

	public ScannerTableRow(View view, Codec nameFormatter, int colWidthPrc) {
		super(view);
		int screenWidth = UiUtils.getRealDisplayMetrics(view.getContext()).widthPixels;
		// The given percentage of the screen width; for example, 1080 pixels at 40 gives 432
		// pixels.
		columnWidth = screenWidth * colWidthPrc / 100;
		this.nameFormatter = nameFormatter;
		
		// Both TextCells return null from getText; bind writes text into their views directly, so
		// the cells serve only as view and text-size holders.
		primaryText = new TextCell(view, ViewIds.row_text) {
			@Override
			protected String getText(Row data) {
				return null;
			}
		};

		secondaryText = new TextCell(view, ViewIds.auxiliary_row_text) {
			@Override
			protected String getText(Row data) {
				return null;
			}
		};
		
		pictoView  = (ImageView) view.findViewById(ViewIds.picto);
		infoView = (ImageView) view.findViewById(ViewIds.info);
		Context context = view.getContext();
		accentColor = UiUtils.resolveThemeColor(context, ColorIds.colorAccent);

		primaryTextColor = UiUtils.resolveThemeColor(context, ColorIds.primary_text);
		secondaryTextColor = UiUtils.resolveThemeColor(context, ColorIds.secondary_text);
		cloudCheckedIcon =  AppResources.getDrawable(DrawableIds.cloud_checked_icon);
		scannerIcon =  AppResources.getDrawable(DrawableIds.scanner);
		separator = view.findViewById(ViewIds.separator);
	}

	@Override
	public void bind(Row data) {
		ScannerItem row = (ScannerItem) data;
		TextCell cell = primaryText;
		cell.getTextView().setVisibility(View.VISIBLE);
		String text = formatText(data);

		cell.getTextView().getPaint().setTextSize(cell.getTextSize2());

		separator.setVisibility(View.GONE);

		// Type 0 shows only the primary text, left-aligned. Type 1 hides it and shows the
		// accent-colored secondary text. Type 2 does the same as type 1 and also shows the
		// separator. Types 3 and 4 center the primary text in the secondary color. Any other type
		// keeps the colors and gravity from the previous bind.
		switch (row.getType()) {
		case 0:
			secondaryText.getTextView().setVisibility(View.GONE);
			cell.getTextView().setTextColor(primaryTextColor);
			cell.getTextView().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			break;
		case 2:
			separator.setVisibility(View.VISIBLE);
			// fall through
		case 1:
			secondaryText.getTextView().setVisibility(View.VISIBLE);
			cell.getTextView().setVisibility(View.GONE);
			secondaryText.getTextView().setTextColor(accentColor);
			secondaryText.getTextView().setText(text);
			secondaryText.getTextView().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			break;
		case 3:
		case 4:
			secondaryText.getTextView().setVisibility(View.GONE);
			cell.getTextView().setTextColor(secondaryTextColor);
			cell.getTextView().setGravity(Gravity.CENTER);
			break;
		}

		// Runs for every type, including 1 and 2, where the primary view is gone.
		UiUtils.fitTextView(cell.getTextView(), text, columnWidth);
		cell.getTextView().setText(text);
		// Selected rows hide the icon; otherwise scanners get the cloud-checked icon and every
		// other item gets the scanner icon. The info view is always hidden.
		if (data.isSelected()) {
			pictoView.setVisibility(View.GONE);
		} else {
			pictoView.setVisibility(View.VISIBLE);
			pictoView.setImageDrawable(row.isScanner() ? cloudCheckedIcon : scannerIcon);
		}
		infoView.setVisibility(View.GONE);
	}

	private String formatText(Row data) {
		return nameFormatter.getText(data);
	}
}
