/*
 * Base presenter for the portfolio table. It holds the PortfolioBaseLogic that a subclass sets and
 * ties the table lifecycle to it: attach starts it, detach stops it, and clearing the table holder
 * disposes its partitions. Subscribe and unsubscribe map to key changes, and onRefresh2 and
 * setViewportEnabled are empty hooks for subclasses.
 */
package atws.activity.portfolio;

import atws.activity.base.BaseActivity;
import atws.shared.portfolio.PortfolioBaseLogic;
import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.TableHolder;
import app.ui.base.ItemCallbacks;

public abstract class PortfolioSubscriptionBase extends PortfolioTablePresenter implements ItemCallbacks {

    private PortfolioBaseLogic subscription;

    protected PortfolioBaseLogic getSubscription() {
        return subscription;
    }

    /**
     * This must be called before attach, detach, setListener(null) or setViewportPosition, since
     * those use the field directly. PortfolioModel calls it in its constructor.
     */
    protected void setSubscription(PortfolioBaseLogic subscription) {
        this.subscription = subscription;
    }

    public PortfolioSubscriptionBase(PortfolioAdapter model) {
        super(model);
    }

    @Override
    public void setBusy(boolean busy) {
        // The listener is assumed to be a PortfolioTableSection. The busy state is forwarded as a
        // viewport sync request, and is ignored when there is no listener.
        PortfolioTableSection table = (PortfolioTableSection) getListener();
        if (table != null) {
            table.syncViewport(busy);
        }
    }

    public void setViewportPosition(int rowsOffset, boolean userRefresh) {
        subscription.setFirstRow(rowsOffset, userRefresh);
    }

    @Override
    public void onAttach() {
        subscription.start();
    }

    @Override
    public void onDetach() {
        // The base detach runs before the subscription is stopped.
        super.onDetach();
        subscription.stop();
    }

    @Override
    public void setListener(TableHolder tableHolder) {
        super.setListener(tableHolder);
        // table holder removed: dispose the partitions
        if (tableHolder == null) {
            subscription.disposePartitions();
        }
    }

    @Override
    public void subscribe() {
        getSubscription().onKeysChanged();
    }

    public void onSubscribe() {
        getSubscription().refreshKeysIfChanged();
    }

    public void onRefresh2() {}

    @Override
    public void onRefresh() {
        BaseActivity.notifyOnData();
    }

    @Override
    public PausableTableModel getPortfolio() {
        return this;
    }

    @Override
    public void unsubscribe() {
        getSubscription().refreshKeys();
    }

    public void setViewportEnabled(boolean enabled) {}
}
