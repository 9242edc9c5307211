/*
 * Binds FYI notification rows in a table. The adapter creates one FyiViewHolder per row view and
 * gives every holder the same row click listener for its subscription panel. On each bind, a
 * holder either fills a header row or fills a data row. For a data row it re-attaches its click
 * and touch listeners to the current item, then recomputes which parts of the expanded area are
 * shown from the item's open, expandable, new and highlighted states. Disclaimer and extended HTML
 * actions go to the FYI activity obtained from Providers, and subscription toggles go to the
 * FyiListLogic callback.
 */
package atws.shared.fyi;

import android.graphics.Typeface;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ar.valsarex.Callback;

import atws.shared.localization.AppResources;
import atws.shared.analytics.ExtraViewProvider;
import atws.shared.connection.Providers;
import atws.shared.ui.component.ChevronDrawable;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.UiUtils;

/**
 * Column that produces FYI row holders; it keeps the FyiListLogic so the shared row click listener
 * can ask for authentication and start a subscription.
 */
public class FyiListAdapter extends TableColumn<FyiItem> {

    public FyiListAdapter(FyiListLogic callback) {
        this.callback = callback;
    }

    @Override
    public CellViewHolder<FyiItem, Callback, Object> createHolder(View itemView) {
        // The same listener instance is attached to every holder's subscription panel; it looks up
        // the switch inside the clicked view, so it needs no reference to the holder.
        FyiViewHolder res = new FyiViewHolder(itemView);
        res.subscriptionPanel.setOnClickListener(rowClickListener);
        return res;
    }

    /**
     * Holds the looked-up child views of one row so binding does not search the view tree again;
     * holders are reused across items, which is why every data bind resets texts, visibility and
     * listeners.
     */
    protected static class FyiViewHolder extends CellViewHolder<FyiItem, Callback, Object> {

        private final TextView publishDate;
        private final TextView summary;
        private final SwitchCompat subscriptionSwitch;
        private final View configureView;
        private final TextView disclaimerText;
        private final TextView disclaimerHeader;
        private final Button agreeButton;
        private final TextView expandDetails;
        private final TextView publishTime;
        private final View subscriptionPanel;
        private final View disclaimerView;
        /**
         * Theme accent colour read once at construction and used for the touch feedback of the
         * disclaimer and HTML buttons.
         */
        private int accentColor;
        private final View openIndicator;
        private final ViewGroup extraView;
        private final TextView showDisclaimerText;
        private final TextView fakeRowText;
        private final ChevronView chevron;
        private final View disclaimerSeparator;
        private int transparentColor;
        private final TextView showHtmlButton;
        /**
         * Marker object stored as the extra view's tag to record that content from a parent model
         * was attached, so a later bind without a parent knows to clear it.
         */
        private final Object lock = new Object();

        protected FyiViewHolder(View itemView) {
            super(itemView);

            publishDate = (TextView) itemView.findViewById(AppResources.ViewIds.fyi_publish_date);
            publishTime = (TextView) itemView.findViewById(AppResources.ViewIds.fyi_publish_time);
            summary = (TextView) itemView.findViewById(AppResources.ViewIds.fyi_summary);

            expandDetails = (TextView) itemView.findViewById(AppResources.ViewIds.fyi_expand_details);

            subscriptionSwitch = (SwitchCompat) itemView.findViewById(AppResources.ViewIds.fyi_subscription_cmd);
            subscriptionSwitch.setClickable(false);  // touch should be passed to expand row instead

            configureView = itemView.findViewById(AppResources.ViewIds.fyi_configure);
            // The configure view is kept out of focus and is hidden by updateVisibility for every
            // item.
            configureView.setFocusable(false);
            subscriptionPanel = itemView.findViewById(AppResources.ViewIds.fyi_subscription_sub_panel);
            disclaimerView = itemView.findViewById(AppResources.ViewIds.fyi_disclaimer);
            agreeButton = (Button) itemView.findViewById(AppResources.ViewIds.fyi_disclaimer_agree_button);
            disclaimerText = (TextView) itemView.findViewById(AppResources.ViewIds.fyi_disclaimer_text);
            chevron = (ChevronView) itemView.findViewById(AppResources.ViewIds.fyi_chevron);
            disclaimerHeader = (TextView) itemView.findViewById(AppResources.ViewIds.fyi_disclaimer_header);
            showDisclaimerText = (TextView) itemView.findViewById(AppResources.ViewIds.fyi_show_disclaimer_text);
            disclaimerSeparator = itemView.findViewById(AppResources.ViewIds.fyi_disclaimer_bottom_separator);
            fakeRowText = (TextView) itemView.findViewById(AppResources.ViewIds.FAKE_ROW);
            showHtmlButton = (TextView) itemView.findViewById(AppResources.ViewIds.fyi_show_html_button);

            extraView = (ViewGroup) itemView.findViewById(AppResources.ViewIds.fyi_extra_view);

            accentColor = UiUtils.getThemeColorForView(itemView, AppResources.Attrs.colorAccent);
            transparentColor = AppResources.getColor(AppResources.ColorIds.transparent_black);
            openIndicator = itemView.findViewById(AppResources.ViewIds.openIndicator);

            // With a null item every flag in updateVisibility is false, so a fresh holder starts
            // collapsed: chevron down, and every optional panel and the extra view gone.
            updateVisibility(null);
        }

        private void updateVisibility(FyiItem item) {
            // Every flag except isOpened requires the row to be open; isHighlighted also excludes
            // isRestricted, the disclaimer header and agree button follow isRestricted alone, and
            // the disclaimer text follows either of the two.
            boolean isOpened = item != null && item.getExpandState().isOpened();
            boolean isRestricted = isOpened && !item.getData().isRestricted();
            boolean isHighlighted = isOpened && !isRestricted && item.isHighlighted2();
            boolean showDisclaimer = isRestricted || isHighlighted;
            boolean showExpandedView = isOpened && item.isExpandable2();
            boolean showSubscriptionView = isOpened && item.isNew();
            // Example: an opened item that is expandable and new gives disclaimerVisibility and
            // subscriptionViewVisibility VISIBLE, so the disclaimer block, subscription panel and
            // bottom separator all show; if it is not new only the disclaimer block shows, and a
            // collapsed item hides all three.
            int disclaimerVisibility = showExpandedView ? View.VISIBLE : View.GONE;
            int subscriptionViewVisibility = showExpandedView && showSubscriptionView ? View.VISIBLE : View.GONE;

            chevron.setDirection(isOpened ? ChevronDrawable.ChevronDirection.UP : ChevronDrawable.ChevronDirection.DOWN);
            disclaimerView.setVisibility(disclaimerVisibility);
            subscriptionPanel.setVisibility(subscriptionViewVisibility);
            configureView.setVisibility(View.GONE);
            disclaimerSeparator.setVisibility(subscriptionViewVisibility);
            expandDetails.setVisibility(isOpened && !isRestricted ? View.VISIBLE : View.GONE);
            showHtmlButton.setVisibility(isOpened && !isRestricted && item.getData().hasExtendedHtml() ? View.VISIBLE : View.GONE);
            publishTime.setVisibility(isOpened && !isRestricted && !item.isToday() ? View.VISIBLE : View.GONE);
            showDisclaimerText.setVisibility(isOpened && !isRestricted ? View.VISIBLE : View.GONE);
            disclaimerHeader.setVisibility(isRestricted ? View.VISIBLE : View.GONE);
            agreeButton.setVisibility(isRestricted ? View.VISIBLE : View.GONE);
            disclaimerText.setVisibility(isRestricted || isHighlighted ? View.VISIBLE : View.GONE);
            UiUtils.setVisibleOrGone(extraView, isOpened);


            // Text is set only when it will be visible, so hidden disclaimers skip the HTML
            // conversion and keep whatever text a previous item left.
            if (isRestricted || isHighlighted) {
                disclaimerText.setText(UiUtils.fromHtmlText(item.getData().getDisclaimerText()));
            }
        }

        @Override
        public void bind(final FyiItem item) {
            // Load-more rows reuse the holder as a plain header with the fake row text and skip
            // data binding, listener binding and visibility updates.
            if (!item.isLoadMore()) {
                bindData(item);
            } else {
                bindHeader(item);
            }
        }

        private void bindHeader(FyiItem item) {
            // The item's viewType is used as the string resource to display; the open indicator is
            // made invisible, keeping its space, since header rows are not expanded.
            fakeRowText.setText(AppResources.getString(item.viewType));
            UiUtils.setVisibleOrInvisible(openIndicator, false);
        }

        private void bindData(final FyiItem item) {
            boolean todayNews = item.isToday();
            FyiItem.FyiExpandState expandedState = item.getExpandState();

            // Today's items show their time in the date slot and leave the separate time field
            // empty; older items show the date, and their time appears only while the row is open,
            // otherwise the field is cleared so a recycled row shows no stale time.
            publishDate.setText(todayNews ? item.getTimeText() : item.getDateText());
            publishTime.setText(!todayNews && expandedState.isOpened() ? item.getTimeText() : "");

            summary.setText(item.getSubtitle());
            expandDetails.setText(UiUtils.fromHtmlText(item.getId()));

            boolean isNew = item.isNew();
            // Example: an item that is not new is shown checked and disabled; a new item is
            // enabled and is checked only when it is available.
            subscriptionSwitch.setChecked(!isNew || item.isAvailable());
            subscriptionSwitch.setEnabled(isNew);

            UiUtils.setVisibleOrInvisible(openIndicator, expandedState.isOpened());

            // The summary is bold unless the item data reports isSso.
            summary.setTypeface(null, !item.getData().isSso() ? Typeface.BOLD : Typeface.NORMAL);

            // With a parent model, its views are rebuilt into the extra container on every bind;
            // without one, the container is emptied only if an earlier bind attached content,
            // which the tag records.
            ExtraViewProvider parent = item.getParentModel();
            if (parent != null) {
                extraView.setTag(lock);
                extraView.removeAllViews();
                parent.attachTo(extraView);
            } else if (extraView.getTag() != null) {
                extraView.removeAllViews();
                extraView.setTag(null);
            }

            // Listeners are re-created for this item before visibility is computed, because a
            // recycled holder would otherwise act on the previous item.
            bindListeners(item);
            updateVisibility(item);
        }

        private void bindListeners(final FyiItem item) {
            agreeButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The FYI activity is looked up when clicked, not at bind time, and the action
                    // does nothing when none is available.
                    FyiActivityBase fyiActivity = Providers.getActivityProvider().getFyiProvider();
                    if (fyiActivity != null) {
                        fyiActivity.markDisclaimerRead(item);
                    }
                }
            });

            OnClickListener markListener = new OnClickListener() {
                public void onClick(View v) {
                    FyiActivityBase fyiActivity = Providers.getActivityProvider().getFyiProvider();
                    if (fyiActivity != null) {
                        // Passes the inverse of the current highlight state, so each tap flips
                        // whether the disclaimer for this symbol is accepted.
                        fyiActivity.setDisclaimerAccepted(item.getSymbol(), !item.isHighlighted2());
                    }
                }
            };
            // Only rows whose data reports restricted make the whole disclaimer area tappable; for
            // others the listener is removed and the area made non-clickable so a recycled holder
            // keeps no old handler.
            if (item.getData().isRestricted()) {
                disclaimerView.setOnClickListener(markListener);
            } else {
                disclaimerView.setOnClickListener(null);
                disclaimerView.setClickable(false);
            }
            showDisclaimerText.setOnClickListener(markListener);
            showDisclaimerText.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Applies the accent colour touch feedback through UiUtils.handleButtonTouch
                    // and returns true, reporting each touch event on this text as handled.
                    UiUtils.handleButtonTouch(v, event, accentColor);
                    return true;
                }
            });

            // The HTML button listeners are set only for items with extended HTML; for other items
            // updateVisibility hides the button.
            if (item.getData().hasExtendedHtml()) {
                showHtmlButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        FyiActivityBase fyiActivity = Providers.getActivityProvider().getFyiProvider();
                        if (fyiActivity != null) {
                            fyiActivity.showExtendedHtml(item.getSymbol());
                        }
                    }
                });

                showHtmlButton.setOnTouchListener(new OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        UiUtils.handleButtonTouch(v, event, accentColor);
                        return true;
                    }
                });
            }
        }
    } // FyiViewHolder

    private final FyiListLogic callback;

    /**
     * Shared handler for taps on any row's subscription panel; the switch itself is set
     * non-clickable, so this is the path that toggles it.
     */
    private final OnClickListener rowClickListener = new OnClickListener() {
        public void onClick(View v) {
            // When authenticateIfNeeded returns true the tap is dropped without changing the
            // switch or subscribing.
            if (callback.authenticateIfNeeded()) {
                return;
            }
            SwitchCompat swicth = ((SwitchCompat) v.findViewById(AppResources.ViewIds.fyi_subscription_cmd));
            // The switch is flipped locally before the callback is told to subscribe the expanded
            // item.
            swicth.setChecked(!swicth.isChecked());
            callback.subscribeExpanded();
        }
    };
}
