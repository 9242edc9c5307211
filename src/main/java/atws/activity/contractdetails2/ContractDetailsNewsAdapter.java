/*
 * Adapts the news headline list for the contract-details screen and keeps the news header in step
 * with the row count. Both data changes and refreshes call refreshHeader. It compares the count
 * with the last one applied and, when they differ, posts UI work that resizes the news table and
 * sets the header typeface.
 */
package atws.activity.contractdetails2;

import android.graphics.Typeface;
import android.widget.TextView;

import atws.shared.news.ContractActions;
import atws.shared.news.NewsController;
import atws.shared.news.NewsHeadlineAdapter;

class ContractDetailsNewsAdapter extends NewsHeadlineAdapter {
    private ContractActions newsTableListener;
    /**
     * Starts at -1 so the first refresh with any non-negative count always updates the header.
     */
    private int lastCount = -1;

    ContractDetailsNewsAdapter(ContractDetailsActivity2 activity, NewsController controller, ContractActions _newsTableListener) {
        super(activity, controller);
        this.newsTableListener = _newsTableListener;
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        refreshHeader();
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshHeader();
    }

    /**
     * The count is read on the calling thread and applied on the UI thread; lastCount changes only
     * inside the posted runnable, so several calls before it runs each post their own update.
     * Example: a count of 0 sets the header to normal weight, a count of 3 to bold.
     */
    private void refreshHeader() {
        final int count = getCount();
        if (count != lastCount) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ContractDetailsActivity2.updateNewsTableHeight(newsTableListener);
                    boolean  isEmpty = (count == 0);
                    TextView header = newsTableListener.getNewsLabel();
                    if (header != null) {
                        header.setTypeface(Typeface.create(header.getTypeface(), Typeface.NORMAL), isEmpty ? Typeface.NORMAL : Typeface.BOLD);
                    }
                    lastCount = count;
                }
            });
        }
    }

    @Override
    public boolean isHeaderVisible() {
        return true;
    }
}
