/*
 * Runs the screen that creates a new scanner or edits the filters of an existing one. init reads
 * the host intent's extras and resolves a ScannerSearchItem. It then fills the root view with a
 * name field, an optional exchange spinner and one editor per list filter of the scanner's group.
 * Saving validates the name and returns a result intent. That intent carries an EditFilterResult
 * together with the instrument and type codes. The back key checks for changes by comparing
 * freshly built extras with a snapshot taken at the end of init. saveState and restoreState pass
 * the screen state through the same parcelable, so init must run before every other instance
 * method.
 */
package atws.shared.activity.scanner;

import alerts.DataTypeOption;
import alerts.FilterOption;
import alerts.ListFilterOption;
import alerts.ParamUtils;
import alerts.ScannerCategory;
import alerts.ScannerProfile;
import alerts.ScannerSearchItem;
import alerts.SettingsStore;
import alerts.TitledItem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import atws.shared.ResourceIds.LayoutIds;
import atws.shared.ResourceIds.StringIds;
import atws.shared.ResourceIds.ViewIds;
import atws.shared.localization.AppResources;
import atws.shared.util.UiUtils;

import app.core.AppLog;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class EditScannerLogic {

	/**
	 * Set in init; it is the source of the intent, the activity, the window caption and the
	 * dialogs.
	 */
	private ScannerEditHost m_host;
	private View m_rootView;
	/**
	 * Holds one editor per list filter, in the group's filter order; it is created in init once
	 * the scanner is resolved.
	 */
	private FilterEditorList m_filterEditors;
	/**
	 * Stays null when the scanner's group has no data filters, so every use checks it first.
	 */
	private Spinner m_exchangeSpinner;
	private ScannerSearchItem m_scanner;
	private EditText m_nameEdit;
	/**
	 * After init only one name view is live: m_nameEdit for a new scanner, or m_nameDisplay for an
	 * existing one, where m_nameEdit is set to null.
	 */
	private TextView m_nameDisplay;

	/**
	 * saveAction and cancelAction are handed to the exit-confirmation dialog as its button
	 * actions.
	 */
	private final Runnable saveAction = new Runnable() {
		@Override
		public void run() {
			saveEdit();
		}
	};
	private final Runnable cancelAction = new Runnable() {
		@Override
		public void run() {
			cancelEdit();
		}
	};

	/**
	 * A snapshot built at the end of init for existing scanners only; hasUnsavedChanges returns
	 * early for new scanners, so it is never read while null.
	 */
	private Intent resultIntent;
	private boolean isNewScanner = false;

	private static SettingsStore getScannerManager() {
		return ScannerManager.getInstance();
	}

	/**
	 * Returns true only when the JSON parses into a profile that the manager can map to an item;
	 * null input returns false, and any parse failure is logged and returns false.
	 */
	public static boolean canEditScanner(String jsonScannerProfile) {
		if (jsonScannerProfile != null) {
			try {
				// The profile name is fixed because the result depends only on whether toItem
				// finds an item.
				ScannerProfile profile = ScannerProfile.fromJson("NameForTest", new JSONObject(jsonScannerProfile));
				if (profile != null) {
					ScannerSearchItem item = ScannerManager.getInstance().toItem(profile);
					if (item != null) {
						return true;
					}
				}
			} catch (Exception e) {
				AppLog.logError("EditFiltersActLogic.canEditScanner", e);
			}
		}
		return false;
	}

	/**
	 * The root view must already contain the name and filter views looked up below. When the
	 * scanner cannot be resolved, the activity is finished and the method returns before any views
	 * are set up, so m_filterEditors stays null.
	 */
	public void init(ScannerEditHost host, View rootView) {
		m_host = host;
		m_rootView = rootView;
		Bundle extras = getHostIntent().getExtras();

		// Expects the starting intent to carry extras; getBoolean falls back to false when
		// NEW_SCANNER is absent.
		isNewScanner = extras.getBoolean("NEW_SCANNER", false);
		updateWindowCaption();
		String instrument = extras.getString("INSTRUMENT_CODE");

		// For a new scanner, the category is found by instrument code. The profile starts with the
		// category's default type, which is then replaced by the requested scanner type code.
		if (isNewScanner) {
			int index = ParamUtils.indexOfName(ScannerManager.getInstance().getGroups(), instrument);
			ScannerCategory category = ScannerManager.getInstance().getGroups().get(index);
			String scannerType = extras.getString("SCANNER_TYPE_CODE");
			m_scanner = new ScannerSearchItem(new ScannerProfile(category.getDefaultType()), category);
			m_scanner.getProfile().setType(scannerType);
		} else {
			String name = extras.getString("SCANNER_NAME");
			String jsonScanner = extras.getString("CCP_CLOUD_JSON_SCANNER");
			// An existing scanner may arrive as cloud JSON. If parsing fails or no item matches,
			// the activity is cancelled with SCANNER_ERROR set to a localized message.
			if (AppLog.isNotEmpty(jsonScanner)) {
				ScannerProfile scanner = null;
				try {
					scanner = ScannerProfile.fromJson(name, new JSONObject(jsonScanner));
				} catch (Exception e) {
					AppLog.logError("QuotesScannerModel.onScannerInstruments", e);
				}
				m_scanner = scanner != null ? ScannerManager.getInstance().toItem(scanner) : null;
				if (m_scanner == null) {
					AppLog.logAlert(String.format("Failed to edit scanner %s since didn't find instrument for %s", name, jsonScanner));
					Intent intent = new Intent();
					intent.putExtra("SCANNER_ERROR", AppResources.getString(StringIds.SCANNER_SYSTEM_ERROR));
					setResultWithIntent(Activity.RESULT_CANCELED, intent);
					finishActivity();
					return;
				}
			} else {
				// Otherwise the scanner is looked up among the stored items by name and
				// instrument; an empty list goes straight to -1 and a cancelled result.
				List<TitledItem> scanners = getScannerManager().getItems();
				int index = (scanners.size() > 0) ? ParamUtils.indexOfRecord(scanners, name, instrument) : -1;
				if (index < 0) {
					AppLog.logAlert("Edit scanner not found! " + "name=" + name + " instrument=" + instrument);
					setResultCode(Activity.RESULT_CANCELED);
					finishActivity();
					return;
				}
				m_scanner = (ScannerSearchItem) scanners.get(index);
			}
		}

		// A new scanner gets the manager's generated description as its default name, while an
		// existing one shows the profile's own name.
		String name = isNewScanner ? ScannerManager.getInstance().describeItem(m_scanner) : m_scanner.getProfile().getName();

		m_nameEdit = ((TextInputLayout) findViewById(ViewIds.scanner_name_edit)).getEditText();
		// Existing scanners cannot be renamed, so the edit field is hidden and the read-only
		// display is shown in its place.
		if (!isNewScanner) {
			m_nameEdit.setVisibility(View.GONE);
			m_nameEdit = null;
			m_nameDisplay = (TextView) findViewById(ViewIds.scanner_name_display);
			m_nameDisplay.setVisibility(View.VISIBLE);
		}
		setNameText(name);
		ViewGroup panel = (ViewGroup) findViewById(ViewIds.filters_panel);
		LayoutInflater inflater = LayoutInflater.from(getHostActivity());

		// panel.addView appends to the end, so adding the spinner before the filter editors keeps
		// it above them.
		if (m_scanner.getGroup().getDataFilters().size() > 0) {
			addExchangeSpinner(m_scanner, panel, inflater);
		}

		List<ListFilterOption> filters = m_scanner.getGroup().getListFilters();
		m_filterEditors = new FilterEditorList(filters, panel, inflater);

		// Applies visibility for the current exchange straight away rather than waiting for a
		// selection callback; the spinner's listener also reads m_filterEditors, which is assigned
		// only after the spinner is built.
		if (m_exchangeSpinner != null) {
			m_filterEditors.updateVisibility(m_exchangeSpinner.getSelectedItem());
		}

		// The snapshot must be taken after the stored values are loaded, or every loaded value
		// would count as an unsaved change.
		if (!isNewScanner) {
			m_filterEditors.setValuesFromScanner(m_scanner);
			resultIntent = buildResultIntent();
		}
	}

	protected void updateWindowCaption() {
		m_host.setWindowCaption(isNewScanner ? StringIds.CREATE_SCANNER : StringIds.EDIT_SCANNER);
	}

	private Intent getHostIntent() {
		return m_host.getIntent();
	}

	private Activity getHostActivity() {
		return m_host.getActivity();
	}

	protected View findViewById(int id) {
		return m_rootView.findViewById(id);
	}

	/**
	 * Builds a labeled dropdown of the group's data filters. It preselects the entry whose name
	 * matches the profile's exclusion and re-runs filter visibility whenever the selection
	 * changes.
	 */
	private void addExchangeSpinner(final ScannerSearchItem scanner, ViewGroup panel, LayoutInflater inflater) {
		View container = inflater.inflate(LayoutIds.labeled_dropdown_editor, null);
		m_exchangeSpinner = (Spinner) container.findViewById(ViewIds.spinner);
		UiUtils.findTextViewById(container, ViewIds.label).setText(StringIds.EXCHANGES);

		final List<DataTypeOption> exchanges = scanner.getGroup().getDataFilters();
		ArrayAdapter<DataTypeOption> adapter = new ArrayAdapter<DataTypeOption>(getHostActivity(), LayoutIds.custom_combo_text, exchanges);
		adapter.setDropDownViewResource(LayoutIds.simple_spinner_dropdown_item_unified);
		m_exchangeSpinner.setAdapter(adapter);

		// With only one exchange the spinner is disabled, since there is nothing to choose.
		m_exchangeSpinner.setEnabled(exchanges.size() > 1);
		int index = ParamUtils.indexOfName(exchanges, scanner.getProfile().getExclusion());
		if (index > -1) {
			m_exchangeSpinner.setSelection(index);
		}

		m_exchangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> spinner, View view, int index, long id) {
				m_filterEditors.updateVisibility(exchanges.get(index));
			}

			@Override
			public void onNothingSelected(AdapterView<?> spinner) {
			}
		});

		panel.addView(container);
	}

	// 22: exit confirmation, 23: scanner name already exists, 33: empty scanner name
	public Dialog createDialog(int id) {
		// Ids not handled by the switch return null.
		Dialog dlg = null;
		switch(id) {
			case 22:
				dlg = createExitDialog();
				break;
			case 23:
				dlg = createMessageDialog(StringIds.SCANNER_ALREADY_EXISTS);
				break;
			case 33:
				dlg = createMessageDialog(StringIds.EMPTY_SCANNER_NAME);
				break;
		}
		return dlg;
	}

	private Dialog createExitDialog() {
		// Passes saveAction and cancelAction with null as the third action. Saving still goes
		// through validateName, so the screen can stay open if the name is rejected.
		return UiUtils.createDialogFull(getHostActivity(),
				AppResources.getString(StringIds.SCANNER_EDIT_EXIT_MESSAGE), StringIds.SAVE,
				StringIds.DISCARD, StringIds.CANCEL,
				saveAction, cancelAction, null);
	}

	private Dialog createMessageDialog(int msgId) {
		return UiUtils.createMessageDialog(getHostActivity(), msgId, null);
	}

	/**
	 * Rebuilds the extras from the current view state on every call.
	 */
	public Bundle getResultExtras() {
		return buildResultIntent().getExtras();
	}

	/**
	 * Only a new scanner's name is checked; existing scanners always pass because their name
	 * cannot be edited.
	 */
	public boolean validateName() {
		String name = getNameText();
		if (isNewScanner) {
			// Rejects a null, empty or whitespace-only name with dialog 33.
			if (AppLog.isEmpty(name) || AppLog.isEmpty(name.trim())) {
				showDialogById(33);
				return false;
			}
			// A clash is checked both as typed and trimmed against the group's default type. For
			// example, "  Top " is tested as "  Top " and as "Top", and either match shows dialog
			// 23.
			if (getScannerManager().containsRecord(name, m_scanner.getGroup().getDefaultType()) ||
					getScannerManager().containsRecord(name.trim(), m_scanner.getGroup().getDefaultType())) {
				showDialogById(23);
				return false;
			}
		}
		return true;
	}

	public void saveEdit() {
		// On a failed check the dialog is already shown and the activity stays open.
		if (!validateName()) {
			return;
		}
		setResultWithIntent(Activity.RESULT_OK, buildResultIntent());
		finishActivity();
	}

	protected void setResultWithIntent(int resultOk, Intent intent) {
		getHostActivity().setResult(resultOk, intent);
	}

	protected void setResultCode(int resultCode) {
		getHostActivity().setResult(resultCode);
	}

	protected void finishActivity() {
		getHostActivity().finish();
	}

	private void showDialogById(int id) {
		m_host.showDialog(id);
	}

	/**
	 * The exchange stays null when there is no spinner, and null is then passed to
	 * collectDisplayBundle. Only filters allowed for that exchange appear in the extras, and a new
	 * scanner's name is trimmed to match the name validated earlier.
	 */
	protected Intent buildResultIntent() {
		String exchangeCode = null;
		DataTypeOption exchange = null;
		if (m_exchangeSpinner != null) {
			exchange = (DataTypeOption) m_exchangeSpinner.getSelectedItem();
			exchangeCode = exchange.getExchangeCode();
		}
		Bundle extras = m_filterEditors.collectDisplayBundle(exchange);

		String name = getNameText();
		if (isNewScanner) {
			name = name.trim();
		}
		EditFilterResult res = new EditFilterResult(name, exchangeCode, extras);
		ScannerProfile profile = m_scanner.getProfile();
		Intent result = new Intent();
		result.putExtra(EditFilterResult.INTENT_EXTRA_KEY, res);
		// The instrument and type codes come from the profile, not from the editors.
		result.putExtra("INSTRUMENT_CODE", profile.getInstrument());
		result.putExtra("SCANNER_TYPE_CODE", profile.getType());
		return result;
	}

	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only when there are unsaved changes; otherwise false lets the activity
		// handle back as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && hasUnsavedChanges()) {
			showDialogById(22);
			return true;
		}
		return false;
	}

	private boolean hasUnsavedChanges() {
		if (isNewScanner) {
			// A new scanner always counts as changed, so leaving it always asks for confirmation.
			return true;
		} else {
			return !UiUtils.areBundlesEqual(getResultExtras(), resultIntent.getExtras());
		}
	}

	public void cancelEdit() {
		setResultCode(Activity.RESULT_CANCELED);
		finishActivity();
	}

	public void restoreState(Bundle savedInstanceState) {
		// A null bundle means a fresh start, so the state init set up is kept.
		if (savedInstanceState == null) {
			return;
		}
		// Reads the parcelable written by saveState. Because filter values were stored as option
		// keys, setValue can reselect dropdowns by code.
		EditFilterResult res = savedInstanceState.getParcelable("SAVED_DATA_KEY");
		setNameText(res.getName());
		if (m_exchangeSpinner != null) {
			FilterEditorList.selectExchangeByCode(m_exchangeSpinner, res.getExchangeCode());
		}
		Bundle values = res.getExtras2();
		m_filterEditors.restoreValues(values);
	}

	public void saveState(Bundle outState) {
		String name = getNameText();
		Spinner spinner = m_exchangeSpinner;
		// Saves raw values from collectFilterBundle, which holds keys for dropdowns, rather than
		// display values, so restoreState can match them again.
		DataTypeOption exchange = (DataTypeOption) (spinner != null ? spinner.getSelectedItem() : null);
		String exchangeCode = exchange != null ? exchange.getExchangeCode() : null;
		Bundle values = m_filterEditors.collectFilterBundle(exchange);
		EditFilterResult parcelable = new EditFilterResult(name, exchangeCode, values);
		outState.putParcelable("SAVED_DATA_KEY", parcelable);
	}

	/**
	 * The constructor creates each filter's editor and appends its container to the panel in
	 * filter order.
	 */
	private static class FilterEditorList extends LinkedList<FilterEditor> {
		private FilterEditorList(List<ListFilterOption> filters, ViewGroup panel, LayoutInflater inflater) {
			for (ListFilterOption filter : filters) {
				FilterEditor fe = createEditor(filter, inflater);
				add(fe);
				panel.addView(fe.getContainer());
			}
		}

		/**
		 * A filter with an options list gets a dropdown; one without gets a numeric text field.
		 */
		private static FilterEditor createEditor(ListFilterOption filter, LayoutInflater inflater) {
			FilterEditor fe;
			if (filter.getOptions() != null) {
				fe = new DropdownFilterEditor(filter, inflater);
			} else {
				fe = new FilterEditor(filter, inflater);
			}
			return fe;
		}

		/**
		 * The argument must be a DataTypeOption or null; it is cast before each editor decides
		 * whether it is shown.
		 */
		void updateVisibility(Object e) {
			for (FilterEditor filterEditor : this) {
				filterEditor.updateVisibility((DataTypeOption) e);
			}
		}

		/**
		 * Filters that are not allowed for the exchange are left out. Dropdowns contribute the
		 * selected option's key and text fields contribute their typed text.
		 */
		Bundle collectFilterBundle(DataTypeOption exchange) {
			Bundle extras = new Bundle();
			for (FilterEditor fe : FilterEditorList.this) {
				if (getScannerManager().isAllowed(exchange, fe.getFilter())) {
					ListFilterOption filterOption = fe.getFilter();
					String value = filterOption.getOptions() != null ? fe.getValue() : fe.readText();
					extras.putString(filterOption.getKey(), value);
				}
			}
			return extras;
		}

		/**
		 * Uses each editor's display value, so a dropdown still on its default option contributes
		 * an empty string.
		 */
		Bundle collectDisplayBundle(DataTypeOption exchange) {
			Bundle extras = new Bundle();
			for (FilterEditor fe : FilterEditorList.this) {
				ListFilterOption filter = fe.getFilter();
				if (getScannerManager().isAllowed(exchange, filter)) {
					String value = fe.getDisplayValue();
					extras.putString(filter.getKey(), value);
				}
			}
			return extras;
		}

		/**
		 * Keys missing from the bundle leave those editors as they are.
		 */
		void restoreValues(Bundle values) {
			for (FilterEditor fe : FilterEditorList.this) {
				String value = values.getString(fe.getFilter().getKey());
				if (value != null) {
					fe.setValue(value);
				}
			}
		}

		/**
		 * The profile's filters are first flattened into a bundle keyed by filter key, where a
		 * later duplicate key overwrites an earlier one. The values are then applied through
		 * setText2, which for dropdowns matches by option value or key.
		 */
		void setValuesFromScanner(ScannerSearchItem scanner) {
			List<FilterOption> filters = scanner.getProfile().getFilters();
			Bundle values = new Bundle(filters.size());
			for (FilterOption filter : filters) {
				values.putString(filter.getKey(), filter.getValue());
			}
			for (FilterEditor fe : FilterEditorList.this) {
				String value = values.getString(fe.getFilter().getKey());
				if (value != null) {
					fe.setText2(value);
				}
			}
		}

		/**
		 * Selects the first item whose key equals the code and casts each adapter item to
		 * FilterOption; with no match the selection is unchanged.
		 */
		static void selectExchangeByCode(Spinner exchangeSpinner, String code) {
			SpinnerAdapter adapter = exchangeSpinner.getAdapter();
			int count = adapter.getCount();
			for (int i = 0; i < count; ++i) {
				FilterOption item = ((FilterOption) adapter.getItem(i));
				if (AppLog.areEqual(item.getKey(), code)) {
					exchangeSpinner.setSelection(i);
					break;
				}
			}
		}

		/**
		 * An item matches when either its value or its key equals the given string; the first
		 * match wins.
		 */
		static void selectExchangeByName(Spinner exchangeSpinner, String name) {
			SpinnerAdapter adapter = exchangeSpinner.getAdapter();
			int count = adapter.getCount();
			for (int i = 0; i < count; ++i) {
				FilterOption item = (FilterOption) adapter.getItem(i);
				if (AppLog.areEqual(item.getValue(), name) || AppLog.areEqual(item.getKey(), name)) {
					exchangeSpinner.setSelection(i);
					break;
				}
			}
		}
	}

	/**
	 * Reads whichever name view init left active.
	 */
	private String getNameText() {
		EditText nameEdit = m_nameEdit;
		return  nameEdit == null ? m_nameDisplay.getText().toString() : nameEdit.getText().toString();
	}

	protected void setNameText(String name) {
		EditText nameEdit = m_nameEdit;
		if (nameEdit != null) {
			nameEdit.setText(name);
		} else {
			m_nameDisplay.setText(name);
		}
	}

	/**
	 * Base editor: a numeric text field with a hint. createView and createEditView are called from
	 * the constructor, so overrides run before any subclass constructor body and must not depend
	 * on subclass fields.
	 */
	private static class FilterEditor {
		private final View container;
		private final ListFilterOption filter;
		private final View editView;

		View getContainer() {
			return container;
		}

		protected View getEditView() {
			return editView;
		}

		protected ListFilterOption getFilter() {
			return filter;
		}

		FilterEditor(ListFilterOption filter, LayoutInflater inflater) {
			this.filter = filter;
			container = createView(inflater);
			String caption = filter.toString();
			// Any caption containing "capitalization", in any letter case, gets the localized
			// millions suffix appended after a space.
			if (caption.toLowerCase().indexOf("capitalization") > -1) {
				caption += millionsSuffix;
			}
			editView = createEditView(container, caption);
		}

		protected View createView(LayoutInflater inflater) {
			return inflater.inflate(LayoutIds.label_text_editor, null);
		}

		/**
		 * Resolved once, when the class is initialized, and shared by every editor.
		 */
		private static final String millionsSuffix = " " + AppResources.getString(StringIds.MILLIONS_R);

		protected View createEditView(View container, String caption) {
			TextInputLayout textInput = (TextInputLayout) container.findViewById(ViewIds.edit_text);
			// Accepts numbers with a decimal point, and the keyboard action is Done.
			textInput.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			textInput.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
			textInput.setHint(caption);
			return textInput.getEditText();
		}

		void updateVisibility(DataTypeOption exchange) {
			// GONE removes the editor from the layout rather than just hiding it.
			int visibility = getScannerManager().isAllowed(exchange, filter) ? View.VISIBLE : View.GONE;
			container.setVisibility(visibility);
		}

		String getValue() {
			return readText();
		}

		String readText() {
			TextView text = (TextView) getEditView();
			return text.getText().toString();
		}

		void setValue(String v) {
			((TextView) getEditView()).setText(v);
		}

		/**
		 * For text fields setText2 and setValue behave the same; they differ only in the dropdown
		 * subclass.
		 */
		void setText2(String text) {
			((TextView) getEditView()).setText(text);
		}

		String getDisplayValue() {
			return readText();
		}
	}

	/**
	 * Dropdown editor over the filter's options. It starts on the filter's selected index, which
	 * getDisplayValue treats as the default.
	 */
	private static class DropdownFilterEditor extends FilterEditor {

		DropdownFilterEditor(ListFilterOption filter, LayoutInflater inflater) {
			super(filter, inflater);
		}

		@Override
		protected View createView(LayoutInflater inflater) {
			return inflater.inflate(LayoutIds.labeled_dropdown_editor, null);
		}

		@Override
		protected View createEditView(View container, String caption) {
			Spinner spinner = (Spinner) container.findViewById(ViewIds.spinner);
			ArrayAdapter<FilterOption> adapter =
					new ArrayAdapter<FilterOption>(container.getContext(), LayoutIds.custom_combo_text, getFilter().getOptions());
			adapter.setDropDownViewResource(LayoutIds.simple_spinner_dropdown_item_unified);
			spinner.setAdapter(adapter);
			spinner.setSelection(getFilter().getSelectedIndex());

			TextView label = (TextView) container.findViewById(ViewIds.label);
			label.setText(caption);
			return spinner;
		}

		@Override
		String getValue() {
			return getSelectedExchangeCode((Spinner) getEditView());
		}

		@Override
		String readText() {
			return ((FilterOption) ((Spinner) getEditView()).getSelectedItem()).getValue();
		}

		@Override
		void setValue(String v) {
			FilterEditorList.selectExchangeByCode((Spinner) getEditView(), v);
		}

		@Override
		String getDisplayValue() {
			Spinner spinner = (Spinner) getEditView();
			if (spinner.getSelectedItemPosition() == getFilter().getSelectedIndex()) {
				return "";
			}
			FilterOption item = (FilterOption) spinner.getSelectedItem();
			return AppLog.isEmpty(item.getKey()) ? item.getValue() : item.getKey();
		}

		@Override
		void setText2(String text) {
			FilterEditorList.selectExchangeByName((Spinner) getEditView(), text);
		}
	}

	/**
	 * Returns the key of the selected FilterOption; the dropdown filter editors use it as well as
	 * the exchange spinner.
	 */
	private static String getSelectedExchangeCode(Spinner spinner) {
		FilterOption item = (FilterOption) spinner.getSelectedItem();
		return item.getKey();
	}

	/**
	 * Carries the name, exchange code and filter values, both in the result intent and in saved
	 * instance state. The Parcel constructor must read the fields in the same order writeToParcel
	 * writes them.
	 */
	public static class EditFilterResult implements Parcelable {

		public static String INTENT_EXTRA_KEY = "EDIT_FILTER_PARCELABLE";

		private final String name;
		private final String exchangeCode;
		private final Bundle extras;

		public String getName() {
			return name;
		}

		public String getExchangeCode() {
			return exchangeCode;
		}

		public Bundle getExtras2() {
			return extras;
		}

		private EditFilterResult(String n, String e, Bundle v) {
			name = n;
			exchangeCode = e;
			extras = v;
		}

		public EditFilterResult(Parcel in) {
			name = in.readString();
			exchangeCode = in.readString();
			extras = in.readBundle();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			dest.writeString(exchangeCode);
			dest.writeBundle(extras);
		}

		public static final Parcelable.Creator<EditFilterResult> CREATOR = new Creator<EditFilterResult>() {
			@Override
			public EditFilterResult createFromParcel(Parcel source) {
				return new EditFilterResult(source);
			}

			@Override
			public EditFilterResult[] newArray(int size) {
				return new EditFilterResult[size];
			}
		};

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null) return false;
			if (getClass() != o.getClass()) return false;
			EditFilterResult that = (EditFilterResult) o;
			return  (AppLog.areEqual(exchangeCode, that.exchangeCode) &&
					AppLog.areEqual(name, that.name) &&
					UiUtils.areBundlesEqual(extras, that.extras));
		}
	}
}
