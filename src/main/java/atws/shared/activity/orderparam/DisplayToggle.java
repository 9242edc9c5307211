/*
 * A row that switches between a hidden and a displayed attached-order state, held as two fixed
 * state objects chosen by the shown flag. A click on the row switches to displayed and notifies
 * the listener, and the row hides itself while the controls are shown.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.view.View;

import app.order.AttachOrderDisplay;
import app.order.AttachOrderDisplay.DisplayStatus;
import app.order.OrderChangeType;

public class DisplayToggle extends ProfitStopControl {

  private boolean shown;
  private AttachOrderDisplay hiddenState;
  private AttachOrderDisplay displayedState;

  @Override
  public void setValue(Object value) {
    applyState((AttachOrderDisplay) value);
  }

  @Override
  public Object getValueNow() {
    return getState();
  }

  public DisplayToggle(View rootView, Activity activity, EditRow.ValueListener listener, DropDownBase orders) {
    super(rootView, activity, listener, orders);
    hiddenState = new AttachOrderDisplay(DisplayStatus.HIDDEN_CONTROLS, null);
    displayedState = new AttachOrderDisplay(DisplayStatus.DISPLAYED_CONTROLS, null);
    rootView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onToggleClicked();
      }
    });
  }

  private void onToggleClicked() {
    applyState(displayedState);
    getListener().onValueChanged(this, shown);
  }

  public boolean isShown() {
    return shown;
  }

  @Override
  public void setValid(boolean v) {
    super.setValid(v);
    // Becoming valid clears shown, while becoming invalid keeps it: v=true gives false, and
    // v=false keeps the old value.
    shown = !v & shown;
  }

  public AttachOrderDisplay getState() {
    return shown ? displayedState : hiddenState;
  }

  public void setExpanded(boolean expand) {
    applyState(expand ? displayedState : hiddenState);
  }

  public void applyState(AttachOrderDisplay state) {
    if (state != null) {
      // Every status other than HIDDEN_CONTROLS counts as shown, and a null state counts as
      // hidden.
      switch (state.getStatus()) {
        case HIDDEN_CONTROLS:
          shown = false;
          break;
        default:
          shown = true;
          break;
      }
    } else {
      shown = false;
    }
    // The toggle row itself is visible only while the controls are hidden.
    setVisible(!shown);
  }

  @Override
  public boolean handleEvent(OrderChangeType eventType) {
    return !OrderChangeType.isPriceCapChange(eventType);
  }

  @Override
  public boolean isEditable() {
    return false;
  }
}
