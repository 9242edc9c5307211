package atws.shared.activity.liveorders;

import android.widget.Toast;

import account.Account;
import app.orders2.BaseOrdersLogic;
import app.orders2.OrderItem;
import app.table.Row;
import atws.shared.R;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import app.core.RowFilter;
import app.order.ContractSummary;

public class LiveOrdersTab<T extends BaseOrdersLogic> extends LiveOrderBaseRow<T> {

    /**
     * Set when the tab gets attached, cleared on reset and detach.
     */
    private boolean refreshPending = false;

    /**
     * Set while the tab is attached, that is while its orders logic is subscribed.
     */
    private boolean subscribed = false;

    /**
     * Every lookup builds a new row; nothing is cached here.
     */
    @Override
    public Row resolve(final RowFilter filter, final Row key) {
         return createItem(filter, key);
    }

    @Override
    public void setFilter(String filter) { }

    /**
     * Messages of the orders logic (its errors) are shown as a toast.
     */
    @Override
    public void showMessage(String message) {
        Toast.makeText(Providers.getServiceProvider().getContext(), message, Toast.LENGTH_LONG).show();
    }

    protected long getCapabilities() {
        return 67112799L;
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void subscribe() {
        onAttach();
    }

    public void unsubscribe() {
        onDetach();
    }

    protected String getSubtitle2() {
        return null;
    }

    public OrderItem createItem(final RowFilter filter, final Row row) {
        return new LiveOrderRow((ContractSummary) filter, (OrderItem) row);
    }

    /**
     * Asks the model to refresh and clears the pending flag, whether or not it was set.
     */
    public void resetSelection() {
        ((BaseOrdersLogic) getModel()).refresh();
        refreshPending = false;
    }

    @Override
    public String getHeader() {
        return AppResources.getString(R.string.NO_ITEMS_TO_DISPLAY);
    }

    /**
     * Attaching again sets the pending flag after the update is stored.
     */
    public void applyPendingUpdate(Account a) {
        ((BaseOrdersLogic) getModel()).setPendingUpdate(a);
        onAttach();
    }

    @Override
    public void onAttach() {
        super.onAttach();
        subscribed = true;
        refreshPending = true;
    }

    @Override
    public void onDetach() {
        // Clear the pending update before detaching
        ((BaseOrdersLogic) getModel()).setPendingUpdate(null);
        super.onDetach();
        subscribed = false;
        // Reset on tab detach
        refreshPending = false;
    }

}
