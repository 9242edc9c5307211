/*
 * Drives a screen that edits one alert condition, branching on four categories: a contract price
 * condition (MAIN), a percent condition (QUATERNARY), an underlying@exchange scope condition
 * (QUINARY) and a date/time condition (TERTIARY). onCreate reads the existing condition, category,
 * logic bind and edit mode from the launching intent and fills the spinners, text fields and
 * picker; it must run before showFields and the getters. showFields reveals the rows for the
 * category, and for MAIN it sends the user to contract selection when no symbol is set;
 * onActivityResult then feeds the chosen contract into the subscription. isChanged compares the
 * loaded condition with the current inputs, and buildResultIntent packs the inputs into a
 * ConditionParcel together with the logic bind and index for the caller. All activity access goes
 * through the AlertView host.
 */
package atws.shared.activity.alert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import alerts2.AlertCategory;
import alerts2.AlertInfo;
import alerts2.AlertScope;
import alerts2.Period;

import app.control.FormattedPrice;
import app.core.AppLog;

import atws.shared.localization.AppResources;
import atws.shared.activity.contracts.ContractSelectedParcelable;
import atws.shared.activity.orderparam.EditRow;
import atws.shared.connection.Providers;
import atws.shared.util.RequestCodes;

import app.prompt.SecType;

import text.TextTemplates;

import java.text.ParseException;
import java.util.Calendar;

public class ConditionEditor {

    /**
     * Category being edited, taken from the loaded condition or from the CONDITION_TYPE extra;
     * every branch in onCreate, showFields and buildCondition keys off it.
     */
    protected AlertCategory conditionType;
    protected final AlertView host;

    /**
     * Choices for the operator spinner; the index 1 default that onCreate picks for a new
     * QUATERNARY condition is "<=".
     */
    private static final String[] operatorValues = new String[] {">=", "<="};
    /**
     * View ids that showFields makes visible for MAIN once a contract is known; the arrays below
     * serve QUINARY, QUATERNARY and TERTIARY in the same way.
     */
    private static final int[] contractRowIds = {AppResources.ViewIds.contract_holder,
            AppResources.ViewIds.method_holder, AppResources.ViewIds.operator_holder,
            AppResources.ViewIds.price_holder};
    private static final int[] underlyingRowIds = {AppResources.ViewIds.underlying_holder,
            AppResources.ViewIds.exchange_holder, AppResources.ViewIds.type_holder};
    private static final int[] operatorRowIds = {AppResources.ViewIds.operator_holder,
            AppResources.ViewIds.percent_holder};
    private static final int[] timeRowIds = {AppResources.ViewIds.time_holder};

    protected ComboLegView subscription;
    /**
     * Condition passed in for editing, or null when creating one; a null value makes isChanged
     * report true.
     */
    protected ConditionParcel condition;

    /**
     * Logic bind of the loaded condition or of the LOGIC_BIND extra, returned untouched in the
     * result intent, because buildCondition writes "n" on the condition itself.
     */
    private String logicBind;
    /**
     * Position of the condition in the caller's list, -1 when the extra is absent; it is echoed
     * back in the result intent.
     */
    private int conditionIndex;


    private EditText underlyingEdit;
    private EditText exchangeEdit;
    /**
     * When true, the method and operator spinners and the contract button are disabled.
     */
    private boolean editMode;

    private DateTimeField  dateTimeEditor;

    public ConditionEditor(AlertView host) {
        this.host = host;
    }


    public void onCreate(Bundle savedState) {
        subscription = host.getTheSubscription();
        Intent intent = getIntent();
        condition = intent.getParcelableExtra("CONDITION_PARCELABLE");
        conditionIndex = intent.getIntExtra("CONDITION_INDEX", -1);
        // An existing condition's own category wins over the CONDITION_TYPE extra, and that extra
        // defaults to MAIN.
        if (condition != null) {
            conditionType = AlertCategory.fromId(condition.getCondition().getCategory());
        } else {
            conditionType = AlertCategory.fromId(intent.getIntExtra("CONDITION_TYPE",
                    AlertCategory.MAIN.getId()));
        }

        if (condition != null) {
            logicBind = condition.getCondition().getLogicBind();
        } else {
            logicBind = intent.getStringExtra("LOGIC_BIND");
        }

        editMode = intent.getBooleanExtra("EDIT_MODE", false);

        host.setCaption(conditionType.getDescription());
        host.enableNavigationDrawer(conditionType == AlertCategory.MAIN);

        if (conditionType == AlertCategory.MAIN) {
            if (condition != null) {
                AlertInfo.Condition mainCond = condition.getCondition();
                // Seeds the subscription with the stored symbol, exchange and price value.
                subscription.startWith(mainCond.getSymbol(),
                        mainCond.getExchange(), mainCond.getValue());
            }
        }

        if (conditionType == AlertCategory.QUATERNARY) {
            // The stored value must be a plain integer string, e.g. "15", for parseInt to succeed.
            if (condition != null)
                subscription.setPercentValue(Integer.parseInt(condition.getCondition().getValue()));
        }

        ArrayAdapter<Period> spinnerMethodArrayAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, Period.getSelectableValues());
        spinnerMethodArrayAdapter.setDropDownViewResource(AppResources.LayoutIds.support_simple_spinner_dropdown_item);

        Spinner spinnerMethod = (Spinner) findView(AppResources.ViewIds.spinner_method);
        spinnerMethod.setAdapter(spinnerMethodArrayAdapter);
        if (conditionType == AlertCategory.MAIN) {
            if (condition != null) {
                AlertInfo.Condition mainCond = condition.getCondition();
                // Period.fromCode maps the stored period code back to its spinner entry.
                spinnerMethod.setSelection(spinnerMethodArrayAdapter.getPosition(Period.fromCode(mainCond.getPeriod())));
            }
        }
        spinnerMethod.setEnabled(!editMode);

        ArrayAdapter<String> spinnerOperatorArrayAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, operatorValues);
        spinnerOperatorArrayAdapter.setDropDownViewResource(AppResources.LayoutIds.support_simple_spinner_dropdown_item);

        Spinner spinnerOperator = (Spinner) findView(AppResources.ViewIds.spinner_operator);
        spinnerOperator.setAdapter(spinnerOperatorArrayAdapter);
        if (conditionType == AlertCategory.MAIN || conditionType == AlertCategory.QUATERNARY) {
            if (condition != null) {
                AlertInfo.Condition mainCond = condition.getCondition();
                spinnerOperator.setSelection(spinnerOperatorArrayAdapter.getPosition(mainCond.getOperator()));
            }
        }

        // A new QUATERNARY condition starts on index 1, "<=", rather than on the first entry.
        if (conditionType == AlertCategory.QUATERNARY && condition == null) {
            spinnerOperator.setSelection(1);
        }
        spinnerOperator.setEnabled(!editMode);

        ArrayAdapter<AlertScope> spinnerTypeArrayAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, AlertScope.getSelectableValues());
        spinnerTypeArrayAdapter.setDropDownViewResource(AppResources.LayoutIds.support_simple_spinner_dropdown_item);

        Spinner spinnerType = (Spinner) findView(AppResources.ViewIds.spinner_type);
        spinnerType.setAdapter(spinnerTypeArrayAdapter);

        underlyingEdit = (EditText) findView(AppResources.ViewIds.edit_underlying);
        underlyingEdit.setHint(TextTemplates.getText(TextTemplates.FIELD_HINT));
        exchangeEdit = (EditText) findView(AppResources.ViewIds.edit_exchange);
        exchangeEdit.setHint(TextTemplates.getText(TextTemplates.FIELD_HINT));

        if (conditionType == AlertCategory.QUINARY) {
            if (condition != null) {
                AlertInfo.Condition mainCond = condition.getCondition();
                spinnerType.setSelection(spinnerTypeArrayAdapter.getPosition(AlertScope.fromName(mainCond.getValue())));

                String symbol = mainCond.getSymbol();
                // getUnderlyingValue stores the symbol as underlying@exchange, so it is split at
                // the first "@"; e.g. "IBM@*" fills the underlying field with "IBM" and, through
                // fromWildcard, leaves the exchange field empty.
                int idx = symbol.indexOf("@");

                underlyingEdit.setText(fromWildcard(symbol.substring(0, idx)));
                exchangeEdit.setText(fromWildcard(symbol.substring(idx + 1)));
            }
        }

        // Created for every category, because onSaveState, getDateTimeText and releaseDateTime use
        // it without checking the category.
        dateTimeEditor = new DateTimePicker(getActivity(),
                findView(AppResources.ViewIds.time_holder),
                AppResources.ViewIds.button_date, AppResources.ViewIds.button_time);

        if (conditionType == AlertCategory.TERTIARY) {
            // Saved instance state takes priority over the loaded condition, so a date picked
            // before the activity was recreated is kept; if the text fails to parse, setCalendar
            // is skipped.
            if (savedState != null) {
                String dateTimeTxt = savedState.getString("conditionDateTime");
                if (dateTimeTxt != null) {
                    Calendar c = Calendar.getInstance();
                    try {
                        c.setTime(DateTimeField.apiDateFormat.parse(dateTimeTxt));
                        dateTimeEditor.setCalendar(c);
                    } catch (ParseException ignored) {
                    }
                }
            } else if (condition != null) {
                String dtcStr = condition.getCondition().getValue();
                Calendar c = DateTimeField.parseCalendar(dtcStr);
                dateTimeEditor.setCalendar(c);
            } else {
                // A new time condition defaults to the current time plus one day.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, 1);
                dateTimeEditor.setCalendar(c);
            }
        }
    }


    protected Intent createSelectContractIntent() {
        return new Intent(getActivity(), Providers.getNavigation().getContractSelectActivity());
    }


    protected void startForResult(Intent intent, int request) {
        getActivity().startActivityForResult(intent, request);
    }


    /**
     * Picker whose change listener does nothing; the value is read on demand through getText.
     */
    private class DateTimePicker extends DateTimeField {
        public DateTimePicker(Activity activity, View lay, int viewIdDate, int viewIdTime) {
            super(activity, lay, viewIdDate, viewIdTime, Integer.MAX_VALUE,
                    new EditRow.ValueListener() {
                        @Override
                        public void onValueChanged(Object oldValue, Object newValue) {
                        }
                    });
        }
    }

    /**
     * Only MAIN needs a price, and a zero price is refused; e.g. MAIN with price 0 shows
     * INVALID_PRICE and makes buildResultIntent return null.
     */
    private boolean isPriceValid() {
        boolean result = conditionType != AlertCategory.MAIN || host.getSelectedPrice().getValue() != 0;
        if (!result) {
            subscription.sendMessage(AppResources.getString(AppResources.StringIds.INVALID_PRICE));
        }
        return result;
    }

    /**
     * Reveals the rows for the current category. For MAIN without a symbol it opens contract
     * selection and reveals nothing on this call; a category outside the four leaves fieldIds
     * empty.
     */
    public void showFields() {
        int[] fieldIds = new int[] {};
        if (conditionType == AlertCategory.QUATERNARY) {
            fieldIds = operatorRowIds;
        } else if (conditionType == AlertCategory.MAIN) {
            if (subscription.getSymbol() == null) {
                openContractSelect();
            } else {
                fieldIds = contractRowIds;
                Button button = (Button) findView(AppResources.ViewIds.button_contract);
                button.setEnabled(!editMode);
                if (!editMode) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openContractSelect();
                        }
                    });
                }

                // The button label shows the subscription's contract id.
                button.setText(subscription.getContractId());
            }
        } else if (conditionType == AlertCategory.QUINARY) {
            fieldIds = underlyingRowIds;
        } else if (conditionType == AlertCategory.TERTIARY) {
            fieldIds = timeRowIds;
        }

        for (int viewId : fieldIds) {
            findView(viewId).setVisibility(View.VISIBLE);
        }
    }

    public void releaseDateTime() {
        dateTimeEditor.onCancel();
    }

    /**
     * A successful pick whose extras yield a ContractSelectedParcelable is applied to the
     * subscription and ends here. A successful result whose extras are missing or hold no
     * parcelable, and also a cancel, fall through to checkContractSelected.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RequestCodes.SELECT_CONTRACT && resultCode  == Activity.RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if(bundle != null) {
					ContractSelectedParcelable cp = ContractSelectedParcelable.fromIntent(data);
                    if (cp != null) {
                        subscription.applyResult(cp);
                        return;
                    }
                }
                checkContractSelected();
            }
        }

        if (requestCode == RequestCodes.SELECT_CONTRACT && resultCode  == Activity.RESULT_CANCELED) {
            checkContractSelected();
        }
    }


    /**
     * Finishes the activity when the subscription still has no symbol, e.g. when the user leaves
     * contract selection without picking one.
     */
    public void checkContractSelected() {
        if (subscription.getSymbol() == null) {
            finishActivity();
        }
    }

    private void openContractSelect() {
        // No selection screen is started while the activity is finishing.
        if (!getActivity().isFinishing()) {
            Intent intent = createSelectContractIntent();
            intent.putExtra("atws.form.selectcontract.returnToParent", true);
            // Passes the BAG sec type code in the sec type filter extra of the selection screen.
            intent.putExtra("atws.form.selectcontract.secTypeFilter", new String[]{SecType.BAG.getCode()});
            startForResult(intent, RequestCodes.SELECT_CONTRACT);
        }
    }


    /**
     * Returns true for a new condition. Otherwise it compares the stored condition's fields for
     * its category with the current inputs, and a category outside the four stays changed; e.g. a
     * stored TERTIARY value equal to getDateTimeText yields false.
     */
    public boolean isChanged() {
        boolean changed = true;
        if (condition != null) {
            AlertInfo.Condition cond = condition.getCondition();
            int type = cond.getCategory();
            if (type == AlertCategory.MAIN.getId()) {
                FormattedPrice selectedPrice = host.getSelectedPrice();
                changed = !(AppLog.equalsIgnoreEmpty(cond.getSymbol(), subscription.getSymbol()) &&
                        AppLog.areEqual(cond.getPeriod(), getSelectedMethod().getCode()) &&
                            AppLog.equalsIgnoreEmpty(cond.getOperator(), getSelectedOperator()) &&
                        	   AppLog.equalsIgnoreEmpty(cond.getValue(), selectedPrice == null ? null : selectedPrice.toString()));
            } else if (type == AlertCategory.QUINARY.getId()) {
                changed = !(AppLog.equalsIgnoreEmpty(cond.getSymbol(), getUnderlyingValue()) &&
                            AppLog.equalsIgnoreEmpty(cond.getValue(), getSelectedType().getLabel()));
            } else if (type == AlertCategory.QUATERNARY.getId()) {
                changed = !(AppLog.equalsIgnoreEmpty(cond.getOperator(), getSelectedOperator()) &&
                            AppLog.equalsIgnoreEmpty(cond.getValue(),
                                    String.valueOf(host.getSelectedPercent())));
            } else if (type == AlertCategory.TERTIARY.getId()) {
                changed = !AppLog.equalsIgnoreEmpty(cond.getValue(), getDateTimeText());
            }
        }
        return changed;
    }


    /**
     * Starts from neutral defaults (period UNKNOWN, logic bind "n") and fills only the fields of
     * the current category.
     */
    private ConditionParcel buildCondition() {
        AlertInfo.Condition result = new AlertInfo.Condition();

        result.setCategory(conditionType.getId());
        result.setPeriod(Period.UNKNOWN.getCode());
        result.setLogicBind("n");

        if (conditionType == AlertCategory.QUATERNARY) {
            result.setOperator(getSelectedOperator());
            result.setValue(String.valueOf(host.getSelectedPercent()));
        } else if (conditionType == AlertCategory.MAIN) {
            result.setSymbol(subscription.getSymbol());
            // The exchange field carries the subscription's contract id, which onCreate passes
            // back to startWith as the exchange when this condition is edited again.
            result.setExchange(subscription.getContractId());
            result.setOperator(getSelectedOperator());
            result.setPeriod(getSelectedMethod().getCode());
            result.setValue(host.getSelectedPrice().toString());
        } else if (conditionType == AlertCategory.QUINARY) {
            result.setSymbol(getUnderlyingValue());
            result.setValue(getSelectedType().getLabel());
        } else if (conditionType == AlertCategory.TERTIARY) {
            // TERTIARY always stores ">=" together with the picker's date/time text.
            result.setOperator(">=");
            result.setValue(getDateTimeText());
        }

        return new ConditionParcel(result);
    }


    /**
     * Returns null when the price check fails, so callers must test for null; otherwise the extras
     * carry the new condition, the original logic bind and the index.
     */
    public Intent buildResultIntent() {
        Intent resultIntent = null;
        if (isPriceValid()) {
            resultIntent = new Intent();
            resultIntent.putExtra("atws.activity.alerts.Condition", buildCondition());
            resultIntent.putExtra("atws.activity.alerts.ConditionBind", logicBind);
            resultIntent.putExtra("atws.activity.alerts.ConditionIndex", conditionIndex);
        }
        return resultIntent;
    }

    public View findView(int id) {
        return host.findViewById(id);
    }

    /**
     * Only non-null text is saved; for TERTIARY, onCreate parses it back with
     * DateTimeField.apiDateFormat.
     */
    public void onSaveState(Bundle outState) {
        String txt = getDateTimeText();
        if (txt != null) {
            outState.putString("conditionDateTime", txt);
        }
    }

    /**
     * The casts match the adapters built in onCreate, so these getters need onCreate to have run
     * first.
     */
    protected AlertScope getSelectedType() {
        return (AlertScope) ((Spinner)findView(AppResources.ViewIds.spinner_type)).getSelectedItem();
    }


    protected String getSelectedOperator() {
        return (String)((Spinner)findView(AppResources.ViewIds.spinner_operator)).getSelectedItem();
    }


    protected Period getSelectedMethod() {
        return (Period)((Spinner)findView(AppResources.ViewIds.spinner_method)).getSelectedItem();
    }


    /**
     * Blank fields become "*"; e.g. underlying "IBM" with an empty exchange gives "IBM@*".
     */
    protected String getUnderlyingValue() {
        return toWildcard(underlyingEdit.getText().toString()) + "@" + toWildcard(exchangeEdit.getText().toString());
    }

    protected String getDateTimeText() {
        return dateTimeEditor.getText();
    }


    protected Activity getActivity() {
        return host.getActivity();
    }


    protected void finishActivity() {
        getActivity().finish();
    }

    private Intent getIntent() {
        return host.getIntent();
    }

    /**
     * Trims the text and turns an empty result into the "*" wildcard; fromWildcard undoes this.
     */
    private static String toWildcard(String text) {
        String result = text.trim();
        if (result == null || result.equals("")) {
            result = "*";
        }
        return result;
    }

    /**
     * Trims the text and turns "*" into an empty string for display.
     */
    private static String fromWildcard(String text) {
        String result = text.trim();
        if (result == null || result.equals("*")) {
            result = "";
        }
        return result;
    }
}
