/*
 * Holds the shared state and view wiring of one order-entry row that edits a value of type T. The
 * constructor finds the edit, value and label views in the row view and wires the label to request
 * dialog 124 with the row's error message. It then runs the onInit, createHost and initHost hooks
 * in that order and resolves the focus view last. setValue stores a value and pushes it to the
 * views through applyValue, while subclasses supply parsing, formatting, the live value and item
 * handling. updateLabelState restyles the label and the row background from validity and the order
 * price rules.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import atws.shared.ResourceIds;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;
import app.control.ContractRecord;
import app.order.FieldKey;
import app.order.OrderChangeType;
import app.order.PriceRules;
import app.order.OrderRulesResponse;
import app.core.AppLog;

public abstract class EditRow<T> {

	private static final String okLabel = AppResources.getString(ResourceIds.StringIds.OK_UPPERCASE);
	private View _rowView;
	private T _value;
	private ContractRecord _contractRecord = ContractRecord.EMPTY;
	private ValueListener _listener;

	private View _editView;

	private TextView _valueView;
	private boolean _labelVisible;
	private ViewHost _viewHost;

	protected final Activity activity;

	private TextView _labelView;
	private String _stateKey;

	/**
	 * Set only through assignValue, which also makes it the current value; setValue alone leaves
	 * it unchanged.
	 */
	private T _assignedValue;
	private T _fallbackValue;

	private boolean _enabled = true;
	/**
	 * Starts false and changes only through setVisible, so isVisible reports false until then even
	 * if the row view is on screen.
	 */
	private boolean _visible;
	protected ClickDialogController host;

	private boolean _editable;

	private final View focusView;

	private boolean _paddingEnabled;

	private boolean _paddingSet;
	private boolean _focusable;
	private boolean _valid;

	public interface TripleListener extends ValueListener {
		void onTripleChanged(Object oldValue1, Object oldValue2, Object oldValue3);
	}

	/**
	 * Minimal dialog host that exposes only the activity and the row view. It ignores setDialog,
	 * returns null for the target view, touch rect and container, and reports the row as not
	 * selectable.
	 */
	protected class DialogHost implements ClickDialogController.ClickDialogHost {
		private final Activity activity;

		@Override
		public Activity getActivity() {
			return activity;
		}

		@Override
		public View getSelectedView() {
			return _rowView;
		}

		@Override
		public void onDialogDismissed() {
			// Each dismissal runs the onHostAttached hook again.
			EditRow.this.onHostAttached();
		}

		public DialogHost(Activity activity) {
			this.activity = activity;
		}

		@Override
		public View getTargetView() {
			return null;
		}

		@Override
		public Rect getTouchRect() {
			return null;
		}

		@Override
		public void setDialog(Dialog dialog) {
		}

		@Override
		public ViewGroup getContainer() {
			return null;
		}

		@Override
		public boolean isSelectable() {
			return false;
		}
	}

	public EditRow(final Activity activity, List<T> items, View view, int editViewId, int valueViewId, ValueListener listener, ViewHost viewHost) {
		this.activity = activity;
		_viewHost = viewHost;
		// The contract record comes from the order data only when the view host is an OrderEntryView;
		// otherwise it stays ContractRecord.EMPTY.
		_contractRecord = (_viewHost instanceof OrderEntryView) ? ((OrderEntryView) _viewHost).getOrderData() : ContractRecord.EMPTY;
		_rowView = view;
		// Integer.MAX_VALUE as an id means the row has no such view; the value view below uses the
		// same sentinel.
		_editView = editViewId != Integer.MAX_VALUE ? view.findViewById(editViewId) : null;
		if (_editView != null) {
			UiUtils.setContentDescriptionRes(_editView, ResourceIds.StringIds.EDIT, "EDIT");
		}
		_valueView = valueViewId != Integer.MAX_VALUE ? (TextView) view.findViewById(valueViewId) : null;
		final View labelView = view.findViewById(ResourceIds.ViewIds.RowLabel);
		_labelView = labelView != null ? (TextView) labelView : null;
		if (_labelView != null) {
			_labelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Bundle bundle = new Bundle();
					// The key and dialog id 124 match what InvalidPresetsDialog.create reads, and
					// it returns null on an empty message. The base getErrorMessage returns null.
					bundle.putString("ERROR_MESSAGE", getErrorMessage());
					EditRow.this.activity.showDialog(124, bundle);
				}
			});
			// A disabled view does not fire its click listener, so the label only opens the dialog
			// after updateLabelState enables it for an invalid field.
			_labelView.setEnabled(false);
		}
		// In an OrderMarker activity the row gets the side gap on the left and zero on the right,
		// and its top and bottom padding are kept.
		if (activity instanceof OrderMarker) {
			view.setPadding(getSideGap(), view.getPaddingTop(), 0, view.getPaddingBottom());
		}
		// The order of these steps matters. onInit runs before the host exists, and initHost gets
		// the items after createHost. Both run before the listener and the focus view are
		// assigned, so overrides of these hooks see those as null.
		onInit();
		host = createHost(activity);
		initHost(activity, items);
		_listener = listener;
		// getFocusViewId returning Integer.MAX_VALUE leaves the row without a focus view.
		final int viewId = getFocusViewId();
		focusView = viewId != Integer.MAX_VALUE ? UiUtils.findViewUpTree(getRowView(), viewId) : null;
	}

	public EditRow(Activity activity, List<T> items, View view, int editViewId, int valueViewId, ValueListener listener) {
		this(activity, items, view, editViewId, valueViewId, listener, null);
	}

	public void onInit() {
	}

	protected void initHost(Activity activity, List<T> items) {
	}

	protected void onHostAttached() {
	}

	/**
	 * Both overrides are empty, so the default host reacts to no button and opens no dialog.
	 */
	protected ClickDialogController createHost(Activity activity) {
		return new ClickDialogController(new DialogHost(activity)) {
			@Override
			protected void onButtonClick(int index) {
			}

			@Override
			protected void openDialog(Activity activity, View view) {
				// Not implemented
			}
		};
	}

	protected View getEditView() {
		return _editView;
	}

	protected TextView getValueView() {
		return _valueView;
	}

	protected TextView getLabelView() {
		return _labelView;
	}

	protected ValueListener getListener() {
		return _listener;
	}

	// A lone space is kept as it is, other text is trimmed
	public static String trimValue(String value) {
		// For example "  12.5 " becomes "12.5", a single " " stays " ", and null or empty text
		// becomes the empty string.
		return AppLog.isNotEmpty((CharSequence) value) ? AppLog.areEqual(" ", value) ? value : value.trim() : "";
	}

	public void attachDialog(Dialog dialog) {
		getHost().setDialog(dialog);
	}

	public interface ValueListener {
		public void onValueChanged(Object newValue, Object oldValue);

		public static final ValueListener NO_OP = new ValueListener() {
			@Override
			public void onValueChanged(Object oldValue, Object newValue) {
			}
		};
	}

	/**
	 * Keeps only an enabled flag. Subclasses implement onValueChanged and can consult isEnabled to
	 * skip changes while disabled.
	 */
	public static abstract class ToggleListener implements ValueListener {

		private boolean _enabled = true;

		protected boolean isEnabled() {
			return _enabled;
		}

		public void disable() {
			_enabled = false;
		}

		public void enable() {
			_enabled = true;
		}
	}

	protected void showValue(T value) {
		// A null value shows as empty text and never reaches formatValue.
		setValueText(value != null ? formatValue(value) : "");
	}

	protected abstract String formatValue(T value);

	public void setLabelVisible(boolean visible) {
		_labelVisible = visible;
		refreshVisibility();
	}

	public boolean isLabelVisible() {
		return _labelVisible;
	}

	public boolean isCurrentValueValid() {
		return isValueAccepted(getValueNow());
	}

	protected void refreshVisibility() {
		if (_editView != null) {
			// With the label mode on and a value view present, the value view replaces the edit
			// view. Without a value view the edit view stays visible.
			_editView.setVisibility(_labelVisible && _valueView != null ? View.GONE : View.VISIBLE);
		}
		if (_valueView != null) {
			_valueView.setVisibility(_labelVisible ? View.VISIBLE : View.GONE);
		}
		final View view = getLabelView();
		// Padding is applied only after setPaddingSet(true). The label then gets the medium gap
		// above and below, or zero when padding is disabled.
		if (view != null && _paddingSet) {
			int padding = _paddingEnabled ? getMedGap() : 0;
			view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), padding);
		}
	}

	protected int getMedGap() {
		return AppResources.getDimensionPixels(ResourceIds.DimenIds.component_med_gap);
	}

	protected int getSideGap() {
		return AppResources.getDimensionPixels(ResourceIds.DimenIds.order_entry_row_side_gap);
	}

	public void setValueText(String text) {
		final TextView view = getValueView();
		if (view != null) {
			view.setText(text);
		}
	}

	public void setValue(T value) {
		_value = value;
		// The value is stored first so applyValue overrides can read it back through getValue.
		applyValue(value);
	}

	protected void applyValue(T value) {
		showValue(value);
		updateValueView(value);
	}

	public String getText() {
		// Formats the subclass's live value, which can differ from the value stored by setValue.
		T value = getValueNow();
		return value != null ? formatValue(value) : null;
	}

	public void setEnabled(boolean enabled) {
		// Only the edit view follows the flag, and onEnabledChanged is not called here.
		_enabled = enabled;
		if (_editView != null) {
			_editView.setEnabled(_enabled);
		}
	}

	protected void onEnabledChanged(boolean enabled) {
	}

	public void setVisible(boolean visible) {
		_visible = visible;
		// A hidden row uses GONE, so it takes no layout space.
		_rowView.setVisibility(_visible ? View.VISIBLE : View.GONE);
	}

	public boolean isVisible() {
		return _visible;
	}

	protected void setFocusable(boolean focusable) {
		_focusable = focusable;
	}

	protected void requestRowFocus() {
		if (focusView != null) {
			focusView.requestFocus();
		}
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public boolean isEditable() {
		return _editable;
	}

	protected boolean isFocusable() {
		return _focusable;
	}

	protected boolean isValid() {
		return _valid;
	}

	public boolean isRowValid() {
		// True only when setEditable(true) and setValid(true) were both called, since both flags
		// start false.
		return isEditable() && isValid();
	}

	public boolean isEventHandled(OrderChangeType orderChangeType) {
		// The base ignores the change type and answers with the editable flag.
		return _editable;
	}

	public View getRowView() {
		return _rowView;
	}

	public T getValue() {
		return _value;
	}

	protected ClickDialogController getHost() {
		return host;
	}

	public Dialog getDialog() {
		return getHost().getDialog();
	}

	public String getStateKey() {
		return _stateKey;
	}

	public void setStateKey(String stateKey) {
		_stateKey = stateKey;
	}

	public T getAssignedValue() {
		return _assignedValue;
	}

	public void assignValue(T value) {
		_assignedValue = value;
		setValue(value);
	}

	/**
	 * The value that the row goes back to when none was saved.
	 */
	public void setFallbackValue(T value) {
		_fallbackValue = value;
	}

	public T getFallbackValue() {
		return _fallbackValue;
	}

	protected ViewHost getViewHost() {
		return _viewHost;
	}

	protected ContractRecord getContractRecord() {
		return _contractRecord;
	}

	public void setEditable(boolean editable) {
		_editable = editable;
	}

	protected abstract T parseText(String editText);

	public void onReset() {
	}

	public abstract T getValueNow();

	public boolean isValueAccepted(T value) {
		return true;
	}

	public int getMaxValue() {
		return Integer.MAX_VALUE;
	}

	public abstract void applyModel(Object model);

	protected abstract void setItems(List<T> items);

	protected abstract void updateValueView(T value);

	protected int getFocusViewId() {
		return Integer.MAX_VALUE;
	}

	public boolean handleEvent(OrderChangeType eventType) {
		return false;
	}

	protected void setCurrentValue(T value) {
		// Stores the value without touching any view, unlike setValue.
		_value = value;
	}

	public void setPaddingEnabled(boolean enabled) {
		_paddingEnabled = enabled;
	}

	protected View getFocusView() {
		return focusView;
	}

	public void setPaddingSet(boolean set) {
		_paddingSet = set;
	}

	public void onCancel() {
		getHost().dismissDialog();
	}

	public void setValid(boolean valid) {
		_valid = valid;
	}

	protected void refreshLabel() {
		updateLabelState(isValueAccepted(getValueNow()));
	}

	protected void updateLabelState(boolean valid) {
		final TextView label = getLabelView();
		if (_rowView != null && label != null) {
			// The label is highlighted only for a rejected value whose field key is listed among
			// the price rules' invalid fields, while the background follows validity alone. For
			// example, a rejected value with no rules keeps a normal, disabled label on the
			// invalid row background.
			boolean invalidField = !valid && isInvalidField();
			label.setEnabled(invalidField);
			label.setTypeface(null, invalidField ? Typeface.BOLD_ITALIC : Typeface.NORMAL);
			label.setTextColor(UiUtils.resolveThemeColor(label.getContext(), invalidField ? ResourceIds.ColorIds.common_red_100 : ResourceIds.ColorIds.secondary_text));
			_rowView.setBackgroundColor(AppResources.getColor(valid ? ResourceIds.ColorRes.transparent_black : ResourceIds.ColorRes.order_entry_invalid_row_background));
		}
	}

	/**
	 * False when there are no rules, no price rules or no invalid field set; matching is by the
	 * tag of getFieldKey.
	 */
	private boolean isInvalidField() {
		OrderRulesResponse rules = getOrderRules();
		PriceRules priceRules = rules != null ? rules.getPriceRules() : null;
		Set<Integer> fields = priceRules != null ? priceRules.getInvalidFields() : null;
		return fields != null && fields.contains(getFieldKey().getTag());
	}

	public void onDismiss() {
	}

	/**
	 * Base rows return no field key, error message or rules, so isInvalidField is false for them
	 * unless these are overridden.
	 */
	public FieldKey getFieldKey() {
		return OrderEntryDataHolder.NO_PARAM;
	}

	protected String getErrorMessage() {
		return null;
	}

	protected OrderRulesResponse getOrderRules() {
		return null;
	}
}
