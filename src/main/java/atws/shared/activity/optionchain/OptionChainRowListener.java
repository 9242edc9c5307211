package atws.shared.activity.optionchain;

import app.core.AppLog;

import atws.shared.ui.SwipeFlipper;

public final class OptionChainRowListener implements SwipeFlipper.Listener {
    private final OptionChainBridge callback;

    public OptionChainRowListener(OptionChainBridge callback) {
        this.callback = callback;
    }

    @Override
    public void onFlipped() {
        // Brings the chain to the expiry of the row now shown after a flip. A row whose strikes
        // have arrived has its page ask for its data again; for any other row the strikes are
        // requested.
        int index = callback.getSwiper().getDisplayedPage();
        DataDeliveryResult item = callback.getPageTracker().getRow(index);
        callback.selectPage(item.getExpiry());
        callback.adapter().collapse();
        if (item.needsUi()) {
            OptionChainAdapterBase ui = item.getUi();
            if (ui != null) {
                ui.resubscribe();
            } else {
                AppLog.error("NO UI - can not subscribeDisplayedRowsDelayed for " + item);
            }
        } else {
            callback.getSubscription().requestStrikes(item);
        }
    }

    @Override
    public void onRefreshRequested() {
        // A pull to refresh asks the server for a combo snapshot.
        callback.getSubscription().requestSnapshot();
    }

    @Override
    public void onFlipStarted() {
    }
}
