/*
 * Column of a contract record's position that also drives a zigzag icon. When the record has a
 * price and OptionExerciseUtils accepts the tooltip, the icon shows and its container becomes a
 * click target that opens option exercise for the row's record. The no-argument constructor builds
 * the compact variant, whose cell also shows or hides a prefix view with the icon. create builds
 * the right-aligned related-positions column.
 */
package atws.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.ui.table.sorting.SortComparator;
import atws.shared.util.OptionExerciseUtils;
import atws.shared.util.UiUtils;
import app.control.BaseItem;
import app.control.ContractRecord;
import app.control.Control;
import fields.FieldIds;
import app.table.Row;

public class PositionColumn extends BaseDataColumn {
	/**
	 * True only through the no-argument constructor; it picks the cell that updates the zigzag and
	 * the prefix.
	 */
	private boolean compactLayout;

	public PositionColumn() {
		// Compact variant: MAX_VALUE width, centred horizontally. Only this constructor turns on the
		// prefix handling in the holder.
		this("no", Integer.MAX_VALUE, Gravity.CENTER_HORIZONTAL);
		compactLayout = true;
	}

	public PositionColumn(String key, int width, int alignment) {
		super(key, width, alignment, R.id.position, AppResources.getString(R.string.POS));
	}

	@Override
	public Integer[] getFieldIds() {
		// POSITION always comes first; with all features on, the result is POSITION,
		// POSITION_EXTRA, PNL_EXTRA, UNREALIZED_PNL_SOURCE.
		List<Integer> result = new ArrayList<Integer>();
		result.add(FieldIds.POSITION);
		if (Control.getInstance().features().showExtraPositionField()) {
			result.add(FieldIds.POSITION_EXTRA);
		}
		if (Control.getInstance().features().showPnlFields()) {
			result.add(FieldIds.PNL_EXTRA);
		}
		if (Control.getInstance().features().showPnlFields()) {
			result.add(FieldIds.UNREALIZED_PNL_SOURCE);
		}
		return result.toArray(new Integer[result.size()]);
	}

	@Override
	public CellViewHolder createHolder(View view) {
		// Any of these views may be missing; prefix and zigzagIcon are null-checked, while
		// container is used whenever zigzagIcon exists or updateZigzag runs.
		final View prefix = view.findViewById(R.id.position_prefix);
		final View zigzagIcon = view.findViewById(R.id.zigzagIcon);
		final View container = view.findViewById(R.id.position_container);

		final RecordCell cell;
		if (compactLayout) {
			cell = new PositionCell(view, R.id.position, zigzagIcon, container) {
				@Override
				protected void applyZigzagVisibility(int visibility, String tooltip) {
					updateZigzag(visibility, tooltip);
					if (prefix != null) {
						prefix.setVisibility(visibility);
					}
				}
			};
		} else {
			// This cell keeps the no-op applyZigzagVisibility, so its icon and clickability stay
			// as set here.
			cell = new PositionCell(view, R.id.TEXT, zigzagIcon, container);
		}
		if (zigzagIcon != null) {
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View viewx) {
					final Row row = cell.getRow();
					// Acts only on a visible icon and a bound row.
					if (zigzagIcon.getVisibility() == View.VISIBLE && row != null) {
						BaseItem item = BaseDataColumn.getPrimaryRecord(row);
						OptionExerciseUtils.openOptionExercise(item);
					}
				}
			});
			// Starts unclickable; updateZigzag turns clicks on when applyViewState accepts.
			container.setClickable(false);
		}
		return cell;
	}

	class PositionCell extends RecordCell {
		private final View zigzagIcon;
		private final View container;

		PositionCell(View v, int stringId, View _zigzagIcon, View _container) {
			super(v, stringId, PositionColumn.this.getWidthWeight());
			zigzagIcon = _zigzagIcon;
			container = _container;
		}

		@Override
		protected String getCellText(BaseItem item) {
			final ContractRecord row = (ContractRecord) item;
			String text = row.getPosition();
			UiUtils.setContentDescriptionPair(textView(), text, "POS_COLUMN");
			// Runs on each text read, so the icon follows hasPrice: visible with a price, gone
			// without one.
			applyZigzagVisibility(row.hasPrice() ? View.VISIBLE : View.GONE, row.getTooltip());
			return text;
		}

		protected void updateZigzag(int visibility, String tooltip) {
			if (zigzagIcon != null) {
				final boolean accepted;
				if (visibility == View.VISIBLE) {
					accepted = OptionExerciseUtils.applyViewState(zigzagIcon, tooltip);
				} else {
					zigzagIcon.setVisibility(View.GONE);
					accepted = false;
				}
				container.setClickable(accepted);
			} else {
				container.setClickable(false);
			}
		}

		@Override
		public void bindRow(Row row) {
			// Selected rows are not bound; they only hide the zigzag, and in the compact cell the
			// prefix too.
			if (row.isSelected()) {
				applyZigzagVisibility(View.GONE, "");
			} else {
				super.bindRow(row);
			}
		}

		protected void applyZigzagVisibility(int visibility, String tooltip) {
		}

		@Override
		protected boolean hasDirectionIcon() {
			return false;
		}

		@Override
		protected boolean canBind(final Row row) {
			return true;
		}
	}

	public static TableColumn create() {
		final int widthPercent = AppResources.getInteger(R.integer.related_positions_position_column_width);
		PositionColumn column = new PositionColumn("rp.pos", widthPercent, Gravity.RIGHT);
		// Content type TEXT, the related_pos_text_cell layout id as sort priority, and the double
		// comparator, so getCellData parses positions as numbers.
		column.setContentType(R.id.TEXT);
		column.setSortPriority(R.layout.related_pos_text_cell);
		column.setActionHandler(SortComparator.doubleComparator);
		return column;
	}
}
