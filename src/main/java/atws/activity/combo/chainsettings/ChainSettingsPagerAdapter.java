/*
 * Presents the tab array to the ViewPager. Each page is the view its tab inflates, added to the
 * container and returned as the page key, so isViewFromObject can compare by identity and
 * destroyItem can remove the key directly. Page titles come from each tab's title resource.
 */
package atws.activity.combo.chainsettings;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.localization.AppResources;

public class ChainSettingsPagerAdapter extends PagerAdapter {
    private ChainSettingsTab[] m_data;
    private Context m_context;

    ChainSettingsPagerAdapter(Context context, ChainSettingsTab[] data) {
        m_context = context;
        m_data = data;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup view = m_data[position].inflate(m_context);
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return m_data.length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return AppResources.getString(m_data[position].getTitleId());
    }
}
