package atws.activity.portfolio;

import atws.shared.ui.table.PausableTableModel;
import atws.shared.ui.table.TableHolder;

/**
 * Table model that passes actions to its table holder when one is attached and does nothing when
 * none is. It also keeps the controller that owns it.
 */
public abstract class PortfolioTablePresenter extends PausableTableModel {

    /**
     * Set through setController. The field stays null until then, and update does nothing while it is
     * null.
     */
    PortfolioController controller;

    public void setController(PortfolioController actkey) {
        controller = actkey;
    }

    public PortfolioTablePresenter(PortfolioAdapter dataViewImpl) {
        super(dataViewImpl);
    }


    public void clear() {
        TableHolder listener = getListener();
        if (listener != null) {
            listener.sortRows();
        }
    }

    public void showMessage(String msg, int code) {
        TableHolder listener = getListener();
        if (listener != null) {
            listener.showMessage(msg, code);
        }
    }

    public void refresh() {
        PortfolioAdapter listener = (PortfolioAdapter) getListener();
        if (listener != null) {
            // The column layout version is bumped so cells built under the old layout get rebuilt;
            // the sort state stays, so a second tap on the sorted column reverses it.
            listener.getColumnLayout().incrementVersion();
        }
    }

    public void update() {
        PortfolioController controller = this.controller;
        if (controller != null) {
            // Any update from the model is proof of life, so a pending finish of the activity is
            // cancelled.
            controller.cancelFinishHandler();
        }
    }


    public abstract void subscribe();

    public abstract void unsubscribe();
}
