/*
 * Supplies the account pager with one page per AccountDataType in ALL_TYPES; each page has its own
 * AccountAdapter, but all pages share one AccountTableModel. instantiateItem inflates a page and
 * attaches the adapter, plus an observer that redraws the header and allocation footer on each
 * data change. PageSelectionListener moves selection between adapters, restoring each type's saved
 * account index from the activity's subscription and switching the model's type.
 * setupWithViewPager must be called before paging starts, and destroy releases all adapters when
 * the activity ends.
 */
package atws.activity.account;

import account.AccountAllocation;

import android.database.DataSetObserver;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.core.AppLog;

import atws.app.R;
import atws.shared.activity.account.AccountAdapter;
import atws.shared.activity.account.AccountRowFactory;
import atws.shared.activity.account.AccountTableModel;
import atws.shared.dialogs.DialogRegistry;

import app.accountdata.AccountDataType;

import java.util.List;

public class AccountPageAdapter extends PagerAdapter {

    /**
     * Index of the last selected page, so the listener can deselect its adapter; reset to 0 in
     * setupWithViewPager.
     */
    private int m_lastPosition;
    private final AccountActivity m_activity;
    private AccountAdapter[] m_adapters;
    private AccountTableModel m_tableModel;

    public AccountTableModel getTableModel() {
        return m_tableModel;
    }

    public AccountPageAdapter(AccountActivity activity, AccountTableModel tableModel) {
        m_activity = activity;
        m_tableModel = tableModel;
        // The array length fixes the page count, and index i matches ALL_TYPES[i] throughout.
        m_adapters = new AccountAdapter[AccountDataType.ALL_TYPES.length];
        for (int i = 0; i < m_adapters.length; i++) {
            m_adapters[i] = new AccountAdapter(activity, activity.getWindow().getDecorView(), m_tableModel, new AccountRowFactory(), R.layout.account_row_new);
            // With no model supplied, the first adapter's model is adopted and passed to every
            // later adapter.
            if (m_tableModel == null) {
                // TableModel is always the same, even if different type of adapters
                m_tableModel = m_adapters[i].getTableModel();
            }
        }
    }

    /**
     * Redraws a page from the shared model: the footer lists allocation entries and column0 shows
     * the type title.
     */
    private void onAdapterChanged(AccountAdapter adapter, ListView list, TextView column0) {
        final AccountTableModel tableModel = adapter.getTableModel();
        final List<AccountAllocation.AccountEntry> entries = tableModel.getEntries();
        // The footer is found through a tag on the list, so it is inflated and added at most once
        // per list and reused after that.
        ViewGroup footerContainer = (ViewGroup) list.getTag(R.id.account_data_footer_container);
        if (!AppLog.isEmptyList(entries)) {
            if (footerContainer == null) {
                footerContainer = (ViewGroup) m_activity.getLayoutInflater().inflate(R.layout.account_data_footer, null);
                list.addFooterView(footerContainer);
                list.setTag(R.id.account_data_footer_container, footerContainer);
            } else {
                footerContainer.setVisibility(View.VISIBLE);
            }
            // Cleared before refilling, so repeated changes do not duplicate rows.
            footerContainer.removeAllViews();
            for (AccountAllocation.AccountEntry AccountEntry : entries) {
                TextView footerItem = (TextView) m_activity.getLayoutInflater().inflate(R.layout.account_data_footer_item, null);
                String code = AccountEntry.getCode();
                String label;
                // A code that DialogRegistry knows shows its registry value; an empty or unknown
                // code falls back to the allocation id.
                if (AppLog.hasText(code)) {
                    final DialogRegistry.RegistryEntry regEntry = DialogRegistry.find(code);
                    label = regEntry != null ? regEntry.getValue() : AccountEntry.getAllocationId();
                } else {
                    label = AccountEntry.getAllocationId();
                }
                footerItem.setText(label);
                footerContainer.addView(footerItem);
            }
        } else if (footerContainer != null) {
            footerContainer.setVisibility(View.GONE);
        }

        AccountDataType type = tableModel.getCurrentType();
        if (type != null) {
            // For example, a title "Balances" with summary "Base" gives "BALANCES Base"; an empty
            // summary leaves just "BALANCES".
            String typeTitle = type.getTitle().toUpperCase();
            String summary = tableModel.getSummary();
            if (AppLog.hasText(summary)) {
                typeTitle = typeTitle + " " + summary;
            }
            column0.setText(typeTitle);
        }

    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final AccountAdapter adapter = m_adapters[position];
        final View pageView = View.inflate(container.getContext(), R.layout.account_page, null);
        final ListView list = (ListView) pageView.findViewById(R.id.account_list);
        final TextView column0 = (TextView) pageView.findViewById(R.id.column_0);
        column0.setText(AccountDataType.ALL_TYPES[position].getTitle().toUpperCase());
        // Before KitKat a ListView accepts footers only before setAdapter, so a hidden footer is
        // added here for onAdapterChanged to fill later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            ViewGroup footerContainer = (ViewGroup) list.findViewById(R.id.account_data_footer_container);
            if (footerContainer == null) {
                footerContainer = (ViewGroup) m_activity.getLayoutInflater().inflate(R.layout.account_data_footer, null);
                list.addFooterView(footerContainer);
                list.setTag(R.id.account_data_footer_container, footerContainer);
                footerContainer.setVisibility(View.GONE);
            }
        }

        list.setAdapter(adapter);

        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onInvalidated() {
                onAdapterChanged(adapter, list, column0);
            }

            @Override
            public void onChanged() {
                onAdapterChanged(adapter, list, column0);

            }
        };
        adapter.registerDataSetObserver(observer);
        // Called once directly so the page shows current data before any change arrives.
        observer.onInvalidated();

        LinearLayout column1Group = (LinearLayout) pageView.findViewById(R.id.column_1_multiple);
        column1Group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the multiple view of this page's adapter, then has the activity store
                // the current selection.
                m_adapters[position].toggleMultiple();
                m_activity.notifyColumnChange();
            }
        });

        View column1 = pageView.findViewById(R.id.column_1);

        ViewSwitcher switcher = (ViewSwitcher) pageView.findViewById(R.id.viewSwitcher);
        // The page is added to the container before the adapter binds its switcher.
        container.addView(pageView);
        adapter.bindSwitcher(switcher, column1Group, column1);
        return pageView;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Releases the page's adapter when the pager drops its view; the adapter stays in the
        // array and is used again if the page is rebuilt.
        m_adapters[position].release();
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return m_adapters.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return AccountDataType.ALL_TYPES[position].getTitle();
    }

    public void setupWithViewPager(ViewPager viewPager) {
        viewPager.setAdapter(this);
        viewPager.addOnPageChangeListener(new PageSelectionListener());
        m_lastPosition = 0;
    }

    public AccountAdapter getItem(int position) {
        return m_adapters[position];
    }

    private class PageSelectionListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // The order matters. The old adapter is deselected, the new one gets its saved index
            // before the model switches type, and only then is it marked selected; m_lastPosition
            // is updated last.
            m_adapters[m_lastPosition].onDeselected();
            AccountAdapter adapter = m_adapters[position];
            AccountDataType type = AccountDataType.ALL_TYPES[position];
            AccountSubscription subscription = (AccountSubscription) m_activity.getSubscription();
            // Gives 0 when nothing was saved for this type.
            int selectedIndex = subscription.indexOfSelectedAccount(type);
            adapter.setSelectedIndex(selectedIndex);
            subscription.selectColumn(type);
            adapter.onSelected();
            m_lastPosition = position;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view as its key, so the check is identity.
        return view == o;
    }

    public void destroy() {
        for (int i = 0; i < m_adapters.length; i++) {
            m_adapters[i].destroy();
        }
    }

}
