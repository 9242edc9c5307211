/*
 * Base class for news fragments that owns a NewsController as the table model and ties it to the
 * subscription lifecycle. A subclass must call initTableModel before subscribing. onSubscribed
 * then attaches the controller and calls the onNewsSubscribed hook. onUnsubscribe releases the
 * controller, and unregisterActivity refreshes its data after the superclass detaches the
 * activity. Filtering goes to the controller. The load-more and empty messages come from fixed
 * string ids, and the code prefix and subtitle are null unless a subclass overrides them.
 */
package atws.shared.news;

import android.app.Activity;

import app.core.AppLog;

import atws.shared.localization.AppResources;
import atws.shared.activity.base.BaseSubscription;

public abstract class BaseNewsFragment<T extends Activity> extends NewsFragmentBase<T> implements NewsStorageProvider {

    public static enum NewsType {
        NEWS, REPORTS, PORTFOLIO_NEWS
    }

    protected int getSubscribeCount() {return subscribeCount;}

    /**
     * Static, so one count is shared by every instance and subclass. It grows on each onSubscribed
     * call, even when the controller is missing, and nothing here lowers it.
     */
    private static int subscribeCount = 0;

    protected BaseNewsFragment(final BaseSubscription.SubscriptionKey subscriptionKey) {
        super(subscriptionKey);
    }

    /**
     * Must run before subscription. Until it does, onSubscribed and onUnsubscribe only log, and
     * unregisterActivity skips its refresh.
     */
    protected void initTableModel() {
        tableModel = new NewsController(this);
    }

    @Override
    public void applyFilter(String filter) {
        // Needs initTableModel to have run first, because getTableModel returns the field as-is
        // and it is null until then.
        getTableModel().setFilter(filter);
    }

    private NewsController tableModel;

    protected abstract void onNewsSubscribed();

    @Override
    protected void onSubscribed() {
        ++subscribeCount;
        // Reading the field once into a local keeps the null check and the calls that follow on
        // the same controller.
        final NewsController model = tableModel;
        if (model != null) {
            model.onAttach();
            onNewsSubscribed();
            AppLog.logWithFlag("News subscribed", true);
        } else {
            AppLog.debug("News subscribe failed. News table model is not initialized");
        }
    }

    @Override
    protected void onUnsubscribe() {
        final NewsController model = tableModel;
        if (model != null) {
            model.release();
            AppLog.logWithFlag("News unsubscribed", true);
        } else {
            AppLog.debug("News unsubscribe failed. News table model is not initialized");
        }
    }

    @Override
    protected void unregisterActivity(T activity) {
        super.unregisterActivity(activity);
        final NewsController model = tableModel;
        if (model != null) {
            model.onDataRefreshed();
        }
    }

    @Override
    public int getLoadMoreMessageId() {
        return AppResources.StringIds.LOAD_MORE_ON_CLICK;
    }

    @Override
    public int getEmptyMessageId() {
        return AppResources.StringIds.NO_NEWS;
    }

    @Override
    public NewsController getTableModel() {
        return tableModel;
    }

    /**
     * News has no code prefix; reports give theirs.
     */
    @Override
    public String getCodePrefix() {
        return null;
    }

    @Override
    public String getSubtitle() {
        return null;
    }
}
