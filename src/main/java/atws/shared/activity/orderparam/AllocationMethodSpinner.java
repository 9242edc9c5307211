/*
 * A drop-down for choosing an allocation method that converts between methods and their labels,
 * and shows itself only while the order data says allocation methods are visible. applyModel reads
 * the quote's change type and accepts either a method object or a value whose first character is a
 * method key.
 */
package atws.shared.activity.orderparam;

import android.view.View;

import account.AllocationMethod;
import app.core.AppLog;
import app.order.QuoteView;
import atws.shared.localization.AppResources.ViewIds;

import java.util.List;

public class AllocationMethodSpinner extends DropDownBase {
  private final OrderEntryDataHolder order;

  @Override
  protected Object parseText(String value) {
    return parseAllocationMethod(value);
  }

  @Override
  protected String formatValue(Object o) {
    return allocationMethodName((AllocationMethod) o);
  }

  protected Object fallbackItem(String item) {
    return fallbackAllocationMethod(item);
  }

  public AllocationMethodSpinner(OrderEntryDataHolder _order, List<AllocationMethod> allocationMethods, View parentView, EditRow.ValueListener avg) {
    super(
        _order.getViewHost(),
        allocationMethods,
        parentView,
        ViewIds.SpinnerAllocationMethod,
        ViewIds.TextViewAllocationMethodValue,
        ViewIds.SpinnerAllocationMethodLabel,
        avg);

    order = _order;
  }

  protected String allocationMethodName(AllocationMethod allocationMethod) {
    // A null method formats to null.
    return allocationMethod == null ? null : allocationMethod.getLabel();
  }

  protected AllocationMethod parseAllocationMethod(String allocationString) {
    // Empty text parses to null without reaching the label lookup.
    if (!AppLog.isEmptyText(allocationString)) {
      return AllocationMethod.fromLabel(allocationString);
    }
    return null;
  }

  @Override
  public void refreshVisibility() {
    setVisible(order.isAllocationMethodVisible());
  }

  @Override
  public void applyModel(Object value) {
    QuoteView quote = (QuoteView) value;
    Object changeType = quote.getChangeType();
    if (changeType instanceof AllocationMethod) {
      setValue((AllocationMethod) changeType);
    } else if (changeType != null) {
      // Only the first character of the value's text is used as the method key.
      setValue(AllocationMethod.fromKey(changeType.toString().charAt(0)));
    }
  }

  protected AllocationMethod fallbackAllocationMethod(String item) {
    // Every item that cannot be parsed maps to INVALID, whatever its text.
    return AllocationMethod.INVALID;
  }
}
