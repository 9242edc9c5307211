/*
 * Shows the store's scanner groups as the first step of adding a scanner. Tapping a group launches
 * the scanner-type activity with that group's code as INSTRUMENT_CODE, expecting a
 * SELECT_INSTRUMENT result. initialize has to set the host and container before findView is used.
 * createIntent, launch and findView are protected, so a subclass can change the target activity,
 * how it is launched or how views are found.
 */
package atws.shared.activity.scanner;

import alerts.ScannerCategory;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import atws.shared.localization.AppResources;
import atws.shared.connection.Providers;
import atws.shared.util.RequestCodes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScannerSelectController {
	
	private ActivityHost host;
	private View container;
	
	public void initialize(ActivityHost _host, View _container) {
		host = _host;
		container = _container;
		
		final ListView listView = (ListView) findView(AppResources.ViewIds.scanners_list);
		listView.setAdapter(new InstrumentAdapter(ScannerManager.getInstance().getGroups(), host.getActivity()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScannerCategory group = (ScannerCategory) listView.getAdapter().getItem(position);
				Intent intent = createIntent();
				intent.putExtra("INSTRUMENT_CODE", group.getCode());
				launch(intent);
			}
		});

		// The header is added only when its text view is found, and it is not selectable. Headers
		// shift adapter positions, but listView.getAdapter() returns the wrapping adapter, which
		// already accounts for the header.
		final View headerView = host.getActivity().getLayoutInflater().inflate(AppResources.LayoutIds.scanner_list_header, null);
		TextView headerText = (TextView) headerView.findViewById(AppResources.ViewIds.above_table_text);
		if (headerText != null) {
			headerText.setText(AppResources.getString(AppResources.StringIds.SELECT_INSTRUMENT));
			listView.addHeaderView(headerView, null, false);
		}
	}

	protected Intent createIntent() {
		return new Intent(host.getActivity(), Providers.getNavigation().getScannerTypeActivity());
	}
	
	protected void launch(Intent intent) {
		host.getActivity().startActivityForResult(intent, RequestCodes.SELECT_INSTRUMENT);
	}
	
	protected View findView(int id) {
		return container.findViewById(id);
	}
	
	private static class InstrumentAdapter extends ItemListAdapter<List<ScannerCategory>> {

		InstrumentAdapter(List<ScannerCategory> list, Context _context) {
			// A null group list, as happens before the groups load, becomes an empty list.
			super(list == null ? new CopyOnWriteArrayList<ScannerCategory>() : list, _context);
		}

		@Override
		protected String getItemText(List<ScannerCategory> model, int position) {
			return model.get(position).getName();
		}
	}
}
