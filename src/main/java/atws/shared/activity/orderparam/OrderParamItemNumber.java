/*
 * Wheel-based number editor for the order's display size, in which null and zero appear as special
 * texts instead of digits. Text becomes a value through parseValue, which maps blank input or the
 * show-all text to null and the hidden text to 0. A value becomes text through specialText, which
 * also shows Double.MAX_VALUE as a single space. Special texts are displayed as the edit field's
 * hint over an empty field, and getInputText reads the hint back when the field is empty. Updates
 * are clamped to the order's adjusted quantity, which also bounds the stepper.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import app.core.AppLog;
import app.order.FieldKey;
import app.order.OrderRulesResponse;
import app.order.OrderType;
import app.order.QuoteView;
import atws.shared.localization.AppResources;
import atws.shared.activity.wheeleditor.DoubleWheelEditor;
import atws.shared.activity.wheeleditor.DropDownWheelEditor;
import atws.shared.activity.wheeleditor.NumericWheelDialog;
import atws.shared.activity.wheeleditor.PriceWheelDialog;
import atws.shared.ui.component.TickScale;
import atws.shared.util.UiUtils;
import messages.fields.MessageFields;

import java.util.ArrayList;

/**
 * Order param number which works with the special values "Show All" or "Hidden":
 *  "Show All" maps to null
 *  "Hidden" maps to 0 
 */
public class OrderParamItemNumber extends DoubleWheelEditor {

  /**
   * Both texts are resolved once, when the class is initialised.
   */
  final public static String showAllText = atws.shared.localization.AppResources.getString(AppResources.StringIds.SHOW_ALL);
  final public static String hiddenText = atws.shared.localization.AppResources.getString(AppResources.StringIds.HIDDEN);

  public OrderParamItemNumber(OrderEntryDataHolder holder, Activity activity, ArrayList<Integer> items, View parent, final int initialValue,
      EditRow.ValueListener valueListener) {
    // Passes Integer.MAX_VALUE as the upper bound; the container is null when the holder has no
    // order view.
    super(holder.getOrderView()!=null?holder.getOrderView().getContainer():null, holder, activity, items, parent, Integer.MAX_VALUE, initialValue, 
        AppResources.ViewIds.DisplayDropDown, AppResources.ViewIds.DisplayEditor, AppResources.ViewIds.DisplayMinus, AppResources.ViewIds.DisplayPlus, valueListener);
    getEditText().setHintTextColor( UiUtils.resolveThemeColor( activity, AppResources.ColorIds.primary_text ) );
    // No fraction digits are forced, so whole sizes format without decimals.
    getFormatter().setMinimumFractionDigits(0);
  }

  @Override
  public FieldKey getFieldKey() {
    return OrderEntryDataHolder.DISPLAY_SIZE_PARAM;
  }

  @Override
  public Double parseValue(String text) {
    final String trimmed = trimValue(text);
    // Blank input (also the single space shown for Double.MAX_VALUE) or the "Show All" text means
    // null, and the "Hidden" text means 0, matching specialText.
    if (AppLog.isNullOrEmpty(trimmed.trim()) || AppLog.areEqual(trimmed, showAllText.trim())) {
      return null;
    }
    
    if (AppLog.areEqual(trimmed, hiddenText.trim())) {
      return (double) 0;
    }
    // Any other text is parsed as a number by the superclass.
    return super.parseValue(trimmed);
  }

  @Override
  public Object parseText(String text) {
    return parseValue(text);
  }
  
  @Override
  public void assignValue(Object model) {
    setValue((Double) model);
  }

  @Override
  public Object getValueNow() {
    return getCurrentValue();
  }
  
  public Double getCurrentValue() {
    // Round-trips the stored value through its text, so the result matches what the field shows:
    // for example, MAX_VALUE formats to a space, which parses back to null.
    return parseValue(formatValue((Double) getValue()));
  }
  
  public void setValue(Double value) {
    if (TickScale.isFractional(value)) {
      Double step = getStep();
      // When TickScale reports the value as fractional, it is truncated to a whole multiple of the
      // step: with step 100, the value 250.5 gives (int)2.505 = 2, so 200.
      value = (int) (value / step) * step;
    }
    super.assignValue(value);
  }
  
  @Override
  protected void setNumericInput(EditText editText) {
    if (editText != null) {
      // Restricts the keyboard to digits.
      editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
  }

  @Override
  protected String formatItem(Object value) {
    return formatValue2((Double) value);
  }

  protected String formatValue2(Double value) {
    String retValue = specialText(value);
    if (retValue == null) {
      // Drop-down items show whole numbers, so 300.0 is listed as "300".
      retValue = value != null ? "" + value.intValue() : null;
    }
    return retValue;
  }

  @Override
  public String formatValue ( Double value ) {
    String retValue = specialText (value );
    if( retValue == null ) retValue = super.formatValue(value);
    return retValue;
  }

  @Override
  public String formatValue(Object value) {
    return formatValue((Double) value);
  }

  protected boolean isEmptyValue(Double value) {
    return value == null || isValidValue(value);
  }

  protected boolean isEmptyItem(Object value) {
    return isEmptyValue((Double) value);
  }

  private String specialText(Double value) {
    String retValue = null;
    // The checks run in order: null first, then zero, then MAX_VALUE; any other value has no
    // special text and returns null.
    if (value == null) {
      retValue = showAllText;
    } else if (value.doubleValue() == 0) {
      retValue = hiddenText;
    } else if (value.doubleValue() == Double.MAX_VALUE) {
      retValue = " ";
    }
    return retValue;
  }

  @Override
  protected void setDisplayText(String newText) {
    // A special text is shown as a hint over an emptied field, so typing starts from a blank
    // field.
    if (AppLog.areEqual(newText, showAllText) || AppLog.areEqual(newText, hiddenText) || AppLog.areEqual(newText, " ")) {
      EditText editText = getEditText();
      editText.setText(null);
      editText.setHint(newText);
      refreshLabel();
    } else {
      super.setDisplayText(newText);
    }
  }

  protected void onInputCleared() {
    refreshLabel();
  } 
  
  @Override
  protected String getInputText() {
    EditText editor = getEditText();
    String text = editor.getText().toString();
    CharSequence hint = editor.getHint();
    // An empty field that has a hint reports the hint, so a special value displayed as a hint
    // reads back as that value.
    if (AppLog.isNullOrEmpty(trimValue(text)) && hint != null && !AppLog.isNullOrEmpty(hint.toString())) {
      return hint.toString();
    }
    return super.getInputText();
  }

  @Override
  public void applyModel(Object model) {
    // The model must be a QuoteView. Its bid price may be a Double or a String, and a blank or
    // unparsable string becomes null, shown as the show-all text.
    Object q = ((QuoteView)model).getBidPrice();
    if( q instanceof Double ) {
      setValue((Double)q);
    } else {
      try {
        Double qq = AppLog.isNotEmpty((String)q) ? Double.valueOf(Double.parseDouble((String)q)) : null;
        setValue(qq);
      }catch(NumberFormatException e) {
        setValue((Double)null);
      }
    }
  }

  @Override
  public void onDismiss() {
    OrderEntryDataHolder holder = getParams();
    OrderType orderType = holder != null ? holder.getOrderTypeSelection() : null;
    // The field is visible only for delta order types whose price is not editable; a null holder
    // gives a null order type, and the short circuit keeps holder from being used.
    boolean visible = (orderType != null && orderType.isDelta()) && !holder.isPriceEditable();
    setVisible(visible);
  }
  
  @Override
  protected void onValueSelected(String text) {
    Double oldValue = (Double) getValue();
    // An empty entry falls back to the displayed hint, so confirming a special value keeps it.
    if (AppLog.isNullOrEmpty(text)) {
      CharSequence hint = getEditText().getHint();
      if (hint != null && !AppLog.isNullOrEmpty(hint.toString())) {
        text = hint.toString();
      }
    }
    Double newValue = parseValue(text);
    // A parsed value that fails validation is replaced by the previous value.
    if (!isValidValue(newValue)) {
      newValue = oldValue;
    }
    setClampedValue(newValue);
  }

  @Override
  public void updateValue(Object value) {
    setClampedValue((Double) value);
  }

  public void setClampedValue (Double newValue) {
    Double mx = getParams().getAdjustedQuantity();
    // A non-null value other than MAX_VALUE that exceeds the adjusted quantity is rejected and the
    // current value kept. For example, with quantity 500, the value 600 is rejected and 500
    // passes; the negated comparison also rejects NaN.
    if (mx != null && newValue != null && newValue.doubleValue() != Double.MAX_VALUE && !(mx.doubleValue() >= newValue.doubleValue())) {
      newValue = (Double) getValue();
    }
    super.updateValue(newValue);
  }

  public String getCurrentText() {
    final Double val = getCurrentValue();
    // Null and MAX_VALUE both display as the show-all text.
    if( val == null || val.doubleValue() == Double.MAX_VALUE ) {
      return formatValue(null);
    } else {
      return formatValue(val);
    }
  }
  
  @Override
  protected NumericWheelDialog createDialog(Activity activity, Intent intent, PriceWheelDialog.SelectionListener listener, ViewGroup container, View parent) {
    return new DropDownWheelEditor(activity, intent, listener, container, this, parent);
  }

  @Override
  protected TickScale prepareStepper(Double value) {
    Double qSizeInc = getStep();
    // The step is rounded and raised to at least 1: a step of 0.4 rounds to 0 and becomes 1. The
    // pivot counts steps, so the value 250 with step 100 gives round(2.5) = 3; a null or invalid
    // value pivots at 0.
    double stepSize = Math.max (Math.round(qSizeInc.doubleValue()), 1L);
    double tempPivot = value != null && isValidValue(value) ? Math.round(value.doubleValue() / qSizeInc.doubleValue()) : 0L;
    // The end is the rounded adjusted quantity; with no known quantity, as in setClampedValue, the
    // stepper has no upper end.
    Double mx = getParams().getAdjustedQuantity();
    return getStepper().setPivot(Double.valueOf(tempPivot)).setStep(stepSize).setStart(stepSize).setEnd(mx != null ? Math.round(mx.doubleValue()) : Double.MAX_VALUE);
  }

  @Override
  protected void setInputVisible(boolean visible) {
    Double value = (Double) getValue();
    if (value == null) {
      // Showing the input for a null (show-all) value selects the hidden text, and hiding it at 0
      // selects show-all; both cases return without calling the superclass.
      if (visible) onValueSelected(hiddenText);
      return;
    } else if (value.doubleValue() == 0 && !visible) {
      onValueSelected(showAllText);
      return;      
    }
    
    super.setInputVisible(visible);
  }

  @Override
  protected boolean resetValue() {
    // Resets to null, which displays as the show-all text.
    setValue((Double) null);
    return false;
  }

  @Override
  public int getMaxValue() {
    return MessageFields.DISPLAY_SIZE.getId();
  }

  @Override
  public boolean isValidValue(Double value) {
    // Null, meaning show-all, always counts as valid here.
    return value == null || super.isValidValue(value);    
  }

  @Override
  protected boolean isCashQuantityModeAllowed() {
    return false;
  }

  @Override
  protected int getFocusViewId() {
    return AppResources.ViewIds.hidden_focus_requester_display;
  }

  protected boolean hasDecisionMaker() {
    return true;
  }

  @Override
  public void setOrderRules(OrderRulesResponse result) {
    super.setOrderRules(result);
    Integer increment = result == null ? null : result.getSizeIncrement();
    // Without rules or a size increment, 100 is used; updateValue routes through setClampedValue,
    // so the adjusted-quantity limit applies.
    updateValue(Double.valueOf(increment != null ? increment.doubleValue() : 100));        
  }

}
