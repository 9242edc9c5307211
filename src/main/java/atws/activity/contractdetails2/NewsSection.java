/*
 * Concrete news section for the contract details screen. Its news fragment comes from the details
 * context's subscription, and show-more opens the full news list for the contract. The holder it
 * creates binds the layout's news_list view to a NewsListLogic whose adapter is a
 * ContractDetailsNewsAdapter. That holder exists only when the hosting activity is a
 * ContractDetailsActivity2; otherwise createHolder returns null and the base class's list and
 * dialog accessors return null.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import atws.activity.news.NewsListActivity;
import atws.app.R;
import atws.shared.news.BaseNewsFragment;
import atws.shared.news.ContractActions;
import atws.shared.news.NewsController;
import atws.shared.news.NewsHeadlineAdapter;
import atws.shared.news.NewsListLogic;
import atws.shared.news.NewsStorageProvider;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.util.UiUtils;
import app.control.ContractRecord;
import app.prompt.ContractInfo;

public class NewsSection extends ContractDetailsNewsSectionBase {
    public static CdSectionWrapperId newsPersistentConfig = CdSectionWrapperId.NEWS;

    NewsSection(ViewGroup parent, ContractDetailsContext contractDetailsContext, ContractInfo contractInfo) {
        super(newsPersistentConfig, parent, contractDetailsContext, R.layout.contract_details_2_news_section, contractInfo);
    }

    @Override
    protected ContractActions createHolder() {
        final Activity activity = getDetailsContext().activity();
        // Any other activity type yields no holder, so the section shows no list adapter.
        return activity instanceof ContractDetailsActivity2 ? new NewsTableHolder((ContractDetailsActivity2) activity) : null;
    }

    @Override protected void onShowMoreClick() {
        Activity activity = getDetailsContext().activity();
        ContractRecord record = getDetailsContext().record();
        // The title is the section caption, a space, and the symbol as returned by
        // appendSecTypeIfMatch for the record's security type.
        final String newsSectionTitle = newsPersistentConfig.getCaption() + " " + UiUtils.appendSecTypeIfMatch(record.getSymbol(), record.getSecType());
        // The intent asks for the news type list of the record's contract id, under the title
        // built above.
        Intent intent = NewsListActivity.startIntent(activity, BaseNewsFragment.NewsType.NEWS, record.getConId(), newsSectionTitle);
        intent.putExtra("atws.activity.transparent", true);
        activity.startActivity(intent);
    }

    @Override
    protected BaseNewsFragment getSubscription3() {
        // The same news subscription also serves as the holder's news storage.
        return getDetailsContext().getSubscription().getNewsSubscription();
    }

    // Binds the section's news list views to the news logic
    private class NewsTableHolder extends BaseContractActions {
        NewsTableHolder(ContractDetailsActivity2 activity) {
            super(activity);
            setListView((ListView) activity.findViewById(R.id.news_list));
            // The anonymous logic overrides only createAdapter, so the list gets a
            // ContractDetailsNewsAdapter built for this activity and this holder.
            setContentProvider(new NewsListLogic(this) {
                @Override
                protected NewsHeadlineAdapter createAdapter(Activity activity, NewsController controller, ContractActions contractActions) {
                    return new ContractDetailsNewsAdapter(((ContractDetailsActivity2)activity), controller, contractActions);
                }
            });
        }

        @Override
        public NewsStorageProvider getNewsStorage() {
            return getDetailsContext().getSubscription().getNewsSubscription();
        }

        @Override
        public View getNewsContainer() {
            // Container and label are looked up in the activity on each call rather than cached.
            return getActivity().findViewById(R.id.news_container);
        }

        @Override
        public TextView getNewsLabel() {
            return (TextView) getActivity().findViewById(R.id.news_label);
        }

        @Override
        public int getTickersDialogId() {
            return 66;
        }

        @Override
        public int getPdfDialogId() {
            return 65;
        }
    }
}
