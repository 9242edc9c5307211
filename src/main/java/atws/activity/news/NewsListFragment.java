/*
 * Shows a news list, either the shared one or one tied to a contract record and news type taken
 * from the fragment arguments. A NewsListLogic built in onViewCreatedGuarded supplies the rows,
 * dialogs and article opening. The arguments also choose the subscription key, so the record is
 * resolved before the subscription is fetched or created. The scroll position is saved both to the
 * state bundle and to the activity intent, and it is restored from the intent on resume.
 */
package atws.activity.news;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.core.AppLog;

import atws.activity.webdrv.RestWebAppDescriptor;
import atws.activity.webdrv.WebAppType;
import atws.activity.webdrv.restapiwebapp.WebAppUrlParams;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.base.BaseSubscription.SubscriptionKey;
import atws.shared.news.BaseNewsFragment.NewsType;
import atws.shared.news.ContractActions;
import atws.shared.news.NewsStorageProvider;
import atws.shared.ui.table.TableHolder;
import atws.shared.util.ScrollPositionHelper;
import atws.ui.table.TableListFragment;

import app.prompt.ContractSpec;
import app.control.Control;
import app.control.ContractRecord;

public class NewsListFragment extends TableListFragment<NewsListLogic> {

    private ListView m_listView;
    private NewsListLogic m_subscription;
    /**
     * This is the list logic from the shared package, distinct from the NewsListLogic subscription
     * above. It is null until onViewCreatedGuarded, and the dialog callbacks check for that.
     */
    private atws.shared.news.NewsListLogic m_logic;
    private ContractRecord m_record;
    private View m_contentView;
    private ScrollPositionHelper m_viewPortRestoreLogic;

    /**
     * Returns null for null extras or an empty id; otherwise returns what the account data holder
     * finds, which may also be null.
     */
    static ContractRecord locateRecordByServerId(Bundle extras) {
        if (extras != null) {
            String newsRecordServerId = extras.getString("atws.activity.news.record.server.id");
            if (AppLog.isNotEmpty(newsRecordServerId)) {
                return Control.getInstance().getAccountDataHolder().findRecord(newsRecordServerId);
            }
        }
        return null;
    }

    @Override
    protected TableHolder adapter() {
        return m_logic.getAdapter();
    }

    @Override
    public SubscriptionKey createSubscriptionKey() {
        // Without both a mode and a record the shared news-list key is used. For example, caption
        // IBM and mode PORTFOLIO_NEWS give
        // "atws.activity.news.NewsListActivity_IBM_PORTFOLIO_NEWS", so each record and mode keeps
        // its own subscription.
        if (viewMode() == null || m_record == null) {
            return SubscriptionManager.newsListKey;
        }
        String activityShortName = NewsListActivity.class.getName();
        String recordName = m_record.getCaption();
        String modeStr = viewMode().name();
        return new SubscriptionKey(activityShortName + "_" + recordName + "_" + modeStr);
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_contentView = inflater.inflate(R.layout.abstract_list_new, container, false);
        return m_contentView;
    }

    @Override
    protected void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        m_listView = getList();

        m_viewPortRestoreLogic = new ScrollPositionHelper(m_listView);
        m_viewPortRestoreLogic.restoreViewport(savedInstanceState);

        // Must run before getSubscription, because createSubscriptionKey reads m_record; a
        // subscription created earlier would get the shared key.
        m_record = locateRecordByServerId(getArguments());
        // Locates or creates the subscription now, so it exists before the logic below asks for
        // news storage.
        getSubscription();

        m_logic = new atws.shared.news.NewsListLogic(new ContractActions() {
            @Override
            public NewsStorageProvider getNewsStorage() {
                return NewsListFragment.this.getSubscription();
            }

            @Override
            public void showDialog(int id) {
                getActivity().showDialog(id);
            }

            @Override
            public Activity getActivity() {
                return NewsListFragment.this.getActivity();
            }

            @Override
            public ListView getListView() {
                return NewsListFragment.this.getList();
            }

            @Override
            public View getNewsContainer() {
                return m_contentView;
            }

            @Override
            public TextView getNewsLabel() {
                return (TextView) m_contentView.findViewById(R.id.news_label);
            }

            @Override
            public atws.shared.news.NewsListLogic getContentProvider() {
                return m_logic;
            }

            @Override
            public void onItemClick(View view, int position) {

            }

            // These ids come back to the logic through createDialog and updateDialogAdapter in the
            // dialog callbacks below.
            @Override
            public int getPdfDialogId() {
                return 66;
            }

            @Override
            public int getTickersDialogId() {
                return 65;
            }

            @Override
            public void showNews(Intent intent) {
                // The web-app reader is used only when clearHalted returns true and a news-reader
                // descriptor with a REST config exists. Otherwise the original intent and its
                // extras go to NewsDetailsActivity.
                if (Control.getInstance().stopAuth().clearHalted()) {
                    RestWebAppDescriptor descriptor = RestWebAppDescriptor.byType(WebAppType.NEWS_READER);
                    if (descriptor != null && descriptor.getRestConfig() != null) {
                        String newsId = intent.getStringExtra("atws.act.order.orderId");
                        String tickers = intent.getStringExtra("atws.activity.title");

                        // Article id and title are set on the copy returned by copy(), not on the
                        // descriptor's config itself.
                        WebAppUrlParams params = descriptor.getRestConfig().copy();
                        params.setNewsId(newsId);
                        params.setTitle(tickers);
                        params.setConid(Integer.MAX_VALUE);
                        intent = RestWebAppNewsDetailsActivity.createNewsDetailsIntent(getContext(), params);
                    } else {
                        intent.setClass(getContext(), NewsDetailsActivity.class);
                    }
                } else {
                    intent.setClass(getContext(), NewsDetailsActivity.class);
                }

                startActivity(intent);
            }

            @Override
            public ContractSpec getRecordData() {
                return null;
            }
        });
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {

    }

    @Override
    protected void onViewStateRestoredGuarded(Bundle savedInstanceState) {
        super.onViewStateRestoredGuarded(savedInstanceState);
        // List logic state is restored after the base class restores the view state, and again on
        // resume.
        m_logic.restoreState();
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);

        m_logic.saveState();

        if (m_viewPortRestoreLogic != null) {
            m_viewPortRestoreLogic.saveViewport(outState);
            m_viewPortRestoreLogic.saveViewportToIntent(getActivity().getIntent());
        }
    }

    @Override
    protected int listId() {
        return R.id.live_orders_list;
    }

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();

        m_logic.restoreState();

        // Posted so the restore runs later on the UI thread, after the pending list layout, rather
        // than inside onResume.
        m_listView.post(new Runnable() {
            @Override
            public void run() {
                // Reads the viewport from the activity intent, where onSaveInstanceGuarded writes it.
                m_viewPortRestoreLogic.restoreViewport(getActivity().getIntent().getExtras());
            }
        });
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // The logic is asked first, and null passes the id to super; before onViewCreatedGuarded
        // m_logic is null, so every id goes to super.
        final Dialog d = m_logic != null ? m_logic.createDialog(id) : null;
        return d == null ? super.onCreateDialog(id, args) : d;
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
        if (m_logic != null) {
            m_logic.updateDialogAdapter(id, dialog);
        }
        return super.onPrepareDialog(id, dialog, bundle);
    }

    @Override
    public NewsListLogic getSubscription() {
        // Cached lazily: first a subscription found by locateSubscription, otherwise a new one
        // built from the current key, record and mode.
        if (m_subscription == null) {
            m_subscription = locateSubscription();
        }

        if (m_subscription == null) {
            m_subscription = new NewsListLogic(createSubscriptionKey(), m_record, viewMode());
        }

        return m_subscription;
    }

    /**
     * Once set to a non-null value, later getSubscription calls return it without any lookup.
     */
    public void setSubscription(NewsListLogic subscription) {
        m_subscription = subscription;
    }

    /**
     * Parses the mode argument by enum name. For example "PORTFOLIO_NEWS" gives that constant,
     * while an empty or unknown value gives null, which makes createSubscriptionKey use the shared
     * key.
     */
    private NewsType viewMode() {
        final Bundle bundle = getArguments();
        // Missing arguments are treated as a missing mode.
        final String modeStr = bundle != null ? bundle.getString("atws.activity.newslistactivity.mode") : null;

        if (AppLog.isNotEmpty(modeStr)) {
            try {
                return NewsType.valueOf(modeStr);
            } catch (IllegalArgumentException e) {
                AppLog.debug("NewsListFragment. Unknown view mode. Mode: " + modeStr);
            }
        }

        return null;
    }
}
