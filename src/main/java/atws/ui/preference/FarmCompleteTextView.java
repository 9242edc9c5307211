/*
 * Provides a text field that suggests connection hosts from a list built once in init, according
 * to build and device state. Dropdown rows show each option's value, and picking one writes its
 * key into the field. FarmAdapter filters the list by case-insensitive substring match on key or
 * value. Because enoughToFilter returns true, empty text lists every host, and tapping the field
 * opens the dropdown. A back press while the dropdown is open first hides the keyboard.
 */
package atws.ui.preference;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import app.core.AppLog;

import atws.shared.app.DeviceInfo;
import atws.shared.persistent.ApplicationSettings;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.BaseConnectLogic.HostOption;

import java.util.ArrayList;
import java.util.List;

public class FarmCompleteTextView extends AppCompatAutoCompleteTextView {
    public FarmCompleteTextView(final Context context) {
        super(context);
        init();
    }

    public FarmCompleteTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FarmCompleteTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        // Copies the production list into a new ArrayList so the addAll calls below do not change
        // BaseConnectLogic's shared list.
        List<HostOption> hosts = new ArrayList<>(BaseConnectLogic.productionHosts);
        // Development builds offer production, external and internal hosts; a rooted release
        // device gets production and external; any other device gets production only.
        if(DeviceInfo.getInstance().isDevelopmentVersion() || ApplicationSettings.instance.isDevBuild()) {
            hosts.addAll(BaseConnectLogic.externalHosts);
            hosts.addAll(BaseConnectLogic.internalHosts);
        } else {
            if(DeviceInfo.getInstance().isRooted()) {
                hosts.addAll(BaseConnectLogic.externalHosts);
            }
        }

        setAdapter(new FarmAdapter(getContext(), android.R.layout.simple_list_item_1, hosts));
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HostOption item = (HostOption) parent.getAdapter().getItem(position);
                // Overwrites the field with the option's key, while the dropdown row itself shows
                // the option's value.
                setText(item.getKey());
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check keeps a tap on an already open dropdown from reopening it.
                if (!isPopupShowing()) {
                    showDropDown();
                }
            }
        });
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // If hiding the keyboard succeeds, the back event is consumed so only the keyboard closes
        // and the dropdown stays. Otherwise the default handling runs, which dismisses the
        // dropdown.
        if (keyCode == KeyEvent.KEYCODE_BACK && isPopupShowing()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.hideSoftInputFromWindow(findFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS)) {
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    /**
     * getCount, getItem and getView read filteredItems, not the list held by ArrayAdapter, so what
     * the dropdown shows follows the last published filter result.
     */
    private static class FarmAdapter extends ArrayAdapter {
        private final LayoutInflater inflater;
        private final int resourceId;
        private final List<HostOption> items;
        private FarmFilter filter;
        /**
         * This starts as the full list and is replaced by each published filter result.
         */
        private List<HostOption> filteredItems;

        private FarmAdapter(Context context, int resourceId, List<HostOption> items) {
            // A field id of 0 tells ArrayAdapter that the whole row layout is the TextView, as it
            // is for simple_list_item_1.
            super(context, resourceId, 0, items);
            this.resourceId = resourceId;
            this.inflater = LayoutInflater.from(context);
            this.items = items;
            this.filteredItems = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(this.resourceId, parent, false);
            }

            TextView textView;
            // Turns a non-TextView row layout into an IllegalStateException that names the
            // requirement, instead of a bare ClassCastException.
            try {
                textView = (TextView) view;
            } catch (ClassCastException e) {
                throw new IllegalStateException("FarmAdapter requires the resource ID to be a TextView", e);
            }

            HostOption item = getItemAt(position);
            // A null entry leaves the row's text untouched.
            if (item != null) {
                textView.setText(item.getValue());
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            return getFarmFilter();
        }

        public FarmFilter getFarmFilter() {
            // The filter is created once and reused for every later filtering request.
            if (filter == null) {
                filter = new FarmFilter();
            }
            return filter;
        }

        @Override
        public int getCount() {
            return filteredItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public HostOption getItemAt(int position) {
            return filteredItems.get(position);
        }

        class FarmFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // The constraint is lowercased and trimmed before matching. For example, typing "
                // Us " keeps every host whose key or value contains "us" in any case, and blank
                // text keeps them all.
                String mask = constraint.toString().toLowerCase().trim();
                List<HostOption> tempList = new ArrayList<>();
                if (AppLog.isNullOrEmpty(mask)) {
                    tempList.addAll(items);
                } else {
                    for (HostOption item : items) {
                        if (item.getKey().toLowerCase().contains(mask) || item.getValue().toLowerCase().contains(mask)) {
                            tempList.add(item);
                        }
                    }
                }
                filterResults.count = tempList.size();
                filterResults.values = tempList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A filter that matches nothing still installs its empty list, so getCount returns
                // 0; data-set-invalidated is sent instead of data-set-changed in that case.
                if (results.values != null && (results.values instanceof List) ) {
                    filteredItems = (List) results.values;
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            }
        }
    }
}
