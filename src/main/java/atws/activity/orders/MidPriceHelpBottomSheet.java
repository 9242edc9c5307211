/*
 * Shows a bottom-sheet dialog explaining mid-price orders and, for a new order on an account with
 * mid-price enabled, lets the user pick a price cap, an offset and an offset type from a preset
 * supplied by the hosting OrderEditActivity's subscription. Saved state and the subscription's
 * preset seed default values, which the three init methods turn into spinner positions.
 * createPriceCapData reads the widgets back into a PriceCapPreset that is saved, applied or
 * compared with the stored preset. Hiding or cancelling the sheet leads to discardDialog, which
 * dismisses at once when nothing changed and otherwise asks for confirmation. Whether that prompt
 * is showing is carried across recreation in the instance state.
 */
package atws.activity.orders;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Html;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.control.Control;
import app.control.MessageType;
import app.core.AppLog;
import app.core.LabelValue;

import atws.app.R;
import atws.shared.activity.orderparam.PriceCapGetPresetResponse;
import atws.shared.activity.orderparam.PriceCapPreset;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.LinkTextView;
import atws.shared.ui.editor.DoubleEditorAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.ExternalUrls;
import atws.shared.util.UiUtils;

import java.util.List;

public class MidPriceHelpBottomSheet extends AppCompatDialogFragment {
    /**
     * Preset value that means no price cap. Choosing it disables the offset widgets, and
     * initPriceCapEditor falls back to it when no default matches.
     */
    private static final String NONE = "NONE";
    /**
     * The discard-confirmation prompt. Its showing state is saved in onSaveInstanceState, and it
     * is closed in onDestroy.
     */
    private AlertDialog m_alert;
    private View m_content;
    /**
     * Copied from the activity in setPresetFromSubscription. When true, Apply shows a tooltip
     * instead of applying, and the Apply button is dimmed.
     */
    private boolean m_delayedData;
    private LinkTextView m_helpText;
    private ImageView m_orderExampleImage;
    private MessageType m_orderSide;
    private Button m_skipBtn;
    /**
     * Assigned only in onShow, so skipPriceCapSetting and the prompt handlers rely on the dialog
     * having been shown.
     */
    private BottomSheetBehavior<FrameLayout> m_behavior = null;
    private View m_presetsContainer = null;
    private FrameLayout m_presetsContainerOuter = null;
    private View m_applyBtn = null;
    /**
     * Keeps its last non-null value, because setPresetFromSubscription overwrites it only when the
     * subscription returns a preset.
     */
    private PriceCapGetPresetResponse m_priceCapPreset = null;
    /**
     * Defaults restored from saved state. Null means the preset's own value, modifier or extra
     * value is used instead.
     */
    private String m_defaultPriceCap = null;
    private Double m_defaultOffset = null;
    private String m_defaultOffsetType = null;
    private Spinner m_priceCapSpinner = null;
    private TwsSpinnerEditor m_offsetEditor = null;
    private Spinner m_offsetTypeSpinner = null;
    private TextView m_priceCapText = null;

    @Override
    public int getTheme() {
        // Also passed to the BottomSheetDialog in onCreateDialog.
        return UiUtils.isDarkTheme() ? R.style.MidPriceDialogDark : R.style.MidPriceDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs while the editor fields are still null, so the init calls inside
        // setPresetFromSubscription skip them here and only the preset, delayed flag and defaults
        // are loaded. setPresetFromSubscription runs again at the end, once the widgets exist.
        restoreData(savedInstanceState);
        this.m_content = inflater.inflate(R.layout.mid_price_help, null);
        boolean isNewOrder = false;
        Bundle args = getArguments();
        if (args != null) {
            // An absent side key reads as the char 0.
            char c = args.getChar("atws.act.contractdetails.orderSide");
            this.m_orderSide = MessageType.fromCode(c);
            isNewOrder = args.getBoolean("atws.activity.order.midprice.is.new.order", false);
        }
        this.m_helpText = (LinkTextView) this.m_content.findViewById(R.id.help_text);
        // The text is set once, then replaced by the same help text followed by a space and the
        // link text.
        Spanned text = Html.fromHtml(AppResources.getString(R.string.ZERO_SPREAD_HELP_TEXT_WITH_NO_LINK));
        this.m_helpText.setText(text);
        this.m_helpText.stripUnderLines();
        Spanned linkText = UiUtils.fromHtmlText(AppResources.getString(R.string.ZERO_SPREAD_HELP_LINK));
        this.m_helpText.setText(TextUtils.concat(text, " ", linkText));
        // The link does something only inside OrderEditActivity. The fetched result is cast to
        // String and shown as a message.
        this.m_helpText.linkClickCallback(new Runnable() {
            @Override
            public void run() {
                FragmentActivity a = MidPriceHelpBottomSheet.this.getActivity();
                if (a instanceof OrderEditActivity) {
                    OrderEditActivity oea = (OrderEditActivity) a;
                    ExternalUrls.UrlFetchCallback urlFetchCallback = new ExternalUrls.UrlFetchCallback() {
                        @Override
                        public void onResult(Object result) {
                            UiUtils.showMessage((String) result);
                        }
                    };
                    oea.getSubscription().fetchLink("mid_price_more", ExternalUrls.getAccountHelpUrl(), urlFetchCallback);
                }
            }
        }, true);
        this.m_orderExampleImage = (ImageView) this.m_content.findViewById(R.id.order_example_image);
        this.m_orderExampleImage.setImageResource(UiUtils.isLightTheme() ? R.drawable.midprice_help_light : R.drawable.midprice_help_dark);
        this.m_presetsContainer = this.m_content.findViewById(R.id.mid_price_preset_container);
        this.m_presetsContainerOuter = (FrameLayout) this.m_content.findViewById(R.id.mid_price_preset_container_outer);
        // The preset editors are built only for a new order with mid-price enabled. Otherwise the
        // container is hidden and the editor fields stay null, which makes isPresetEnabled false,
        // so discardDialog dismisses directly.
        if (Control.getInstance().getAccountDataHolder().isMidPriceEnabled() && isNewOrder) {
            UiUtils.setVisibleOrGone(this.m_presetsContainer, this.m_priceCapPreset != null);
            this.m_priceCapText = (TextView) this.m_content.findViewById(R.id.price_cap_text);
            // isBoolean() true selects the BUY text, otherwise the SELL text.
            this.m_priceCapText.setText(this.m_orderSide.isBoolean() ? R.string.SET_THE_PRICE_CAP_TEXT_BUY_2 : R.string.SET_THE_PRICE_CAP_TEXT_SELL_2);
            this.m_priceCapSpinner = (Spinner) this.m_content.findViewById(R.id.priceCapSpinner);
            initPriceCapEditor(this.m_priceCapSpinner, this.m_priceCapPreset, this.m_defaultPriceCap);
            this.m_priceCapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                    // Ignored until a preset is loaded. A cap whose value matches NONE disables
                    // the offset editor and type spinner and removes any text selection in the
                    // offset field.
                    if (MidPriceHelpBottomSheet.this.m_priceCapPreset != null) {
                        String selectedPriceCap = (String) MidPriceHelpBottomSheet.this.m_priceCapSpinner.getAdapter().getItem(i);
                        String propValue = MidPriceHelpBottomSheet.this.m_priceCapPreset.findValueItem(selectedPriceCap);
                        boolean selectedItemIsNone = AppLog.equalsIgnoreEmpty(propValue, MidPriceHelpBottomSheet.NONE);
                        MidPriceHelpBottomSheet.this.m_offsetEditor.setEnabled(!selectedItemIsNone);
                        MidPriceHelpBottomSheet.this.m_offsetTypeSpinner.setEnabled(!selectedItemIsNone);
                        if (!MidPriceHelpBottomSheet.this.m_offsetEditor.isEnabled()) {
                            Selection.removeSelection(MidPriceHelpBottomSheet.this.m_offsetEditor.getText());
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            TextView offsetText = (TextView) this.m_content.findViewById(R.id.offset_text);
            offsetText.setText(this.m_orderSide.isBoolean() ? R.string.OFFSET_PLUS : R.string.OFFSET_MINUS);
            this.m_offsetEditor = (TwsSpinnerEditor) this.m_content.findViewById(R.id.priceCapOffsetEditor);
            initPriceOffsetEditor(this.m_offsetEditor, this.m_priceCapPreset, this.m_defaultOffset);
            this.m_offsetTypeSpinner = (Spinner) this.m_content.findViewById(R.id.priceCapOffsetTypeSpinner);
            initPriceOffsetTypeEditor(this.m_offsetTypeSpinner, this.m_priceCapPreset, this.m_defaultOffsetType);
            initSavePresetButtons();
            this.m_skipBtn = (Button) this.m_content.findViewById(R.id.skip_btn);
            this.m_skipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MidPriceHelpBottomSheet.this.skipPriceCapSetting();
                }
            });
            // Second pass now that the widgets exist: it reloads the preset and fills all three
            // editors, with restored defaults taking precedence over preset values.
            setPresetFromSubscription();
        } else {
            this.m_presetsContainer.setVisibility(View.GONE);
        }
        return this.m_content;
    }

    /**
     * Loads the preset first, then takes the three defaults from saved state, or clears them when
     * there is none.
     */
    private void restoreData(Bundle savedInstanceState) {
        setPresetFromSubscription();
        // Double.MAX_VALUE marks an absent offset, so a saved offset equal to it would restore as
        // null.
        double offset = Double.MAX_VALUE;
        if (savedInstanceState != null) {
            this.m_defaultPriceCap = savedInstanceState.getString("atws.activity.order.midprice.price.cap");
            offset = savedInstanceState.getDouble("atws.activity.order.midprice.offset", Double.MAX_VALUE);
            this.m_defaultOffset = offset != Double.MAX_VALUE ? Double.valueOf(offset) : null;
            this.m_defaultOffsetType = savedInstanceState.getString("atws.activity.order.midprice.offset.type");
            return;
        }
        this.m_defaultPriceCap = null;
        this.m_defaultOffset = null;
        this.m_defaultOffsetType = null;
    }

    /**
     * Pulls the current preset and delayed-data flag from an OrderEditActivity host; other hosts
     * leave both unchanged. Each init call does nothing while its widget or the preset is null, so
     * this can run both before and after the views are looked up.
     */
    private void setPresetFromSubscription() {
        FragmentActivity a = getActivity();
        if (a instanceof OrderEditActivity) {
            OrderEditActivity activity = (OrderEditActivity) a;
            PriceCapGetPresetResponse presetResponse = activity.getSubscription().getPriceCap();
            if (presetResponse != null) {
                this.m_priceCapPreset = presetResponse;
            }
            this.m_delayedData = activity.isDataDelayed();
        }
        View view = this.m_presetsContainer;
        if (view != null) {
            UiUtils.setVisibleOrGone(view, this.m_priceCapPreset != null);
        }
        initPriceCapEditor(this.m_priceCapSpinner, this.m_priceCapPreset, this.m_defaultPriceCap);
        initPriceOffsetTypeEditor(this.m_offsetTypeSpinner, this.m_priceCapPreset, this.m_defaultOffsetType);
        initPriceOffsetEditor(this.m_offsetEditor, this.m_priceCapPreset, this.m_defaultOffset);
        // Apply is dimmed to half opacity when data is delayed.
        if (this.m_applyBtn != null && this.m_delayedData) {
            this.m_applyBtn.setAlpha(0.5f);
        }
    }

    /**
     * Fills the spinner with preset labels and selects the item whose value matches the default
     * (the preset's own value when none was restored). With no match it selects the NONE item, or
     * position 0 if there is none. For items [A, B, NONE], a default of B selects 1 and an unknown
     * default selects 2; with duplicate matches the last wins.
     */
    private void initPriceCapEditor(Spinner spinner, PriceCapGetPresetResponse priceCapPreset, String defaultPriceCap) {
        if (spinner != null && priceCapPreset != null) {
            int defaultPresetSelectedPosition2 = 0;
            if (defaultPriceCap == null) {
                defaultPriceCap = priceCapPreset.getValue();
            }
            List<LabelValue> priceCapItems = priceCapPreset.getPriceCapItems();
            String[] priceCaplist = new String[priceCapItems.size()];
            int userSelectedPosition = -1;
            for (int i = 0; i < priceCapItems.size(); i++) {
                LabelValue pair = priceCapItems.get(i);
                priceCaplist[i] = pair.getLabel();
                if (AppLog.equalsIgnoreEmpty(defaultPriceCap, pair.getValue())) {
                    userSelectedPosition = i;
                }
                if (NONE.equals(pair.getValue())) {
                    defaultPresetSelectedPosition2 = i;
                }
            }
            int selectedPosition = userSelectedPosition > -1 ? userSelectedPosition : defaultPresetSelectedPosition2;
            ArrayAdapter timeAdapter = new ArrayAdapter(getActivity(), R.layout.support_simple_spinner_dropdown_item, priceCaplist);
            spinner.setAdapter(timeAdapter);
            spinner.setSelection(selectedPosition);
        }
    }

    /**
     * Same label-to-value matching as the cap spinner, over the modifier items with the preset's
     * modifier as fallback. An unmatched default leaves position 0 selected.
     */
    private void initPriceOffsetTypeEditor(Spinner spinner, PriceCapGetPresetResponse priceCapPreset, String defaultPriceCapOffsetType) {
        if (spinner != null && priceCapPreset != null) {
            int selectedPosition = 0;
            if (defaultPriceCapOffsetType == null) {
                defaultPriceCapOffsetType = priceCapPreset.getModifier();
            }
            List<LabelValue> priceCapItems = priceCapPreset.getModifierItems();
            String[] priceOffsetTypeList = new String[priceCapItems.size()];
            for (int i = 0; i < priceCapItems.size(); i++) {
                LabelValue pair = priceCapItems.get(i);
                priceOffsetTypeList[i] = pair.getLabel();
                if (AppLog.equalsIgnoreEmpty(defaultPriceCapOffsetType, pair.getValue())) {
                    selectedPosition = i;
                }
            }
            ArrayAdapter timeAdapter = new ArrayAdapter(getActivity(), R.layout.support_simple_spinner_dropdown_item, priceOffsetTypeList);
            spinner.setAdapter(timeAdapter);
            spinner.setSelection(selectedPosition);
        }
    }

    /**
     * Uses the restored offset if there is one, else parses the preset's extra value. A parse
     * failure is logged and the offset stays 0.0.
     */
    private void initPriceOffsetEditor(TwsSpinnerEditor<DoubleEditorAdapter> spinner, PriceCapGetPresetResponse priceCapPreset, Double defaultPriceCapOffset) {
        if (spinner != null && priceCapPreset != null) {
            double priceOffset = 0.0d;
            try {
                if (defaultPriceCapOffset == null) {
                    priceOffset = Double.parseDouble(priceCapPreset.getExtraValue());
                } else {
                    priceOffset = defaultPriceCapOffset.doubleValue();
                }
            } catch (NumberFormatException e) {
                AppLog.logAlert("Could not parse default price cap offset from presets. Offset value=" + priceCapPreset.getExtraValue());
            }
            // 1.073741823E07 truncates to 10737418, giving an editor range of -10737418 to
            // 10737417 in steps of 0.01 with two decimals.
            int maxInt = (int) 1.073741823E07;
            DoubleEditorAdapter timeAdapter = new DoubleEditorAdapter(getActivity(), -maxInt, maxInt - 1, 0.01d, 2);
            spinner.setAdapter(timeAdapter);
            // The selection is the text form of the double, e.g. 0.05 becomes "0.05".
            spinner.setSelection(Double.toString(priceOffset));
        }
    }

    /**
     * Apply & Save stores the choice through savePriceCap and closes; Apply uses
     * savePriceCapNoChange instead.
     */
    private void initSavePresetButtons() {
        View v = this.m_content.findViewById(R.id.applySaveButton);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                MidPriceHelpBottomSheet.this.savePriceCapPreset();
                MidPriceHelpBottomSheet.this.dismiss();
            }
        });
        this.m_applyBtn = this.m_content.findViewById(R.id.applyButton);
        this.m_applyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                // With delayed data, an error tooltip is anchored to the preset container and the
                // sheet stays open.
                if (MidPriceHelpBottomSheet.this.m_delayedData) {
                    TooltipFactory.getInstance().getTooltip(MidPriceHelpBottomSheet.this.getContext(), TooltipType.PRESET_ERROR_HELP, 81).show(MidPriceHelpBottomSheet.this.m_presetsContainerOuter, v2);
                    return;
                }
                MidPriceHelpBottomSheet.this.applyPriceCapValue();
                MidPriceHelpBottomSheet.this.dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back hides the sheet instead of dismissing. cancel, which BottomSheetDialog also calls
        // when its sheet reaches the hidden state, goes to discardDialog. So back, swipe-down and
        // outside taps all pass through the unsaved-changes check.
        Dialog dialog = new BottomSheetDialog(getContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                MidPriceHelpBottomSheet.this.skipPriceCapSetting();
            }

            @Override
            public void cancel() {
                MidPriceHelpBottomSheet.this.discardDialog();
            }
        };
        // Set from the flag written in onSaveInstanceState: true when the discard prompt was
        // showing when state was saved.
        final boolean showDialog = savedInstanceState != null && savedInstanceState.getBoolean("atws.activity.order.midprice.show_dialog");
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
                // The behavior exists only once the sheet view is in the dialog, hence it is
                // fetched on show.
                MidPriceHelpBottomSheet.this.m_behavior = BottomSheetBehavior.from(bottomSheet);
                // Peek height is five sixths of the screen; for example, a 1920 px screen gives
                // 1600 px.
                MidPriceHelpBottomSheet.this.m_behavior.setPeekHeight((UiUtils.getScreenHeight(MidPriceHelpBottomSheet.this.getContext()) * 5) / 6);
                if (showDialog && !MidPriceHelpBottomSheet.this.dialogIsShown()) {
                    // The hidden state matches the hidden sheet that sat behind the prompt.
                    MidPriceHelpBottomSheet.this.m_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        });
        return dialog;
    }

    /**
     * Does nothing unless all editors and the preset exist. The new preset is stored locally
     * first, so a later discardDialog compares against it and finds no change.
     */
    private void savePriceCapPreset() {
        if (isPresetEnabled()) {
            PriceCapPreset preset = createPriceCapData();
            this.m_priceCapPreset.setPreset(preset);
            FragmentActivity a = getActivity();
            if (a instanceof OrderEditActivity) {
                OrderEditActivity activity = (OrderEditActivity) a;
                activity.markPriceCapAsChangedByUser();
                activity.getSubscription().savePriceCap(preset);
            }
        }
    }

    /**
     * Same flow as savePriceCapPreset, but hands the preset to savePriceCapNoChange.
     */
    private void applyPriceCapValue() {
        if (isPresetEnabled()) {
            PriceCapPreset currentPriceCapPreset = createPriceCapData();
            this.m_priceCapPreset.setPreset(currentPriceCapPreset);
            FragmentActivity a = getActivity();
            if (a instanceof OrderEditActivity) {
                OrderEditActivity activity = (OrderEditActivity) a;
                activity.markPriceCapAsChangedByUser();
                activity.getSubscription().savePriceCapNoChange(currentPriceCapPreset);
            }
        }
    }

    /**
     * Only hides the sheet; BottomSheetDialog then cancels itself, which reaches discardDialog.
     */
    private void skipPriceCapSetting() {
        this.m_behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void discardDialog() {
        // Closes at once when the editors are absent or the current selections equal the stored
        // preset.
        if (!isPresetEnabled() || createPriceCapData().equals(this.m_priceCapPreset.getPreset())) {
            dismiss();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.ARE_YOU_SURE_TO_DISCARD_CHANGES).setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                MidPriceHelpBottomSheet.this.dismiss();
            }
        }).setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // "No" brings a hidden sheet back to the collapsed state.
                if (MidPriceHelpBottomSheet.this.m_behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                    MidPriceHelpBottomSheet.this.m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (MidPriceHelpBottomSheet.this.m_behavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
                    MidPriceHelpBottomSheet.this.m_behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
        // Kept so its visibility can be saved and it can be closed along with the fragment.
        this.m_alert = builder.create();
        this.m_alert.show();
    }

    /**
     * Maps the spinner labels back to preset values via findValueItem and findModifierItem, and
     * writes the offset as Double.toString text, or null when the editor has no selection. Callers
     * check isPresetEnabled first, because every widget and the preset are dereferenced here.
     */
    private PriceCapPreset createPriceCapData() {
        String selectedPriceCap = (String) this.m_priceCapSpinner.getSelectedItem();
        String value = this.m_priceCapPreset.findValueItem(selectedPriceCap);
        Double valueDouble = (Double) this.m_offsetEditor.getSelection();
        String extraValue = valueDouble != null ? Double.toString(valueDouble.doubleValue()) : null;
        String selectedPriceCapOffsetType = (String) this.m_offsetTypeSpinner.getSelectedItem();
        String modifier = this.m_priceCapPreset.findModifierItem(selectedPriceCapOffsetType);
        return new PriceCapPreset(value, extraValue, modifier);
    }

    private boolean dialogIsShown() {
        AlertDialog alertDialog = this.m_alert;
        return alertDialog != null && alertDialog.isShowing();
    }

    /**
     * True only when all three editors were looked up and a preset was loaded.
     */
    private boolean isPresetEnabled() {
        return (this.m_priceCapSpinner == null || this.m_offsetEditor == null || this.m_offsetTypeSpinner == null || this.m_priceCapPreset == null) ? false : true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (isPresetEnabled()) {
            String priceCap = (String) this.m_priceCapSpinner.getSelectedItem();
            outState.putString("atws.activity.order.midprice.price.cap", this.m_priceCapPreset.findValueItem(priceCap));
            // a missing offset is restored as "no default offset"
            Double offset = (Double) this.m_offsetEditor.getSelection();
            if (offset != null) {
                outState.putDouble("atws.activity.order.midprice.offset", offset.doubleValue());
            }
            String priceOffsetType = (String) this.m_offsetTypeSpinner.getSelectedItem();
            outState.putString("atws.activity.order.midprice.offset.type", this.m_priceCapPreset.findModifierItem(priceOffsetType));
        }
        // Read back in onCreateDialog as the show_dialog flag.
        outState.putBoolean("atws.activity.order.midprice.show_dialog", dialogIsShown());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialogIsShown()) {
            this.m_alert.dismiss();
        }
    }
}
