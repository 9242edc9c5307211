/*
 * Lets the user pick one phone number from a list and submit it, or ask to add a new number. The
 * list can reach the fragment through init before or after its view exists. Whichever of init and
 * onCreateViewGuarded runs second attaches the adapter, applies the selected index, and enables
 * the send button only for a non-empty list. The selected index lives in the fragment, is copied
 * into the adapter on each tap so the rows redraw their tick and highlight, and survives
 * recreation through instance state.
 */
package atws.activity.ibkey.enableuser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;
import atws.shared.util.UiUtils;

import com.ib.ibkey.model.listeners.PhoneNumber;

import java.util.List;
import java.util.Locale;

public class IbKeyEnableUserPhoneFragment extends IbKeyBaseFragment {
    private OnPhoneListener m_listener;
    private View m_content;
    private ListView m_phoneNumberList;
    private Button m_sendSmsButton;
    private Button m_addPhoneNumberButton;
    /**
     * Index of the chosen row. It is 0 until a row is tapped or a saved value is restored, and it
     * is checked against the list size only when sending.
     */
    private int m_selectedItem = 0;
    private PhoneNumberAdapter m_listAdapter;
    private static final String SELECTED_ITEM = "selected_item";

    public void setOnIbKeyEnableUserPhoneFragmentListener(OnPhoneListener listener) {
        m_listener = listener;
    }

    @Override protected void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_content = inflater.inflate(R.layout.ibkey_enable_user_phone_fragment, container, false);
        // Content
        m_phoneNumberList = (ListView) m_content.findViewById(R.id.number_selector_list);

        View emptyListView = m_content.findViewById(R.id.emptyListView);
        m_phoneNumberList.setEmptyView(emptyListView);
        m_sendSmsButton = (Button) m_content.findViewById(R.id.sms_btn);
        m_addPhoneNumberButton = (Button) m_content.findViewById(R.id.add_phone_btn);

        m_sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Covers a stale index, for example a saved index 3 after the list shrank to 2
                // numbers; in that case the tap does nothing.
                if (m_selectedItem < m_listAdapter.getCount()) {
                    m_listener.onPhoneSubmitted((PhoneNumber) m_listAdapter.getItem(m_selectedItem));
                }
            }
        });

        m_addPhoneNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                m_listener.onAddPhoneNumber();
            }
        });

        m_phoneNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // notifyDataSetChanged makes each visible row rebind, so the old row loses its
                // tick and the new row gains it.
                PhoneNumberAdapter adapter = (PhoneNumberAdapter) parent.getAdapter();
                m_selectedItem = position;
                adapter.setSelectedIndex(position);
                adapter.notifyDataSetChanged();
            }
        });

        // A restored index replaces the default before any existing adapter receives it.
        if(savedInstanceState != null) {
            m_selectedItem = savedInstanceState.getInt(SELECTED_ITEM);
        }

        // Taken only when init ran before the view was created; otherwise init attaches the
        // adapter later.
        if(m_listAdapter != null){
            m_listAdapter.setSelectedIndex(m_selectedItem);
            m_phoneNumberList.setAdapter(m_listAdapter);

            m_sendSmsButton.setEnabled(!m_listAdapter.isEmpty());
        }

        return m_content;
    }

    /**
     * Each call builds a new adapter that holds the given list by reference.
     */
    public void init(List<PhoneNumber> phoneNumbers) {
        m_listAdapter = new PhoneNumberAdapter();
        m_listAdapter.setPhoneNumbers(phoneNumbers);

        // The list view exists only after onCreateViewGuarded; until then the adapter waits for
        // it.
        if(m_phoneNumberList != null){
            m_listAdapter.setSelectedIndex(m_selectedItem);
            m_phoneNumberList.setAdapter(m_listAdapter);

            m_sendSmsButton.setEnabled(!m_listAdapter.isEmpty());
        }
    }

    @Override protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Saved so that a recreated fragment keeps the same row selected.
        outState.putInt(SELECTED_ITEM, m_selectedItem);
    }

    public interface OnPhoneListener {
        void onPhoneSubmitted(PhoneNumber number);
        void onAddPhoneNumber();
    }

    /**
     * getCount and getItem read the list directly, so setPhoneNumbers must be called before the
     * adapter is attached to a list view.
     */
    private class PhoneNumberAdapter extends BaseAdapter {
        private List<PhoneNumber> phoneNumbers;
        private int selectedIndex;

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
            this.phoneNumbers = phoneNumbers;
        }

        @Override public int getCount() {
            return phoneNumbers.size();
        }

        @Override public Object getItem(int position) {
            return phoneNumbers.get(position);
        }

        @Override public long getItemId(int position) {
            // Ids are not used here; row clicks work from the position.
            return 0;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            PhoneNumberViewHolder holder;

            // Rows are recycled: a row is inflated only when no old row is offered, and its holder
            // is kept in the row's tag for reuse.
            if(convertView == null) {
                row = getLayoutInflater(null).inflate(R.layout.ibkey_phone_number_element, null);
                holder = new PhoneNumberViewHolder(row);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (PhoneNumberViewHolder) row.getTag();
            }

            holder.bind(phoneNumbers.get(position), selectedIndex == position);

            return row;
        }
    }

    /**
     * Caches a row's child views so that bind does not look them up again on every redraw.
     */
    private class PhoneNumberViewHolder {
        private final View rowView;
        private final TextView numberText;
        private final TextView countryText;
        private final ImageView tickImage;

        public PhoneNumberViewHolder(View view) {
            rowView = view;
            numberText = (TextView) view.findViewById(R.id.number);
            countryText = (TextView) view.findViewById(R.id.add_info);
            tickImage = (ImageView) view.findViewById(R.id.tick);
        }

        public void bind(PhoneNumber phone, boolean selected) {
            numberText.setText(phone.getNumber());
            // A Locale with an empty language is built only to get the country's display name. For
            // example, if getLocale returns "US", an English device shows "United States - "
            // followed by the number type.
            Locale locale = new Locale("", phone.getLocale());
            countryText.setText(locale.getDisplayCountry() + " - " + phone.getType());
            UiUtils.setVisibleOrInvisible(tickImage, selected);

            // Colour 0 is fully transparent, which clears the highlight a recycled row may still
            // carry.
            rowView.setBackgroundColor(selected ? UiUtils.getThemeColorForView(rowView, R.attr.ibkey_item_selected_color) : 0);
        }
    }
}
