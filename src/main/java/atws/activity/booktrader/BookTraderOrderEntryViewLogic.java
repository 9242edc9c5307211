/*
 * Builds and drives the editors of the book trader order entry screen. setupViews fills the
 * quantity, target offset, stop offset and stop-limit offset spinners from the current
 * BookTraderEntry and the order rules. setOrderContext adds the Simple and Complex tabs, and
 * refreshOrder copies every selection back into the entry and sets the limit price. The inherited
 * readOnly flag is false on the Simple tab and true on Complex; switching tabs flips it and
 * re-runs the row visibility rules.
 */
package atws.activity.booktrader;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import app.control.FormattedPrice;
import app.control.PriceRule;
import atws.app.R;
import atws.shared.activity.booktrader.BookTraderEntry;
import atws.shared.activity.booktrader.BookTraderEntryHost;
import atws.shared.activity.booktrader.BookTraderEntryView;
import atws.shared.activity.booktrader.BookTraderOrderEntryBase;
import atws.shared.activity.booktrader.StopTypeItem;
import atws.shared.ui.editor.PriceEditorAdapter;
import atws.shared.ui.editor.QuantityEditorAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;

public class BookTraderOrderEntryViewLogic extends BookTraderOrderEntryBase {

    private TabLayout tabLayout;
    private TwsSpinnerEditor<QuantityEditorAdapter> quantityEditor;
    private View targetOffsetRow;
    private TwsSpinnerEditor<PriceEditorAdapter> targetOffsetEditor;
    private View stopOffsetRow;
    private View stopLimitOffsetRow;
    private View stopTypeRow;
    private TwsSpinnerEditor<PriceEditorAdapter> stopOffsetEditor;
    private TwsSpinnerEditor<PriceEditorAdapter> stopLimitOffsetEditor;
    private Spinner stopTypeSpinner;

    public BookTraderOrderEntryViewLogic(BookTraderEntryHost logic, Intent intent) {
        super(logic, intent);
    }

    private void updateAccountChooser() {
        // The tab matching readOnly is added as selected, and the listener is set only afterwards,
        // so this initial selection does not flip the flag.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.SIMPLE), !readOnly);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.COMPLEX), readOnly);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting the other tab toggles readOnly; with only two tabs, each switch keeps
                // the flag matched to the shown tab.
                setupScrollLayout();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private TwsSpinnerEditor<PriceEditorAdapter> createSpinner(final int editorId, final PriceRule resolver, final double valueOrNoValue) {
        // The rules' price increment for this value is parsed into the spinner's step, and the
        // current value, formatted by the same rule, becomes the selection.
        final FormattedPrice scale = resolver.parsePrice(orderContext.getOrderRules().priceIncrementFor(valueOrNoValue));
        final PriceEditorAdapter adapter = new PriceEditorAdapter(host.getActivity(), resolver, scale.getValue());
        final TwsSpinnerEditor<PriceEditorAdapter> result = (TwsSpinnerEditor<PriceEditorAdapter>) findView(editorId);
        result.setAdapter(adapter);
        String basePriceSpinnerValue = resolver.toFormattedPrice(valueOrNoValue).toString();
        result.setSelection(basePriceSpinnerValue);
        return result;
    }

    @Override
    protected void setupViews() {
        TwsSpinnerEditor.OnSelectionListener selectionListener = new TwsSpinnerEditor.OnSelectionListener() {
            @Override
            public void onItemSelected(TwsSpinnerEditor editor, int position) {
                // Every editor shares this listener, so any pick sets the host's changed-by-user
                // flag.
                host.changedByUser(true);
            }
        };

        final Integer sizeIncrement = orderContext.getOrderRules().getSizeIncrement();
        final QuantityEditorAdapter quantityAdapter = new QuantityEditorAdapter(host.getActivity(), true, sizeIncrement);
        quantityEditor = (TwsSpinnerEditor<QuantityEditorAdapter>) findView(R.id.quantityEditor);
        quantityEditor.setAdapter(quantityAdapter);
        String quantitySpinnerValue = Double.toString(orderContext.getValues().getBasePrice());
        quantityEditor.setSelection(quantitySpinnerValue);
        quantityEditor.setOnItemSelectedListener(selectionListener);

        // One price rule from the order model formats all three offset editors.
        PriceRule yieldResolver = getOrderModel();
        targetOffsetEditor = createSpinner(R.id.targetOffsetEditor, yieldResolver, orderContext.getValues().getStep());
        targetOffsetEditor.setOnItemSelectedListener(selectionListener);
        targetOffsetRow = findView(R.id.booktrader_target_offset_row);

        stopOffsetEditor = createSpinner(R.id.stopOffsetEditor, yieldResolver, orderContext.getValues().getScale());
        stopOffsetEditor.setOnItemSelectedListener(selectionListener);
        stopOffsetRow = findView(R.id.booktrader_stop_off_row_RENAME);

        stopLimitOffsetEditor = createSpinner(R.id.stopLimitOffsetEditor, yieldResolver, orderContext.getValues().getOffset());
        stopLimitOffsetEditor.setOnItemSelectedListener(selectionListener);
        stopLimitOffsetRow = findView(R.id.booktrader_stop_limit_offset_row);

        stopTypeSpinner = (Spinner) findView(R.id.stopTypeSpinner);
        setupSpinner(stopTypeSpinner);
        // Changing the stop type re-checks whether the stop-limit row shows, and marks the order
        // as changed by the user.
        stopTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateStopTypeVisibility();
                host.changedByUser(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        updateStopTypeVisibility();

        // stopTypeRow is assigned only here, and setupListeners reads it, so setupListeners must
        // run after setupViews.
        stopTypeRow = findView(R.id.booktrader_stop_type_row);
    }

    @Override
    protected void setupListeners() {
        // INVISIBLE keeps the rows' space in the layout. For example, on Complex (readOnly true)
        // the rows show, except the stop-limit offset row on a buy, which stays hidden; on Simple
        // all four rows are hidden.
        int rowVisibility = readOnly ? View.VISIBLE : View.INVISIBLE;
        targetOffsetRow.setVisibility(rowVisibility);
        stopOffsetRow.setVisibility(rowVisibility);
        stopTypeRow.setVisibility(rowVisibility);
        int r= !isSell() ? View.INVISIBLE : rowVisibility;
        stopLimitOffsetRow.setVisibility(r);
    }

    private void updateStopTypeVisibility() {
        // Same rule as setupListeners uses for the stop-limit row: it is visible only when
        // readOnly is set and the side is sell.
        int stopLimitOffsetVisibility = readOnly && isSell() ? View.VISIBLE : View.INVISIBLE;
        stopLimitOffsetRow.setVisibility(stopLimitOffsetVisibility);
    }


    private void setupScrollLayout() {
        // Flips readOnly, reapplies row and button visibility, and counts the tab switch as a user
        // change.
        readOnly = !readOnly;
        setupListeners();
        updateButtonVisibility();
        host.changedByUser(true);
    }

    @Override
    public void setOrderContext(BookTraderEntryView activity) {
        super.setOrderContext(activity);
        tabLayout = (TabLayout) host.findViewById(R.id.tabs);
        updateAccountChooser();
        updateWatermark();
    }

    @Override
    public StopTypeItem getSelectedStopType() {
        return (StopTypeItem) stopTypeSpinner.getSelectedItem();
    }

    @Override
    public void refreshOrder() {
        // The casts follow the editors' adapters: the quantity selection is an Integer and the
        // three offsets are Doubles. readOnly becomes the entry's active flag, isAdvanced its
        // visible flag, and the exchange comes from the selected stop type's API name.
        BookTraderEntry orderEntry = orderContext.getValues();
        orderEntry.setBasePrice((Integer) quantityEditor.getSelection());
        orderEntry.setStep((Double) targetOffsetEditor.getSelection());
        orderEntry.setScale((Double) stopOffsetEditor.getSelection());
        orderEntry.setExchange(getSelectedStopType().getItem().getApiName());
        orderEntry.setOffset((Double) stopLimitOffsetEditor.getSelection());
        orderEntry.setActive(readOnly);
        orderEntry.setVisible(isAdvanced());
        orderContext.setLimitPrice(priceRows.getValue());
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.support_simple_spinner_dropdown_item;
    }
}
