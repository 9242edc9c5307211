/*
 * Shows stock security types in a list under a header, each row with an icon, a short label and a
 * switch. Each switch is read from and written to UserPersistentStorage's search filter for that
 * type, so toggling a row changes the stored filter at once. Row views are recycled through
 * ResultRowHolder, which keeps the type currently bound to the row.
 */
package atws.activity.selectcontract;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import atws.activity.base.BaseRootFragment;
import atws.app.R;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.UiUtils;

import app.prompt.SecType;

import java.util.List;

public class FilterResultFragment extends BaseRootFragment {

    private ListView m_list;
    private ResultAdapter m_adapter;
    /**
     * Kept from onCreateViewGuarded so the adapter can inflate rows later.
     */
    private LayoutInflater m_inflater;

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_inflater = inflater;
        View v = inflater.inflate(R.layout.filter_result, container, false);
        m_list = v.findViewById(R.id.list);
        m_adapter = new ResultAdapter(SecType.getStockTypes());
        // The header is added before setAdapter. ListView counts it as position 0 in click
        // positions, but the positions getView receives are the adapter's own.
        m_list.addHeaderView(inflater.inflate(R.layout.filter_header, null));
        m_list.setAdapter(m_adapter);

        return v;
    }

    private class ResultAdapter extends BaseAdapter {

        private final List<SecType> items;

        ResultAdapter(List<SecType> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ResultRowHolder holder;
            // A new row view gets a holder stored in its tag; a recycled view reuses the holder
            // from its tag.
            if(convertView == null) {
                view = m_inflater.inflate(R.layout.filter_row, null);
                holder = new ResultRowHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ResultRowHolder) view.getTag();
            }

            holder.bind(items.get(position));
            return view;
        }

        private class ResultRowHolder {
            private final ImageView logoView;
            private final TextView titleView;
            private final SwitchCompat toggleView;
            /**
             * The type currently bound; the switch listener reads it at toggle time, so a recycled
             * holder writes to its current type.
             */
            private SecType item;

            ResultRowHolder(View view) {
                logoView = view.findViewById(R.id.logo);
                titleView = view.findViewById(R.id.title);
                toggleView = view.findViewById(R.id.toggle);
                // The listener is set once per holder, not on each bind.
                toggleView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        UserPersistentStorage.getInstance().setSearchFilter(item, isChecked);
                    }
                });
            }

            void bind(SecType item) {
                // item is set before the switch is updated, so the listener fired by setChecked
                // stores the same value for the new type instead of changing the previously bound
                // one.
                this.item = item;
                logoView.setImageResource(UiUtils.getInstrumentIconRes(item, null));
                titleView.setText(item.getShortLabel());
                toggleView.setChecked(UserPersistentStorage.getInstance().isSearchFilterSet(item));
            }
        }
    }
}
