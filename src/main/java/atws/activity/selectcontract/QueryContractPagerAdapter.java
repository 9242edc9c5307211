/*
 * Pager adapter whose pages are RecyclerViews, one per entry of a title-to-adapter map.
 * reInitViews detaches the pager and rebuilds the pages in the map's insertion order. It links
 * each adapter to its neighbours' titles, gives company search adapters the filter pattern, and
 * then reattaches itself. The other methods add and remove those stored views and report their
 * positions.
 */
package atws.activity.selectcontract;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Pattern;

public class QueryContractPagerAdapter extends PagerAdapter {

    /**
     * Pages in display order; titles in m_titles share the same indices.
     */
    ArrayList<RecyclerView> m_views = new ArrayList<RecyclerView>();
    private String[] m_titles;

    @Override
    public int getCount() {
        return m_views.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return m_titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = m_views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(m_views.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        int index = m_views.indexOf(object);
        // A view no longer in the list reports POSITION_NONE, so the pager removes it after a
        // rebuild.
        return (index == -1) ? POSITION_NONE : index;
    }

    public void reInitViews(ViewPager viewPager,
                     LayoutInflater inflater,
                     LinkedHashMap<String, BaseQueryContractAdapter> adapters,
                     Pattern filterPattern) {
        // Setting the adapter to null first makes the pager drop its old pages before the lists
        // are rebuilt.
        viewPager.setAdapter(null);
        m_views.clear();
        Set<String> titlesSet = adapters.keySet();
        m_titles = titlesSet.toArray(new String[0]);

        for (int i = 0; i < m_titles.length; i++) {
            String title = m_titles[i];
            RecyclerView rv = (RecyclerView) inflater.inflate(R.layout.contract_search_list, null);
            BaseQueryContractAdapter adapter = adapters.get(title);
            // Example with titles A, B, C: A gets next text B, B gets previous A and next C, and C
            // gets previous B; a single title gets neither.
            if (i > 0) {
                adapter.setPrevText(m_titles[i - 1]);
            }
            if (i < m_titles.length - 1) {
                adapter.setNextText(m_titles[i + 1]);
            }
            rv.setAdapter(adapter);
            if (adapter instanceof CompanySearchAdapter) {
                ((CompanySearchAdapter) adapter).setPattern(filterPattern);
            }
            m_views.add(rv);
        }
        viewPager.setAdapter(this);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so an identity comparison is enough to
        // match it.
        return view == object;
    }
}
