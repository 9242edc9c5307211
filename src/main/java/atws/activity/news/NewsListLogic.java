/*
 * News list fragment logic for one news source contract and an optional news category. The table
 * model is set up in the constructor after both are stored. Attaching or unbinding a host also
 * binds or unbinds that NewsListFragment's table, so every host must be of that type.
 */
package atws.activity.news;

import app.control.ContractRecord;
import app.prompt.ContractSpec;
import app.table.TableModel;
import atws.activity.base.ActivityHost;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.news.BaseNewsFragment;

public class NewsListLogic extends BaseNewsFragment<NewsListActivity> {

    private NewsType category;

    private ContractRecord newsSource;

    @Override
    public String getIdentifier() {
        // For example, a source keyed K with category REPORTS and subscribe count 3 gives
        // "K_allR_3". Any other category, or none, gives "K_allN_3", and no source gives null.
        return newsSource != null ?
                newsSource.getKey() + (getCodePrefix() != null ? "_allR_" : "_allN_") + getSubscribeCount() :
                null;
    }

    @Override
    public ContractSpec getContractSpec() {
        return newsSource != null ? newsSource.getContractSpec(): null;
    }

    @Override
    public int getRowLimit() {
        // Returns the table model's NO_INDEX marker instead of a row count.
        return TableModel.NO_INDEX;
    }

    NewsListLogic(BaseSubscription.SubscriptionKey fragmentKey, ContractRecord newsSource, NewsType category) {
        super(fragmentKey);
        this.newsSource = newsSource;
        this.category = category;
        initTableModel();
    }

    @Override
    protected void onAttachBase(ActivityHost fragment) {
        super.onAttachBase(fragment);
        ((NewsListFragment) fragment).bindTable();
    }

    @Override
    protected void onUnbindBaseHook(ActivityHost fragment) {
        super.onUnbindBaseHook(fragment);
        ((NewsListFragment) fragment).unbindTable();
    }

    @Override
    public String getCodePrefix() {
        final String suffix;
        // Only REPORTS maps to a prefix. A null category is checked first because switching on a
        // null enum would throw.
        if (category != null) {
            switch (category) {
                case REPORTS:
                    suffix = "UR";
                    break;
                default:
                    suffix = null;
            }
        } else {
            suffix = null;
        }
        return suffix;
    }


    @Override
    public int getLoadMoreMessageId() {
        return R.string.LOAD_MORE;
    }

    @Override
    protected void onNewsSubscribed() {
    }
}
