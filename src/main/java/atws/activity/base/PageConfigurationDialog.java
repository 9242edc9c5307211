/*
 * Shows a page's configuration menu as a dialog whose rows come from a PageConfigHost. Each
 * rebuild takes the host's item list and appends a Report Problem action when allowed and not
 * already there. It drops items hidden through applyItemVisibility and inflates a row for each
 * remaining item. Rows are measured as they are added, and the container width snaps to one of
 * four preset steps. Subclasses supply the layout, the container id and initViews, which runs
 * before the layout is inflated.
 */
package atws.activity.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.AppLog;

import atws.activity.pageconfig.PageConfigMenuHolder;
import atws.app.R;
import atws.shared.activity.config2.ConfigDialog;
import atws.shared.activity.config2.PageConfigHost;
import atws.shared.activity.config2.PageConfigItem;
import atws.shared.app.SafeAlertDialog;
import atws.shared.localization.AppResources;
import atws.shared.log.LogUploader2;
import atws.shared.persistent.ApplicationSettings;
import atws.shared.util.UiUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PageConfigurationDialog extends SafeAlertDialog implements ConfigDialog {

    /**
     * Visibility by item title, set through applyItemVisibility; titles missing from the map are
     * shown.
     */
    private final Map<String, Boolean> m_visibilityHashedItems = new HashMap<String, Boolean>();
    private final PageConfigHost m_configSource;
    private ViewGroup m_view;

    private final Activity m_activity;
    /**
     * The four widths the container can take.
     */
    private final int [] m_widthAmortization = new int[4];

    public PageConfigurationDialog(Activity activity, PageConfigHost configSource, int theme) {
        super(activity, theme);
        m_activity = activity;
        initViews();
        int minimumWidth = AppResources.getDimensionPixels(R.dimen.page_config_container_minimum_width);
        int betweenPoints = UiUtils.dpToPx(56);
        for (int i = 0; i < m_widthAmortization.length; i++) {
            // Steps rise by 56dp from the minimum: min, min+56dp, min+112dp and min+168dp.
            m_widthAmortization[i] = minimumWidth + i * betweenPoints;
        }

        m_configSource = configSource;
        m_view = (ViewGroup) getLayoutInflater().inflate(getLayoutResId(), null);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // Cancelling, including a tap outside the dialog, tells the host to dismiss its
        // configuration dialog.
        setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                m_configSource.dismissPageConfigurationDialog();
            }
        });
        rebuildItems();
        setView(m_view);
    }

    public void refresh() {
        rebuildItems();
    }

    private void rebuildItems() {
        // The host's list itself is passed on, so the Report Problem item is appended to that same
        // list.
        List configItemsList = m_configSource.configItemsList();
        if (configItemsList != null && ApplicationSettings.instance.isReportProblemAllowed()) {
            addReportProblemItem(m_activity, configItemsList);
        }
        populateContainer(m_view, configItemsList);
    }

    private static void addReportProblemItem(final Activity activity, List<PageConfigItem<?>> configItemsList) {
        boolean haveReportProblem = false;
        for (PageConfigItem<?> i : configItemsList) {
            // A row whose title matches the localized Report Problem text counts as already
            // present.
            if (AppLog.equalsIgnoreEmpty(i.getTitle(), AppResources.getString(R.string.REPORT_PROBLEM))) {
                haveReportProblem = true;
                break;
            }
        }
        // Do not add Report Problem if line itself already exist
        if (!haveReportProblem) {
            Runnable onClick = new Runnable() {
                public void run() {
                    LogUploader2.showReportDialog(activity, true, true);
                }
            };
            configItemsList.add(new PageConfigItem(AppResources.getString(R.string.REPORT_PROBLEM), PageConfigItem.ItemType.ACTION, onClick, null, "UploadDiagnostics"));
        }
    }

    private void populateContainer(ViewGroup v, List<PageConfigItem<?>> configItemsList) {
        ViewGroup container = (ViewGroup) v.findViewById(getContainerId());
        // Old rows are removed first, so refresh and applyItemVisibility rebuild without
        // duplicates.
        container.removeAllViews();
        if (!AppLog.isEmptyList(configItemsList)) {
            LayoutInflater inflater = getLayoutInflater();
            // Rows are measured at most 280dp wide.
            int i = UiUtils.dpToPx(280);
            int backgroundStrokeWidth = AppResources.getDimensionPixels(R.dimen.page_config_dialog_background_stroke_width);

            int maxLength = 0;
            boolean measured = true;
            int maxWidth = 0;
            for (PageConfigItem<?> configItem : configItemsList) {
                final String title = configItem.getTitle();
                boolean accept = true;
                if (AppLog.isNotEmpty(title)) {
                    Boolean visibility = m_visibilityHashedItems.get(title);
                    // Items with an empty title are always shown; others follow the map and
                    // default to visible.
                    accept = visibility == null ? true : visibility;
                }
                if (accept) {
                    PageConfigMenuHolder menuHolder = new PageConfigMenuHolder(configItem, inflater, container, m_configSource);
                    View holderView = menuHolder.getView();
                    TextView itemTitle = (TextView) holderView.findViewById(R.id.item_title);
                    if (itemTitle != null) {
                        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.AT_MOST);
                        // An UNSPECIFIED height spec lets the row measure at its natural
                        // height.
                        final int heightMeasureSpec = View.MeasureSpec.UNSPECIFIED;
                        holderView.measure(widthMeasureSpec, heightMeasureSpec);
                        // Title text width from the row's paint, taken apart from the layout
                        // measure.
                        final int itemTitleWidth = (int) itemTitle.getPaint().measureText(configItem.getTitle());
                        final int holderTotalPadding = holderView.getPaddingStart() + holderView.getPaddingEnd();
                        // Measured row width without its start and end padding.
                        final int notMeasuredWidth = holderView.getMeasuredWidth() - holderTotalPadding;

                        maxLength = Math.max(notMeasuredWidth, maxLength);
                        // The row with the largest measured width plus text width sets maxWidth,
                        // and that row's own content width decides whether maxLength is added
                        // later.
                        if (holderView.getMeasuredWidth() + itemTitleWidth > maxWidth) {
                            measured = notMeasuredWidth <= 0;
                            maxWidth = holderView.getMeasuredWidth() + itemTitleWidth;
                        }
                    }

                    if (PageConfigItem.ItemType.SEPARATOR == configItem.getType()) {
                        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(1));
                        // A separator is a 1dp full-width line inset by the background stroke
                        // width on each side.
                        params.setMargins(backgroundStrokeWidth, 0, backgroundStrokeWidth, 0);
                        container.addView(holderView, params);
                    } else {
                        container.addView(holderView);
                    }
                }
            }
            // Example: if the widest row gave 150 + 120 = 270 px and its content width was above
            // 0, maxWidth stays 270; if its content width was 0, the largest content width of any
            // row, say 180, is added for 450.
            maxWidth += measured ? maxLength : 0;
            int widthAdjust = 0;

            // Use the first width step wider than the content, or the largest step
            for (int j : m_widthAmortization) {
                // Example: with steps 200, 312, 424 and 536 px, a maxWidth of 350 ends at 424, and
                // 600 ends at 536, the last step.
                widthAdjust = j;
                if (j > maxWidth) {
                    break;
                }
            }

            ViewGroup.LayoutParams containerParams = container.getLayoutParams();
            containerParams.width = widthAdjust;
            container.setLayoutParams(containerParams);
        }
    }

    /**
     * Layout inflated as the dialog's view.
     */
    protected abstract int getLayoutResId();

    /**
     * Id of the view group in the layout that holds the rows.
     */
    protected abstract int getContainerId();

    /**
     * Called first in the constructor, before the layout is inflated.
     */
    protected abstract void initViews();

    @Override
    public void applyItemVisibility(List<Pair> items) {
        for (Pair pair : items) {
            final String title = (String) pair.first;
            boolean visible = (Boolean) pair.second;
            if (AppLog.isNotEmpty(title)) {
                m_visibilityHashedItems.put(title, visible);
            } else {
                AppLog.logAlert("PageConfigurationDialog: property 'title' is mandatory .");
            }
        }
        rebuildItems();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Exceptions from touch dispatch are logged with the showing state and the event, and
            // the event is reported as not consumed.
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            AppLog.logError("error in PageConfigurationDialog.dispatchTouchEvent() Showing=" + isShowing() + e + "; ev=" + ev, e);
            return false;
        }
    }
}
