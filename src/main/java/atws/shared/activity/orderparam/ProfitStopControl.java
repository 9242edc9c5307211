/*
 * A base for profit-taker and stop-loss rows whose visibility depends on whether a profit or stop
 * decision is possible for the current order. A static bit mask shared by all instances records
 * the flags switched through toggleFlag. applyModel builds a flag set, from the quote's rank
 * combined with the shared flags in quote mode or from the limit and stop order types otherwise.
 * It then asks onHostEvent whether that set activates the control and refreshes visibility.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.view.View;

import app.control.ContractRecord;
import app.order.OrderType;
import app.order.OrderType2;
import app.order.QuoteView;
import app.prompt.SecType;

public class ProfitStopControl<T> extends ViewVisibilityList<T> {

  public enum ProfitStopFlag {
    PROFIT_TAKER(1),
    /**
     * Distinct bits, 1 and 2, so that both flags fit in one int.
     */
    STOP_LOSS(1 << 1);

    public final int bit;

    private ProfitStopFlag(int flag) {
      bit = flag;
    }

    public boolean matches(int flags) {
      // For example, flags 3 matches both flags and flags 2 matches only STOP_LOSS.
      return (flags & bit) > 0;
    }
  }

  /**
   * Static, so toggling a flag through one control changes what every instance sees.
   */
  private static int flags = 0;
  private boolean active;
  private final DropDownBase<OrderType> orders;

  protected boolean hasDecisionMaker() {
    return active;
  }

  public ProfitStopControl(View rootView, Activity activity, DropDownBase<OrderType> orders) {
    this(rootView, activity, EditRow.ValueListener.NO_OP, orders);
  }

  public ProfitStopControl(View rootView, Activity activity, EditRow.ValueListener listener, DropDownBase<OrderType> orders) {
    super(rootView, activity, listener);
    this.orders = orders;
  }

  public static boolean toggleFlag(ProfitStopFlag flag) {
    // XOR flips only this flag's bit: flags 1 toggled with STOP_LOSS becomes 3 and returns true,
    // and toggling again gives 1 and false.
    flags ^= flag.bit;
    return flag.matches(flags);
  }

  @Override
  public void applyModel(Object value) {
    // SBL contracts are never priced, so the control is always inactive for them.
    if (SecType.SBL.matchesCode(orders.getContractRecord().getSecTypeCode())) {
      active = false;
    } else {
      if (isQuoteMode()) {
        QuoteView quote = (QuoteView) value;
        Integer rank = quote.getRank();
        int newFlags = flags;
        if (rank != null) {
          // The rank is OR-ed in as raw bits on a local copy, so the shared flags stay unchanged.
          newFlags |= rank.intValue();
        }
        active = onHostEvent(newFlags);
      } else {
        // For example, items LIMIT and STOP give 3, while a list with neither gives 0, which
        // leaves the control inactive under the default onHostEvent.
        int onlyFlags = 0;
        for (OrderType order : orders.getItems()) {
          if (order.getTypeCode() == OrderType2.LIMIT) {
            onlyFlags |= ProfitStopFlag.PROFIT_TAKER.bit;
          } else if (order.getTypeCode() == OrderType2.STOP) {
            onlyFlags |= ProfitStopFlag.STOP_LOSS.bit;
          }
        }
        active = onHostEvent(onlyFlags);
      }
    }
    refreshVisibility();
  }

  /**
   * The order types come from an order entry form with order data, so the quote of that order
   * decides.
   */
  protected boolean isQuoteMode() {
    return orders.getContractRecord() != ContractRecord.EMPTY;
  }

  protected boolean onHostEvent(int aFlags) {
    // By default any set bit activates the control; subclasses may override this rule.
    return aFlags > 0;
  }

  @Override
  public void refreshVisibility() {
    // Shown only while the control is active and its label is not visible.
    setVisible(hasDecisionMaker() && !isLabelVisible());
  }
}
