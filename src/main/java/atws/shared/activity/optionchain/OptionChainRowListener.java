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
        // Brings the chain to the expiry of the row now shown after a flip. A row that still needs
        // UI subscribes on a delay; any other row is passed to the dispatcher.
        int index = callback.getSelection().getIndex();
        DataDeliveryResult item = callback.getRowModel().getRow(index);
        callback.setExpiry(item.getExpiry());
        callback.getChainView().clearSelection();
        if (item.needsUi()) {
            Base64Codec ui = item.getUi();
            if (ui != null) {
                ui.subscribeDelayed();
            } else {
                AppLog.error("NO UI - can not subscribeDisplayedRowsDelayed for " + item);
            }
        } else {
            callback.getDispatcher().dispatch(item);
        }
    }

    @Override
    public void onRefreshRequested() {
        // A pull to refresh asks the server for a combo snapshot.
        callback.requestSnapshot();
    }

    @Override
    public void onFlipStarted() {
    }
}
