/*
 * Android screen for editing an alert condition. It first obtains or reuses a
 * ConditionEditSubscription, then hands itself to a ConditionEditor that drives the fields and
 * tracks changes. Price and percent spinner editors are filled from values the subscription reads
 * from its model. Saving returns the editor's result intent with RESULT_OK, and discarding returns
 * RESULT_CANCELED. Pressing back with unsaved changes opens dialog 4, which offers both choices.
 * Because isChartTraderAllowed returns false, the chart trader drawer setup and drawer locking are
 * skipped.
 */
package atws.activity.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import atws.activity.base.BaseActivity;
import atws.activity.base.SaveDiscardButtons;
import atws.activity.navmenu.DoubleNavMenuDrawer;
import atws.activity.navmenu.NavMenuListener;
import atws.app.R;
import atws.app.SubscriptionManager;
import atws.shared.activity.alert.AlertView;
import atws.shared.activity.alert.ComboLegView;
import atws.shared.activity.alert.ConditionEditor;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.localization.AppResources;
import atws.shared.ui.editor.PercentEditorAdapter;
import atws.shared.ui.editor.PriceEditorAdapter;
import atws.shared.ui.editor.TwsSpinnerEditor;
import atws.shared.util.UiUtils;

import app.control.FormattedPrice;

public class ConditionEditActivity extends BaseActivity<ConditionEditSubscription> implements AlertView {

    /**
     * Created in onCreateGuarded. The resume, stop, result, back and save-state paths all call
     * into it.
     */
    private ConditionEditor m_logic;
    private TwsSpinnerEditor<PercentEditorAdapter> m_percentEditor;
    private TwsSpinnerEditor<PriceEditorAdapter> m_priceEditor;
    /**
     * Set by getSubscription, which must run before the row setup methods because they dereference
     * it.
     */
    private ConditionEditSubscription m_subscription;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionManager.conditionEditKey;
    }

    @Override
    public ComboLegView getTheSubscription() {
        return m_subscription;
    }

    @Override
    protected NavMenuListener rightDrawerParams() {
        // When allowed, the drawer width is the screen width minus the preview size. For example,
        // a 1080 px screen with a 120 px preview gives a 960 px drawer and a 120 px indicator.
        if (isChartTraderAllowed()) {
            NavMenuListener params = new NavMenuListener();
            int previewSize = AppResources.getDimensionPixels(R.dimen.oe_slider_preview);
            params.width = UiUtils.getScreenWidth((Context) this) - previewSize;
            params.layoutId = R.layout.chart_trader;
            params.indicatorWidth = previewSize;
            params.indicatorLayoutId = R.layout.chart_trader_indicator;
            return params;
        }
        return super.rightDrawerParams();
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // Called for its side effect of assigning m_subscription. The return value is not needed
        // here.
        getSubscription();
        setContentView(R.layout.alert_condition_edit);
        m_logic = new ConditionEditor(this);
        // Receives the saved state so the editor can restore fields after the activity is
        // recreated.
        m_logic.onCreate(savedInstanceState);
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConditionEditActivity.this.onBackPressed();
            }
        });
        new SaveDiscardButtons(contentView(), null, new Runnable() {

            @Override
            public void run() {
                ConditionEditActivity.this.saveAndFinish();
            }
        }, null, new Runnable() {

            @Override
            public void run() {
                ConditionEditActivity.this.discardAndFinish();
            }
        });

        // Hides the keyboard only on ACTION_DOWN, so once per gesture. It returns false, so the
        // spinner still receives the touch and opens normally.
        View.OnTouchListener hideSoftInputOnTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    UiUtils.hideSoftInput(getActivity(), v.getWindowToken());
                }
                return false;
            }
        };
        findViewById(R.id.spinner_method).setOnTouchListener(hideSoftInputOnTouchListener);
        findViewById(R.id.spinner_operator).setOnTouchListener(hideSoftInputOnTouchListener);
        findViewById(R.id.spinner_type).setOnTouchListener(hideSoftInputOnTouchListener);
        setupPriceRow();
        setupPercentRow();
        // Keeps the contract button's padding at least as large as its background drawable's
        // padding.
        applyGreatestPadding((Button) findViewById(R.id.button_contract));
        enableNavigationDrawer(false);
    }

    /**
     * Takes the larger value per side. For example, a view left padding of 8 against a drawable
     * left of 12 gives 12, and a top of 10 against 4 keeps 10. Nothing changes if there is no
     * background or the drawable reports no padding.
     */
    private static void applyGreatestPadding(View v) {
        Drawable d = v.getBackground();
        if (d == null) {
            return;
        }

        Rect paddingDrawableRect = new Rect();
        if (!d.getPadding(paddingDrawableRect)) {
            return;
        }

        int left = v.getPaddingLeft() > paddingDrawableRect.left ? v.getPaddingLeft() : paddingDrawableRect.left;
        int top = v.getPaddingTop() > paddingDrawableRect.top ? v.getPaddingTop() : paddingDrawableRect.top;
        int right = v.getPaddingRight() > paddingDrawableRect.right ? v.getPaddingRight() : paddingDrawableRect.right;
        int bottom = v.getPaddingBottom() > paddingDrawableRect.bottom
                ? v.getPaddingBottom()
                : paddingDrawableRect.bottom;
        v.setPadding(left, top, right, bottom);
    }

    private void setupPriceRow() {
        m_priceEditor = (TwsSpinnerEditor<PriceEditorAdapter>) findViewById(R.id.priceEditor);
        // The price row is filled now only when the model reports its price rules as applied.
        // Otherwise the spinner keeps no adapter until processPriceRules is called.
        if (m_subscription.isValid()) {
            processPriceRules();
        }
    }

    private void setupPercentRow() {
        m_percentEditor = (TwsSpinnerEditor<PercentEditorAdapter>) findViewById(R.id.percentEditor);
        PercentEditorAdapter adapter = new PercentEditorAdapter(this);
        m_percentEditor.setAdapter(adapter);
        // The current percent is selected by its string form, so 5 selects "5".
        m_percentEditor.setSelection(Integer.toString(m_subscription.getPercent()));
    }

    /**
     * If there are no changes, saving counts as discarding and returns RESULT_CANCELED. If there
     * are changes but the result intent is null, an invalid-price message is sent and the screen
     * stays open.
     */
    private void saveAndFinish() {
        if (m_logic.isChanged()) {
            Intent resultIntent = m_logic.buildResultIntent();
            if (resultIntent != null) {
                setResult(RESULT_OK, resultIntent);
                // Calls super.onBackPressed rather than this.onBackPressed, because the override
                // would check isChanged again and reopen the save dialog.
                super.onBackPressed();
            } else {
                m_subscription.sendMessage(AppResources.getString(R.string.INVALID_PRICE));
            }
        } else {
            discardAndFinish();
        }
    }

    @Override
    public void discardAndFinish() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Fields are shown again on every resume, not only after creation.
        m_logic.showFields();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The editor's date/time resource is released after the base stop handling.
        m_logic.releaseDateTime();
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        m_logic.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (m_logic.isChanged()) {
            UiUtils.hideSoftInput(getActivity(), getWindow().getDecorView().getWindowToken());
            // Id 4 must match the id checked in onCreateDialog. The keyboard is hidden before the
            // dialog appears.
            showDialog(4);
        } else {
            discardAndFinish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if (id == 4) {
            // Choosing save can still keep the screen open if saveAndFinish finds an invalid
            // price.
            return UiUtils.createDialogWithButtons(this, AppResources.getString(R.string.SAVE_CHANGES),
                    R.string.SAVE, R.string.DISCARD, new Runnable() {

                        @Override
                        public void run() {
                            saveAndFinish();
                        }
                    }, new Runnable() {

                        @Override
                        public void run() {
                            discardAndFinish();
                        }
                    }
            );
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    public void processPriceRules() {
        // The model's price is formatted by its price rules and selected as a string. The adapter
        // gets the rules and the model's getPriceFor value for that same price.
        double price = m_subscription.getPrice();
        FormattedPrice priceRulesApplied = m_subscription.getPriceRules().toFormattedPrice(price);

        PriceEditorAdapter adapter = new PriceEditorAdapter(
                this, m_subscription.getPriceRules(), m_subscription.getPriceFor(price));
        m_priceEditor.setAdapter(adapter);
        m_priceEditor.setSelection(priceRulesApplied.toString());
    }

    @Override
    protected BaseSubscription<?> getSubscription() {
        // Prefers a located existing subscription. A reused one is pointed at this activity so
        // that model callbacks reach the current instance.
        if (m_subscription == null) {
            m_subscription = locateSubscription();
        }

        if (m_subscription == null) {
            // A new subscription registers itself with SubscriptionManager and subscribes its
            // model inside its constructor.
            m_subscription = new ConditionEditSubscription(createSubscriptionKey(), this);
        } else {
            m_subscription.setActivity(this);
        }
        return m_subscription;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void setCaption(String caption) {
        getTwsToolbar().setTitleText(caption);
    }

    @Override
    public FormattedPrice getSelectedPrice() {
        // The price spinner's selection must be a Double. It is formatted with the same price
        // rules used to fill the spinner.
        return m_subscription.getPriceRules().toFormattedPrice((Double) m_priceEditor.getSelection());
    }

    @Override
    public int getSelectedPercent() {
        // Unboxes the spinner selection, so a null selection throws NullPointerException.
        return (Integer) m_percentEditor.getSelection();
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        // Skips the editor's state if onCreateGuarded has not yet assigned m_logic.
        if (m_logic != null) {
            m_logic.onSaveState(outState);
        }
        super.onSaveInstanceStateGuarded(outState);
    }

    @Override
    protected boolean showNavMenu() {
        return true;
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back_3dot;
    }

    @Override
    public void enableNavigationDrawer(boolean enable) {
        // Does nothing while isChartTraderAllowed returns false.
        if (isChartTraderAllowed()) {
            ((DoubleNavMenuDrawer) navigationDrawer()).setDrawerLocked(enable);
        }
    }

    /**
     * Constant false, so both chart trader branches in this class never run.
     */
    private boolean isChartTraderAllowed() {
        return false;
    }
}
