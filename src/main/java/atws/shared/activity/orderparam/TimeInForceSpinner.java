/*
 * Drop-down for time-in-force that also carries two switch rows, outside regular trading hours
 * (orth) and the price-management algo. Each switch also has an on-screen indicator. applyModel
 * reads the two flags and the TIF text from a quote, matches the text to an item by code or
 * display name (optionally creating a new item), and sets the value. The switch rows are
 * pseudo-items that refresh and every selection change add to or remove from the adapter,
 * following supportsOrth and supportsUseAlgo. TifAdapter draws them as switches, and TifEditor
 * turns toggles into flag updates and listener calls. In this class both features are unsupported
 * and new items are refused; subclasses switch them on by overriding the hooks.
 */
package atws.shared.activity.orderparam;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import atws.shared.R;
import atws.shared.activity.base.ActivityStateBinder;
import atws.shared.app.AppCallbacks;
import atws.shared.connection.Providers;
import atws.shared.localization.AppResources;
import atws.shared.util.ExternalUrls;
import atws.shared.util.UiUtils;
import app.core.AppLog;
import app.order.ExchangeDescriptor;
import app.order.QuoteView;
import app.order.TimeInForce;

public class TimeInForceSpinner extends DropDownBase<ExchangeDescriptor> {
    private final String label;
    private View orthView;
    private View useAlgoView;
    /**
     * Three states: null means the model gave no value, which hides the indicator whatever
     * supportsOrth says; isOrthOn reads null as false.
     */
    private Boolean orthValue;
    private Boolean useAlgoValue;
    /**
     * Pseudo-items for the switch rows; their priorities place them when setItemState sorts the
     * adapter with BY_PRIORITY.
     */
    private ExchangeDescriptor orthTif = new ExchangeDescriptor(TimeInForce.ORTH.getApiName(), 98);
    private ExchangeDescriptor useAlgoTif = new ExchangeDescriptor(TimeInForce.USE_ALGO.getApiName(), 99);
    private static final ExchangeDescriptor DEFAULT_TIF = new ExchangeDescriptor(TimeInForce.DAY.getApiName(), -1);

    public TimeInForceSpinner(ViewHost tables, ArrayList<ExchangeDescriptor> items, View parent, int spinnerId, int textViewId, int labelId, EditRow.ValueListener listener, String label) {
        super(tables, items, parent, spinnerId, textViewId, labelId, listener);
        this.label = label;
    }

    public TimeInForceSpinner(ViewHost tables, ArrayList<ExchangeDescriptor> items, View parent, EditRow.ValueListener listener, String label) {
        this(tables, items, parent, R.id.SpinnerTIF, R.id.TextViewTIFValue, R.id.SpinnerTifLabel, listener, label);
    }

    @Override
    public void onInit() {
        // Either view may be absent from the layout; every later use checks for null.
        orthView = getRowView().findViewById(R.id.OrthOn);
        useAlgoView = getRowView().findViewById(R.id.UseAlgoOn);
    }

    public boolean isOrthOn() {
        return AppLog.orDefaultBoolean(orthValue, false);
    }

    public boolean isUseAlgoOn() {
        return AppLog.orDefaultBoolean(useAlgoValue, false);
    }

    /**
     * Refreshing the editor text also re-evaluates the indicator's visibility.
     */
    protected void setOrthValue(Boolean state) {
        orthValue = state;
        getEditor().updateText();
    }

    protected void setUseAlgoValue(Boolean state) {
        useAlgoValue = state;
        getEditor().updateText();
    }

    protected TifAdapter getTifAdapter() {
        return (TifAdapter) super.getAdapter();
    }

    /**
     * The flags are applied first, so the text and indicator updates that follow already see the
     * new flags.
     */
    @Override
    public void applyModel(Object model) {
        QuoteView bean = (QuoteView) model;
        applyOrthFrom(bean);
        applyUseAlgoFrom(bean);
        Object tifValue = getTifValue(bean);
        String tifString = tifValue != null ? tifValue.toString() : "";
        List<ExchangeDescriptor> items = getItems();
        ExchangeDescriptor item = null;
        // A single-space TIF text is treated like no value and skips matching.
        if (!AppLog.equalsText(" ", tifString) && items != null && items.size() > 0) {
            for (ExchangeDescriptor i : items) {
                TimeInForce t = i.getTimeInForce();
                // Matches either the API code or the display name; the first item that matches
                // wins.
                if (AppLog.equalsText(i.getTimeInForce().getApiName(), tifString) || // codes
                        AppLog.equalsText(t.getDisplayName(), tifString)) { // display names
                    item = i;
                    break;
                }
            }
        }

        boolean isNew = isNewItemAllowed();
        boolean created = false;
        // An unknown, non-blank text becomes a new item only when a subclass allows new items;
        // otherwise the value falls back to createDefault().
        if (item == null && isNew && AppLog.isNotBlankText(tifString)) {
            item = new ExchangeDescriptor(tifString, -1, true);
            created = true;
        }
        setValue(item != null ? item : ExchangeDescriptor.createDefault());
        if (item != null) {
            onItemSelected(item, created);
        } else if ((model instanceof QuoteView.GuardedQuoteView) && items != null && items.size() > 0 && AppLog.isNotBlankText(tifString)) {
            AppLog.logAlert(String.format("Failed to update '%s' Time-In-Force item since '%s' wasn't recognized. Available range:%s", label, tifString, items));
        }
        if (isNew) {
            setItems((List) null);
        }
    }

    /**
     * Accepts a Boolean, or a String read by Boolean.parseBoolean, where only "true" in any case
     * gives true. Any other type, or null, clears the flag to null.
     */
    private void applyUseAlgoFrom(QuoteView bean) {
        Object raw = getUseAlgoRaw(bean);
        if (raw instanceof Boolean) {
            setUseAlgoValue((Boolean) raw);
        } else if (raw instanceof String) {
            setUseAlgoValue(Boolean.parseBoolean((String) raw));
        } else {
            setUseAlgoValue(null);
        }
    }

    private void applyOrthFrom(QuoteView bean) {
        Object raw = getOrthRaw(bean);
        if (raw instanceof Boolean) {
            setOrthValue((Boolean) raw);
        } else if (raw instanceof String) {
            setOrthValue(Boolean.parseBoolean((String) raw));
        } else {
            setOrthValue(null);
        }
    }

    /**
     * Both raw hooks return null here, so unless a subclass overrides them, each applyModel clears
     * the flags.
     */
    protected Object getOrthRaw(QuoteView bean) {
        return null;
    }

    protected Object getUseAlgoRaw(QuoteView bean) {
        return null;
    }

    /**
     * Hook called after applyModel sets a matched or newly created item; created tells which of
     * the two it was.
     */
    public void onItemSelected(ExchangeDescriptor item, boolean created) {

    }

    /**
     * Returns null when no display name matches; parseText passes that result on.
     */
    protected ExchangeDescriptor findByDisplayName(String displayName) {
        for (ExchangeDescriptor tif : getItems()) {
            if (AppLog.equalsIgnoreEmpty(tif.getTimeInForce().getDisplayName(), displayName)) {
                return tif;
            }
        }
        return null;
    }

    @Override
    protected String formatValue(ExchangeDescriptor tif) {
        return formatItem(tif);
    }

    protected String formatItem(ExchangeDescriptor tif) {
        String result = "";
        if (tif != null) {
            result = tif.getTimeInForce().getDisplayName();
        }
        return result;
    }

    @Override
    protected ExchangeDescriptor parseText(String string) {
        return findByDisplayName(string);
    }

    /**
     * Unlike parseText, this never looks up existing items: it always builds an item through
     * newItem, which here is the default descriptor.
     */
    @Override
    protected ExchangeDescriptor parseItem(String string) {
        return newItem(string);
    }

    public boolean isNewItemAllowed() {
        return false;
    }

    protected ExchangeDescriptor newItem(String string) {
        return ExchangeDescriptor.createDefault();
    }

    @Override
    protected int getFocusViewId() {
        return R.id.hidden_focus_requester;
    }

    /**
     * The TIF value is read from the quote's previous-price field.
     */
    protected Object getTifValue(QuoteView model) {
        return model.getPreviousPrice();
    }

    public boolean supportsOrth() {
        return false;
    }

    public boolean supportsUseAlgo() {
        return false;
    }

    protected boolean isOrthLocked() {
        return false;
    }

    protected boolean isUseAlgoLocked() {
        return false;
    }

    /**
     * Syncs both pseudo-items with the supports hooks; it casts the adapter, so it needs the
     * TifAdapter from createItemAdapter to exist.
     */
    public void refresh() {
        updateOrthItem();
        updateUseAlgoItem();
    }

    @Override
    protected ArrayAdapter<ExchangeDescriptor> getAdapter() {
        return getTifAdapter();
    }

    @Override
    protected DropDownHostImpl createHostImpl(Activity activity) {
        return createTifHost(activity);
    }

    protected TifHost createTifHost(Activity activity) {
        return new TifHost(activity);
    }

    @Override
    protected DropDownEditor.ItemAdapter createItemAdapter(Activity activity, List items, DropDownEditor editor) {
        return new TifAdapter(activity, R.layout.order_entry_spinner_item_new, items, editor);
    }

    @Override
    protected DropDownEditor<ExchangeDescriptor> createEditor(DropDownHostImpl host) {
        return new TifEditor(host);
    }

    /**
     * getPosition finds the pseudo-item by equality, so this tells whether the switch row is
     * currently listed.
     */
    private void updateOrthItem() {
        boolean exist = getTifAdapter().getPosition(orthTif) > -1;
        boolean visible = supportsOrth();
        setItemState(orthTif, visible, exist);
    }

    private void updateUseAlgoItem() {
        boolean exist = getTifAdapter().getPosition(useAlgoTif) > -1;
        boolean visible = supportsUseAlgo();
        setItemState(useAlgoTif, visible, exist);
    }

    /**
     * Adds and re-sorts only when a row is needed but missing, and removes it only when it is
     * listed but unsupported. In the other two cases the list is untouched, but the text and
     * indicators are still refreshed.
     */
    private void setItemState(ExchangeDescriptor item, boolean visible, boolean exist) {
        if (visible && !exist) {
            getTifAdapter().add(item);
            getTifAdapter().sort(ExchangeDescriptor.BY_PRIORITY);
            getTifAdapter().notifyDataSetChanged();
        } else if (!visible && exist) {
            getTifAdapter().remove(item);
            getTifAdapter().notifyDataSetChanged();
        }
        getEditor().updateText();
    }

    /**
     * Item view types come from OrderRowType codes; the two switch types get a custom row and
     * every other type the base row.
     */
    private static class TifAdapter extends DropDownEditor.ItemAdapter<ExchangeDescriptor> {

        public TifAdapter(Activity act, int textViewResId, List<ExchangeDescriptor> items, DropDownEditor<ExchangeDescriptor> editor) {
            super(act, textViewResId, items, editor);
        }

        /**
         * Returning true makes the row swallow any touch its children, such as the switch, do not
         * handle, so tapping the row's background does nothing.
         */
        private static final View.OnTouchListener CONSUME_TOUCH = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };

        @Override
        public View getView(int pos, View v, ViewGroup p) {
            int type = getItemViewType(pos);
            View result;
            if (type == OrderRowType.TIF_ORTH.getCode()) {
                if (v == null) {
                    v = getInflater().inflate(R.layout.order_entry_tif_checkbox_spinner_item, null);
                }
                ((ImageView) v.findViewById(R.id.checkbox_row_icon)).setImageDrawable(AppResources.getDrawable(R.drawable.outside_rth));
                v.findViewById(R.id.info_link).setVisibility(View.GONE);
                ((TextView) v.findViewById(R.id.checkbox_title)).setText(R.string.OUTSIDE_RTH);
                final SwitchCompat checkbox = (SwitchCompat) v.findViewById(R.id.SpinnerCheckBox);
                final TifEditor editor = (TifEditor) getOwner();
                final TifHost h = (TifHost) editor.getHost();
                // The listener is detached before setChecked so that binding a recycled view does
                // not fire the previous toggle handler.
                checkbox.setOnCheckedChangeListener(null);
                checkbox.setChecked(h.isOrthChecked());
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        editor.onOrthToggled(isChecked);
                    }
                });
                // A locked flag leaves the switch visible but not toggleable.
                checkbox.setEnabled(!h.isOrthLocked());
                result = v;
                v.setOnTouchListener(CONSUME_TOUCH);
            } else if (type == OrderRowType.TIF_USE_ALGO.getCode()) {
                if (v == null) {
                    v = getInflater().inflate(R.layout.order_entry_tif_checkbox_spinner_item, null);
                }
                ((ImageView) v.findViewById(R.id.checkbox_row_icon)).setImageDrawable(AppResources.getDrawable(R.drawable.price_mgmt_algo_18));
                View info = v.findViewById(R.id.info_link);
                info.setVisibility(View.VISIBLE);
                info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAlgoInfo();
                    }
                });

                ((TextView) v.findViewById(R.id.checkbox_title)).setText(R.string.USE_PRICE_MANAGEMENT_ALGO);
                final SwitchCompat checkbox = (SwitchCompat) v.findViewById(R.id.SpinnerCheckBox);
                final TifEditor editor = (TifEditor) getOwner();
                final TifHost h = (TifHost) editor.getHost();
                checkbox.setOnCheckedChangeListener(null);
                checkbox.setChecked(h.isUseAlgoChecked());
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        editor.onUseAlgoToggled(isChecked);
                    }
                });
                checkbox.setEnabled(!h.isUseAlgoLocked());

                result = v;
                v.setOnTouchListener(CONSUME_TOUCH);
            } else {
                result = super.getView(pos, v, p);
            }
            return result;
        }

        private void openAlgoInfo() {
            // The link is fetched asynchronously by key and opened when it arrives; nothing
            // happens if the settings object is not an ActivityStateBinder.
            final AppCallbacks app = Providers.getAppFacade().getSettings();
            if (app instanceof ActivityStateBinder) {
                ((ActivityStateBinder) app).fetchLink("price_mgmt_info", ExternalUrls.getContactUrl(), new ExternalUrls.UrlFetchCallback() {
                    @Override
                    public void onResult(Object v) {
                        showInfo((String) v);
                    }

                    public void showInfo(String result) {
                        ((ActivityStateBinder) app).openUrl(result, true, null);
                    }
                });
            }
        }

        @Override
        public float measureItemAt(TextPaint paint, int i) {
            int type = getItemViewType(i);
            float result;
            if (type == OrderRowType.TIF_ORTH.getCode() || type == OrderRowType.TIF_USE_ALGO.getCode()) {
                // This holds the screen density, not a width. The switch rows get a fixed 200dp
                // width, rounded: density 2.0 gives 400.5, truncated to 400 pixels.
                float displayWidth = getContext().getResources().getDisplayMetrics().density;
                result = (int) (200 * displayWidth + 0.5f);
            } else {
                result = super.measureItemAt(paint, i);
            }
            return result;
        }
    }

    private class TifEditor extends DropDownEditorImpl {

        public TifEditor(DropDownHostImpl host) {
            super(host);
        }

        @Override
        protected void attachClickListener() {
            super.attachClickListener();
            setListenersEnabled(true);
        }

        /**
         * Indicator clicks are wired only when both indicator views exist.
         */
        private void setListenersEnabled(boolean enabled) {
            if (orthView != null && useAlgoView != null) {
                if (enabled) {
                    attachListener(orthView);
                    attachListener(useAlgoView);
                } else {
                    orthView.setOnClickListener(null);
                    useAlgoView.setOnClickListener(null);
                }
            }
        }

        /**
         * Writes the formatted selection to the host's text view and the row's value view, then
         * recomputes both indicators; it does nothing while the host has no text view.
         */
        @Override
        public void updateText() {
            TextView textView = getHost().getTextView();
            if (textView != null) {
                ExchangeDescriptor spinner = getSelected();
                String text = getHost().formatItem(spinner);
                textView.setText(text);
                TimeInForceSpinner.this.getValueView().setText(text);
                updateOrthVisibility();
                updateUseAlgoVisibility();
            }
        }

        private void updateOrthVisibility() {
            if (orthView == null) {
                return;
            }
            // The indicator is hidden when the row is disabled, the feature is unsupported or the
            // flag is unknown; otherwise it shows exactly when the flag is on.
            if (!TimeInForceSpinner.this.isEnabled() || !supportsOrth() || orthValue == null) {
                orthView.setVisibility(View.GONE);
            } else {
                UiUtils.setVisibleOrGone(orthView, isOrthOn());
            }
        }

        private void updateUseAlgoVisibility() {
            if (useAlgoView == null) {
                return;
            }
            if (!TimeInForceSpinner.this.isEnabled() || !supportsUseAlgo() || useAlgoValue == null) {
                useAlgoView.setVisibility(View.GONE);
            } else {
                UiUtils.setVisibleOrGone(useAlgoView, isUseAlgoOn());
            }
        }

        /**
         * After each selection the switch rows are re-checked against supportsOrth and
         * supportsUseAlgo.
         */
        @Override
        protected void onSelectionChanged(ExchangeDescriptor prev, ExchangeDescriptor item) {
            super.onSelectionChanged(prev, item);
            updateOrthItem();
            updateUseAlgoItem();
        }

        /**
         * Marks the row editable, stores the flag, notifies the row's listener and redraws the
         * text and indicators.
         */
        protected void onOrthToggled(boolean newState) {
            TimeInForceSpinner.this.setEditable(true);
            setOrthValue(newState);
            EditRow.ValueListener l = TimeInForceSpinner.this.getListener();
            l.onValueChanged(TimeInForceSpinner.this, TimeInForceSpinner.this.getValueNow());
            updateText();
        }

        protected void onUseAlgoToggled(boolean newState) {
            TimeInForceSpinner.this.setEditable(true);
            setUseAlgoValue(newState);
            EditRow.ValueListener l = TimeInForceSpinner.this.getListener();
            l.onValueChanged(TimeInForceSpinner.this, TimeInForceSpinner.this.getValueNow());
            updateText();
        }

        @Override
        protected void setClickDisabled(boolean disabled) {
            // Runs after the base class has changed its click state.
            super.setClickDisabled(disabled);
            // The on-screen indicators take clicks only while the editor's clicks are not disabled.
            setListenersEnabled(!disabled);
        }
    }

    /**
     * TifAdapter is static, so it reaches the outer flags and locks only through this host, taken
     * from the editor.
     */
    private class TifHost extends DropDownHostImpl {
        public TifHost(Activity activity) {
            super(activity);
        }

        public boolean isOrthChecked() {
            return isOrthOn();
        }

        public boolean isOrthLocked() {
            return TimeInForceSpinner.this.isOrthLocked();
        }

        public boolean isUseAlgoChecked() {
            return isUseAlgoOn();
        }

        public boolean isUseAlgoLocked() {
            return TimeInForceSpinner.this.isUseAlgoLocked();
        }
    }
}
