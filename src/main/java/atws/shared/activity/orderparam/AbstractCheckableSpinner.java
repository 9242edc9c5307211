/*
 * A price editor base that also claims price-cap change events and reports its row as never valid;
 * every other event type is left to the price editor's own handling.
 */
package atws.shared.activity.orderparam;

import android.view.View;

import app.order.OrderChangeType;

import java.util.ArrayList;

public abstract class AbstractCheckableSpinner extends PriceEditor {

  public AbstractCheckableSpinner(OrderEntryDataHolder order, OrderEntryView editor, ArrayList<Double> prices, View parentView, int layout, int spinner, EditRow.ValueListener listener,
                                  int textNote, int btnLess, int btnMore, int lesserIcon, int greaterIcon, int btnMsg) {
    super(order, editor, prices, parentView, layout, spinner, listener, textNote, btnLess, btnMore, lesserIcon, greaterIcon, btnMsg);
  }

  @Override
  public boolean isEventHandled(OrderChangeType eventType) {
    // Price-cap changes are accepted here whatever the parent class would decide for them.
    if (OrderChangeType.isPriceCapChange(eventType)) {
      return true;
    } else {
      return super.isEventHandled(eventType);
    }
  }

  @Override
  public boolean isRowValid() {
    return false;
  }
}
