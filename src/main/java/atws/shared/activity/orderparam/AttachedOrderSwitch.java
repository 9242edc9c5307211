/*
 * A switch row that shows and edits an attached-order display state, kept in step with a companion
 * toggle and a panel. The value is an AttachOrderDisplay whose status follows the switch: checked
 * means an attached order and unchecked means displayed controls. A click on the row is passed on
 * to the switch, and each click reports the new checked state to the listener. When a model
 * supplies an attached state, the toggle is expanded so the controls are shown.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import app.order.AttachOrderDisplay;
import app.order.AttachOrderDisplay.DisplayStatus;
import app.order.OrderChangeType;
import app.order.OrderType;
import app.order.QuoteView;

public class AttachedOrderSwitch extends ProfitStopControl {

  private final SwitchCompat switchView;
  private final View panel;
  private final DisplayToggle toggle;

  @Override
  public void setValue(Object value) {
    setOrderState((AttachOrderDisplay) value);
  }

  @Override
  protected String formatValue(Object value) {
    return orderStateName((AttachOrderDisplay) value);
  }

  @Override
  public Object getValueNow() {
    return getOrderState();
  }

  public AttachedOrderSwitch(View rootView, int viewId, View panel, DisplayToggle toggle, Activity activity, EditRow.ValueListener listener, DropDownBase<OrderType> orders) {
    super(rootView, activity, listener, orders);
    this.toggle = toggle;
    switchView = (SwitchCompat) rootView.findViewById(viewId);
    // A change of checked state rewrites the status of the current value in place rather than
    // replacing the value.
    switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ((AttachOrderDisplay) getValue()).setStatus(isChecked ? DisplayStatus.ATTACHED_ORDER : DisplayStatus.DISPLAYED_CONTROLS);
      }
    });
    switchView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only clicks notify the listener; setChecked called from code fires the checked-change
        // listener but not this one.
        getListener().onValueChanged(AttachedOrderSwitch.this, switchView.isChecked());
      }
    });
    rootView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // forward the row click to the switch
        switchView.performClick();
      }
    });
    this.panel = panel;
    // Starts with hidden controls and no attached data, so the checked-change listener has a value
    // to update.
    setOrderState(new AttachOrderDisplay(DisplayStatus.HIDDEN_CONTROLS, null));
  }

  public boolean isSwitchChecked() {
    return switchView.isChecked();
  }

  @Override
  public void setValid(boolean v) {
    super.setValid(v);
    AttachOrderDisplay state = getOrderState();
    // An attached state is reset to hidden whenever validity is set, and setOrderState then
    // unchecks the switch.
    if (state.getStatus() == DisplayStatus.ATTACHED_ORDER) {
      state.setStatus(DisplayStatus.HIDDEN_CONTROLS);
      setOrderState(state);
    }
  }

  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    panel.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  @Override
  public void refreshVisibility() {
    super.refreshVisibility();
    // The row is shown only when the parent rules allow it and the toggle reports its controls as
    // shown.
    setVisible(isVisible() && toggle.isShown());
  }

  protected String orderStateName(AttachOrderDisplay value) {
    return value.toString();
  }

  public AttachOrderDisplay getOrderState() {
    return (AttachOrderDisplay) getValue();
  }

  public void setOrderState(AttachOrderDisplay state) {
    if (state == null) {
      state = new AttachOrderDisplay(DisplayStatus.HIDDEN_CONTROLS, null);
    }
    super.setValue(state);
    DisplayStatus status = state.getStatus();
    switchView.setChecked(status.isAttached());
    // setChecked fires the checked-change listener, which rewrites the status to attached or
    // displayed; this line restores the incoming status, so that HIDDEN_CONTROLS stays hidden
    // instead of becoming DISPLAYED_CONTROLS.
    state.setStatus(status);
  }

  @Override
  public void applyModel(Object value) {
    super.applyModel(value);
    Object extra = extractState((QuoteView) value);
    AttachOrderDisplay orderState;
    if (extra instanceof String) {
      orderState = AttachOrderDisplay.restore((String) extra);
    } else if (extra instanceof AttachOrderDisplay) {
      orderState = (AttachOrderDisplay) extra;
    } else {
      orderState = null;
    }
    // A missing state is applied, as hidden, only to rows that are not editable; an editable row
    // keeps its current state.
    if (orderState != null || !isEditable()) {
      setOrderState(orderState);
      if (orderState != null && orderState.getStatus().isAttached()) {
        toggle.setExpanded(true);
      }
    }
  }

  protected Object extractState(QuoteView value) {
    // Returns null here, so applyModel only resets rows that are not editable unless a subclass
    // supplies a state.
    return null;
  }

  @Override
  public boolean handleEvent(OrderChangeType eventType) {
    // Price-cap changes are not handled; all other events are.
    return !OrderChangeType.isPriceCapChange(eventType);
  }
}
