/*
 * Base alert dialog that hosts a wheel editor inflated from a layout and commits its value through
 * an OK button. The constructor inflates the content, lets the subclass build its wheel through
 * initWheel, then wires the buttons and layout in setupViews. Because initWheel runs inside this
 * constructor, subclass fields with initializers are not yet set at that point. An OK click
 * flushes the wheel with notifyChanged and then calls commitValue.
 */
package atws.shared.activity.wheeleditor;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import atws.shared.R;
import atws.shared.app.SafeAlertDialog;
import atws.shared.localization.AppResources;
import atws.shared.ui.component.WheelPicker;
import atws.shared.util.UiUtils;

/**
 * Alert dialog based on parent wheel and information in intent.
 * Depends on subclass for implementation details.
 */
public abstract class WheelEditorDialog<T> extends SafeAlertDialog {
    private final Intent intent;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onOkClicked();
        }
    };

    public WheelEditorDialog(Context context, Intent intent) {
        // Dark and light themes each use their own non-dimming dialog style. A tap outside the
        // dialog cancels it.
        super(context, UiUtils.isDarkTheme() ? R.style.AppCompatIconDialogDarkNoneDimming : R.style.AppCompatIconDialogNoneDimming);
        setCanceledOnTouchOutside(true);
        this.intent = intent;
        ViewGroup wheelEditorDialogContainer = createContentView(getContext());
        setView(wheelEditorDialogContainer);

        // The wheel is built into the wheel_editor view before setupViews runs, and setupViews
        // then positions views relative to it.
        ViewGroup mainContainer = (ViewGroup) wheelEditorDialogContainer.findViewById(R.id.wheel_editor);
        initWheel(mainContainer);
        setupViews(wheelEditorDialogContainer);

        // The window is centred and sized to its content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    protected ViewGroup createContentView(Context context) {
        return (ViewGroup) LayoutInflater.from(context).inflate(R.layout.wheel_editor_container, null);
    }

    /**
     * Sets initial state of views based on intent.
     */
    protected void setupViews(ViewGroup mainContainer) {
        Button okButton = (Button) this.findViewById(R.id.button_ok);
        okButton.setOnClickListener(clickListener);
        okButton.setText(AppResources.getString(R.string.SELECT));

        // A null intent skips both extras and keeps the layout's defaults.
        if (intent != null) {
            // Step buttons are hidden unless the intent explicitly passes false for
            // hideStepButtons.
            if (intent.getBooleanExtra("atws.activity.wheeleditor.hideStepButtons", true)) {
                this.findViewById(R.id.button_minus).setVisibility(View.GONE);
                this.findViewById(R.id.button_plus).setVisibility(View.GONE);
            }

            // The market data holder is hidden only when the intent explicitly passes false.
            if (!intent.getBooleanExtra("atws.activity.wheeleditor.hasMktData", true)) {
                mainContainer.findViewById(R.id.mkt_data_holder).setVisibility(View.GONE);
            }
        }
        //adjust the wheel content height
        RelativeLayout.LayoutParams tableParams = (RelativeLayout.LayoutParams) findViewById(R.id.wheel_editor_container).getLayoutParams();

        // addRule with 0 removes a rule, so the container is no longer centred horizontally, and
        // its height follows its content.
        tableParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        tableParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

        RelativeLayout.LayoutParams buttonParam = (RelativeLayout.LayoutParams) okButton.getLayoutParams();
        // Places OK to the right of the wheel, vertically centred, and removes horizontal centring
        // and bottom alignment.
        buttonParam.addRule(RelativeLayout.RIGHT_OF, R.id.wheel_editor_container);
        buttonParam.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        buttonParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        buttonParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
    }

    private void onOkClicked() {
        // Flushes the wheel's pending state before the subclass reads it in commitValue.
        getWheel().notifyChanged();
        commitValue();
    }

    protected abstract WheelPicker<T> getWheel();

    protected abstract void initWheel(ViewGroup mainContainer);

    protected abstract void commitValue();

    @Override
    public void show() {
        super.show();

        // The height is reset to wrap content only once the dialog is actually showing and its
        // view exists.
        if (isShowing()) {
            getDialogView().getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }
}
