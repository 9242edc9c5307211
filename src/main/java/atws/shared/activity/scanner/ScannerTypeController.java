/*
 * Second step of adding a scanner. It reads INSTRUMENT_CODE from the host's intent, finds that
 * group in the store and lists the group's filter options. Picking an option launches the
 * new-scanner activity with the instrument code, the option key as SCANNER_TYPE_CODE and
 * NEW_SCANNER set to true, expecting a SELECT_SCANNER_TYPE result. The header shows the group name
 * followed by a prompt, in two theme colors.
 */
package atws.shared.activity.scanner;

import alerts.FilterOption;
import alerts.ParamUtils;
import alerts.ScannerCategory;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import atws.shared.localization.AppResources;
import atws.shared.connection.Providers;
import atws.shared.util.RequestCodes;
import atws.shared.util.UiUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScannerTypeController {

	private ActivityIntentHost host;
	private View container;
	private ScannerCategory instrument;
	
	public void initialize(ActivityIntentHost _host, View _container) {
		host = _host;
		container = _container;

		String instrumentCode = getIntent().getStringExtra("INSTRUMENT_CODE");
		// The groups must already be loaded and must contain the code, because the index found
		// here is used directly.
		List<ScannerCategory> instruments = ScannerManager.getInstance().getGroups(); 
		instrument = instruments.get(ParamUtils.indexOfName(instruments, instrumentCode));
		final ListView listView = (ListView) findView(AppResources.ViewIds.scanners_list);
		// A null options list becomes an empty list in the adapter's constructor.
		listView.setAdapter(new ScannerTypeAdapter(instrument.getOptions(), host.getActivity()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FilterOption group = (FilterOption) listView.getAdapter().getItem(position);
				Intent intent = createIntent();
				intent.putExtra("INSTRUMENT_CODE", instrument.getCode());
				intent.putExtra("SCANNER_TYPE_CODE", group.getKey());
				intent.putExtra("NEW_SCANNER", true);
				launch(intent);
			}
		});

		// The header is added only when its text view is found, and it is not selectable. The
		// adapter returned by listView.getAdapter() allows for the header, so click positions
		// still match the options.
		final View headerView = host.getActivity().getLayoutInflater().inflate(AppResources.LayoutIds.scanner_list_header, null);
		TextView headerText = (TextView) headerView.findViewById(AppResources.ViewIds.above_table_text);
		if (headerText != null) {
			listView.addHeaderView(headerView, null, false);

			// The text is built from two spans: the group name followed by " / " in the secondary
			// text color, then the prompt in the accent color.
			Spannable instrumentText = new SpannableString(instrument.getName() + " / ");
			instrumentText.setSpan(new ForegroundColorSpan(UiUtils.resolveThemeColor(headerText.getContext(),
					AppResources.ColorIds.secondary_text)), 0, instrumentText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			headerText.setText(instrumentText);

			Spannable hint = new SpannableString(AppResources.getString(AppResources.StringIds.SELECT_SCANNER_TYPE));
			hint.setSpan(new ForegroundColorSpan(UiUtils.resolveThemeColor(headerText.getContext(),
					AppResources.ColorIds.colorAccent)), 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			headerText.append(hint);
		}
	}
	
	protected Intent createIntent() {
		return new Intent(host.getActivity(), Providers.getNavigation().getNewScannerActivity());
	}
	
	protected void launch(Intent intent) {
		host.getActivity().startActivityForResult(intent, RequestCodes.SELECT_SCANNER_TYPE);
	}
		
	private Intent getIntent() {
		return host.getIntent();
	}
	
	protected View findView(int id) {
		return container.findViewById(id);
	}
	
	private static class ScannerTypeAdapter extends ItemListAdapter<List<FilterOption>> {

		ScannerTypeAdapter(List<FilterOption> filters, Context _context) {
			super(filters == null ? new CopyOnWriteArrayList<FilterOption>() : filters, _context);
		}

		@Override
		protected String getItemText(List<FilterOption> model, int position) {
			// Each option is displayed by its value, while its key is what gets sent as the
			// scanner type code.
			return model.get(position).getValue();
		}
	}
}
