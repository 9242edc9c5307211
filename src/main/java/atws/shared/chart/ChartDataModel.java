/*
 * Builds and runs the chart settings dialog in code: a row of chart kind toggles, four check
 * boxes, the studies panel and OK and Cancel buttons, inside a scroll view. applySettings copies
 * the saved ApplicationSettings into the controls, and saveSettings copies them back, setting
 * m_changed for each value that differs. The studies panel reports its own saves through
 * onStudiesChanged, which also sets m_changed. Every close goes through the dismiss listener,
 * which closes the panel and reloads the chart once if m_changed is set. Because of this, OK must
 * save before it dismisses.
 */
package atws.shared.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.control.ContractRecord;
import atws.shared.R;
import atws.shared.activity.base.ChartSubscription;
import atws.shared.activity.base.DelegatingActivityHelper;
import atws.shared.localization.AppResources;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.ui.component.ToggleGroup;
import chart.ChartType;

/**
 * The chart settings dialog: the chart kind, what the chart shows and the selected studies. The
 * settings are read each time the dialog is prepared and saved when OK is pressed; a change reloads
 * the chart.
 */
public class ChartDataModel extends Dialog implements OrderListener.Callback {

    /**
     * The kinds of chart the settings offer.
     */
    public enum ChartKind {
        /**
         * Each kind wraps the ChartType whose name is stored in the settings and whose label the
         * toggle shows.
         */
        LINE(ChartType.LINE), BAR(ChartType.BAR), CANDLE(ChartType.CANDLE);

        private final ChartType m_type;

        ChartKind(ChartType type) {
            m_type = type;
        }

        public ChartType getType() {
            return m_type;
        }

        public String getLabel() {
            return m_type.getLabel();
        }

        /**
         * Null for a stored name that no kind has.
         */
        public static ChartKind fromName(String name) {
            // A linear search over the three kinds by stored name. For example, BAR's type name
            // returns BAR.
            for (ChartKind kind : values()) {
                if (kind.m_type.getName().equals(name)) {
                    return kind;
                }
            }
            return null;
        }
    }

    /**
     * A chart choice shown by its label.
     */
    public static class ChartDataItem implements ChartDataAdapterBase.AdapterItem {
        private final String m_label;

        private ChartDataItem(String label) {
            m_label = label;
        }

        /**
         * The only way to build an item, because the constructor is private.
         */
        public static ChartDataItem of(String label) {
            return new ChartDataItem(label);
        }

        @Override
        public String getLabel() {
            return m_label;
        }

        @Override
        public String toString() {
            return m_label;
        }
    }

    /**
     * Gives access to the chart subscription that is reloaded and gets onSettingsChanged after a
     * change.
     */
    private final ChartContainer m_chart;
    /**
     * The theme chosen at construction. It picks the dialog style and the toggle look, and
     * getCallback returns it.
     */
    private final boolean m_dark;
    private final ToggleGroup<ChartKind> m_kinds;
    private final CheckBox m_studies;
    private final CheckBox m_indicators;
    private final CheckBox m_annotations;
    private final CheckBox m_orth;
    private final StudiesPanel m_studiesPanel;
    /**
     * The kind last picked in the toggle group. saveSettings reads it, so it must not be null
     * there, and applySettings ensures that with its BAR fallback.
     */
    private ChartKind m_kind;
    /**
     * Set by a differing save or a studies change, and cleared by applySettings or by the dismiss
     * listener after it reloads.
     */
    private boolean m_changed;

    public ChartDataModel(Activity activity, ChartContainer chart, ContractRecord record, DelegatingActivityHelper subscription, boolean dark) {
        super(activity, dark ? AppResources.StyleIds.ChartDialogDark : AppResources.StyleIds.ChartDialog);
        m_chart = chart;
        m_dark = dark;
        setOwnerActivity(activity);
        setTitle(AppResources.getString(R.string.SETTINGS));

        Context ctx = getContext();
        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        // The padding is 8 dp converted to pixels, so at density 2.0 it is 16 pixels on each side.
        int padding = (int) (8 * ctx.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        LinearLayout kindsRow = new LinearLayout(ctx);
        kindsRow.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(kindsRow);
        // Selecting a toggle only records the kind. Nothing is written until OK is pressed.
        m_kinds = new ToggleGroup<ChartKind>(new ToggleGroup.ToggleListener<ChartKind>() {
            @Override
            public void onToggle(ChartKind item) {
                m_kind = item;
            }

            @Override
            public Context context() {
                return getContext();
            }
        }, AppResources.getDimensionPixels(R.dimen.chart_font_size), kindsRow, dark, ChartKind.values());

        m_studies = addCheckBox(content, R.string.CHART_STUDIES);
        m_indicators = addCheckBox(content, R.string.CHART_TECHNICAL_INDICATORS);
        m_annotations = addCheckBox(content, R.string.CHART_ANNOTATIONS);
        m_orth = addCheckBox(content, R.string.OUTSIDE_RTH);

        // The dialog passes itself both as the panel's host and as its OrderListener.Callback. A
        // null record gives the panel a null symbol.
        m_studiesPanel = new StudiesPanel(this, record != null ? record.getSymbol() : null, this);
        content.addView(m_studiesPanel.getView());

        LinearLayout buttons = new LinearLayout(ctx);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button ok = new Button(ctx);
        ok.setText(AppResources.getString(R.string.OK));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save must run before dismiss, because the dismiss listener reads the
                // m_changed flag that the save sets.
                saveSettings();
                dismiss();
            }
        });
        Button cancel = new Button(ctx);
        cancel.setText(AppResources.getString(R.string.CANCEL));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel writes none of the shown settings, but it still ends in the dismiss
                // listener.
                cancel();
            }
        });
        // A zero width with weight 1 on both buttons splits the row into equal halves.
        buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(buttons);

        ScrollView root = new ScrollView(ctx);
        root.addView(content);
        setContentView(root);
        setupDialogView(root);
        // A touch outside cancels the dialog, which again runs the dismiss listener.
        setCanceledOnTouchOutside(true);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The panel is closed on every dismiss, whether through OK, Cancel or an outside
                // touch.
                m_studiesPanel.close();
                // Studies are saved as they are edited, so a change there reloads the chart even
                // when the dialog is cancelled.
                if (m_changed) {
                    m_changed = false;
                    reloadChart();
                }
            }
        });
        // The controls must show the saved state before the first display. This also clears
        // m_changed.
        applySettings();
        // the server's studies config, then the user's studies from it, for the studies panel
        chart.getChartSubscription().loadStudiesConfig(new Runnable() {
            @Override
            public void run() {
                // The view refresh is posted to the UI thread, so the callback may run on any
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_studiesPanel.refresh();
                    }
                });
            }
        });
    }

    /**
     * Appends a check box with the localized text to the parent and returns it, so the order of
     * calls is the order on screen.
     */
    private CheckBox addCheckBox(ViewGroup parent, int textId) {
        CheckBox box = new CheckBox(parent.getContext());
        box.setText(AppResources.getString(textId));
        parent.addView(box);
        return box;
    }

    /**
     * A dialog view is made at least nine tenths of the screen wide, so its rows don't wrap.
     */
    public static void setupDialogView(View rootView) {
        DisplayMetrics metrics = rootView.getResources().getDisplayMetrics();
        // For example, a screen 1080 pixels wide gives a minimum width of 972 pixels.
        rootView.setMinimumWidth((int) (metrics.widthPixels * 0.9f));
    }

    /**
     * Shows the saved settings and the current studies selection.
     */
    public void applySettings() {
        ApplicationSettings settings = ApplicationSettings.instance;
        // An unknown or missing stored name gives null, which falls back to BAR below.
        m_kind = ChartKind.fromName(settings.getChartType());
        if (m_kind == null) {
            m_kind = ChartKind.BAR;
        }
        m_kinds.select(m_kind);
        m_studies.setChecked(settings.isChartStudies());
        m_indicators.setChecked(settings.isChartIndicators());
        m_annotations.setChecked(settings.isChartAnnotations());
        m_orth.setChecked(settings.isChartOrth());
        m_studiesPanel.refresh();
        // Clearing the flag here means that a studies change before a re-prepare no longer
        // triggers a reload on dismiss.
        m_changed = false;
    }

    /**
     * Called before each showing, so the dialog drops unsaved edits from an earlier opening.
     */
    public void prepare() {
        applySettings();
    }

    public void refreshData() {
        applySettings();
    }

    /**
     * Writes the shown settings; any that differs from the saved one marks the dialog changed.
     */
    private void saveSettings() {
        ApplicationSettings settings = ApplicationSettings.instance;
        // The stored kind is compared by type name, so choosing the same kind again writes
        // nothing.
        String type = m_kind.getType().getName();
        if (!type.equals(settings.getChartType())) {
            settings.setChartType(type);
            m_changed = true;
        }
        if (m_studies.isChecked() != settings.isChartStudies()) {
            settings.setChartStudies(m_studies.isChecked());
            m_changed = true;
        }
        if (m_indicators.isChecked() != settings.isChartIndicators()) {
            settings.setChartIndicators(m_indicators.isChecked());
            m_changed = true;
        }
        if (m_annotations.isChecked() != settings.isChartAnnotations()) {
            settings.setChartAnnotations(m_annotations.isChecked());
            m_changed = true;
        }
        if (m_orth.isChecked() != settings.isChartOrth()) {
            settings.setChartOrth(m_orth.isChecked());
            m_changed = true;
        }
    }

    private void reloadChart() {
        // The subscription may be null, in which case only the container is told about the change.
        ChartSubscription<?> subscription = m_chart.getChartSubscription();
        if (subscription != null) {
            subscription.reloadChart();
        }
        m_chart.onSettingsChanged();
    }

    /**
     * Whether the dark theme is used; dialogs opened from this one follow it.
     */
    public boolean getCallback() {
        return m_dark;
    }

    public boolean isChanged() {
        return m_changed;
    }

    /**
     * Lets the owner set or clear the reload that the next dismiss performs.
     */
    public void setChanged(boolean changed) {
        m_changed = changed;
    }

    @Override
    public void onStudiesChanged() {
        m_changed = true;
    }
}
