/*
 * Runs the order-entry drop-down row for choosing a decision maker on top of DropDownBase, which
 * gets an empty item list and the decision-maker spinner, value and label view ids. Typed text
 * becomes a DecisionMaker through findDecisionMaker, and picked item text becomes one through
 * toDecisionMaker. A value shows as its name. applyModel picks the value from a QuoteView: a
 * String board lot is looked up as a label, and otherwise the manager's selection is used.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import atws.shared.ResourceIds;
import atws.shared.localization.AppResources;
import app.order.DecisionMakerManager;
import app.order.DecisionMakerManager.DecisionMaker;
import app.order.QuoteView;

public abstract class DecisionMakerRow extends DropDownBase<DecisionMaker> {
	/**
	 * Entry with an empty key and the localized change-default label. It is separate from
	 * DecisionMakerManager.NONE, which is what this class itself sets and returns.
	 */
	public static final DecisionMaker NONE = new DecisionMaker("", AppResources.getString(ResourceIds.StringIds.CHANGE_DEFAULT));

	@Override
	protected DecisionMaker parseText(String editText) {
		return findDecisionMaker(editText);
	}

	@Override
	protected String formatValue(DecisionMaker value) {
		return toText(value);
	}

	@Override
	protected DecisionMaker parseItem(String editText) {
		return toDecisionMaker(editText);
	}

	public DecisionMakerRow(ViewHost view, View rowView, ValueListener listener) {
		super(view,
				new ArrayList<>(),
				rowView,
				ResourceIds.ViewIds.SpinnerDecisionMakers,
				ResourceIds.ViewIds.TextViewDecisionMakersValue,
				ResourceIds.ViewIds.SpinnerDecisionMakersLabel,
				listener
		);
	}

	/**
	 * Ignores its argument, so every picked item text maps to DecisionMakerManager.NONE unless a
	 * subclass overrides this.
	 */
	protected DecisionMaker toDecisionMaker(String editText) {
		return DecisionMakerManager.NONE;
	}

	protected String toText(DecisionMaker value) {
		return value != null ? value.getName() : null;
	}

	protected DecisionMaker findDecisionMaker(String label) {
		return DecisionMakerManager.INSTANCE.findDecisionMaker(label);
	}

	@Override
	public void applyModel(Object model) {
		// The cast expects a QuoteView, and any other model throws ClassCastException.
		Object boardLot = ((QuoteView) model).getBoardLot();
		if (boardLot instanceof String) {
			setValue(findDecisionMaker((String) boardLot));
		} else {
			final List<DecisionMaker> decisionMakers = DecisionMakerManager.INSTANCE.getDecisionMakers();
			final DecisionMaker selected = DecisionMakerManager.INSTANCE.getSelected();
			if (!decisionMakers.isEmpty()) {
				// When the manager list is empty the current value is left as it is. Otherwise any
				// selection that isNone accepts is shown as the manager's NONE constant.
				if (DecisionMaker.isNone(selected)) {
					setValue(DecisionMakerManager.NONE);
				} else {
					setValue(selected);
				}
			}
		}
	}

	@Override
	public void onDismiss() {
		super.onDismiss();
		// With, say, three manager entries and hasDecisionMaker false the row is shown. An empty
		// list or an existing decision maker hides it.
		setVisible(!DecisionMakerManager.INSTANCE.getDecisionMakers().isEmpty() && !hasDecisionMaker());
	}

	protected abstract boolean hasDecisionMaker();

	@Override
	protected DropDownEditor.ItemAdapter<DecisionMaker> createItemAdapter(Activity activity, List<DecisionMaker> items, DropDownEditor<DecisionMaker> editor) {
		return new DecisionMakerAdapter(activity, ResourceIds.LayoutIds.order_entry_spinner_item_new, items, editor);
	}

	private static class DecisionMakerAdapter extends DropDownEditor.ItemAdapter<DecisionMaker> {
		public DecisionMakerAdapter(Context context, int resource, List<DecisionMaker> objects, DropDownEditor<DecisionMaker> owner) {
			super(context, resource, objects, owner);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The item whose view type equals the DECISION_MAKER code gets the separator layout
			// and a label that calls the owner's onCleared when tapped. Other positions use the
			// default item view.
			if (getItemViewType(position) == OrderRowType.DECISION_MAKER.getCode()) {
				if (convertView == null) {
					convertView = getInflater().inflate(ResourceIds.LayoutIds.order_entry_spinner_item_with_separator, null);
				}
				TextView label = (TextView) convertView.findViewById(ResourceIds.ViewIds.text1);
				label.setText(getTextAt(position));
				label.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getOwner().onCleared();
					}
				});
				return convertView;
			} else {
				return super.getView(position, convertView, parent);
			}
		}

		@Override
		public String getTextAt(int position) {
			if (getItemViewType(position) == OrderRowType.DECISION_MAKER.getCode()) {
				return OrderRowType.DECISION_MAKER.getLabel();
			} else {
				return super.getTextAt(position);
			}
		}
	}
}
