/*
 * Adds UI feedback calls (message, busy state, clear, update) to an item host that also serves as
 * a portfolio holder.
 */
package app.ui.base;

public interface ItemCallbacks extends atws.shared.activity.partitions.CashRowIntro.PortfolioHolder, ItemHost
{
    void showMessage(String error, int focus);

    void setBusy(boolean busy);

    void clear();

    void update();

    /**
     * It only calls post, so the two behave the same.
     */
    default void post2(Runnable r) {
        post(r);
    }
}
