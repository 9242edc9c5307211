/*
 * Supplies the single table column of the push message list and the holder that fills one row from
 * a PushItem's subscription: its date, title and details text. The row's look follows the item's
 * highlight flag. When highlighted, the chevron points up and the details and open indicator show;
 * otherwise the chevron points down and they hide. The time view and HTML button are hidden in the
 * constructor, and bind never changes them.
 */
package atws.shared.raltara.subscription;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import ar.valsarex.Callback;

import atws.shared.localization.AppResources;
import atws.shared.ui.component.ChevronDrawable;
import atws.shared.ui.component.ChevronView;
import atws.shared.ui.table.CellViewHolder;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.UiUtils;

import com.raltara.service.PushSubscription;

public class PushItemViewFactory extends TableColumn<PushItem> {

    @Override
    public CellViewHolder createHolder(View parent) {
        return new PushItemViewHolder(parent);
    }

    protected static class PushItemViewHolder extends CellViewHolder<PushItem, Callback, Object> {
        private final TextView dateView;
        private final TextView timeView;
        private final TextView titleView;
        private final TextView detailsView;
        private final ChevronView chevronView;
        private final TextView showHtmlButton;
        private final View openIndicator;

        public PushItemViewHolder(View rowView) {
            super(rowView);
            // The row layout must contain all seven ids. findViewById returns null for a missing
            // one, and the later calls on that view would throw.
            dateView = (TextView) rowView.findViewById(AppResources.ViewIds.tws_push_publish_date);
            timeView = (TextView) rowView.findViewById(AppResources.ViewIds.tws_push_publish_time);
            titleView = (TextView) rowView.findViewById(AppResources.ViewIds.tws_push_title);
            detailsView = (TextView) rowView.findViewById(AppResources.ViewIds.tws_push_expand_details);
            chevronView = (ChevronView) rowView.findViewById(AppResources.ViewIds.tws_push_chevron);
            showHtmlButton = (TextView) rowView.findViewById(AppResources.ViewIds.tws_push_show_html_button);
            openIndicator = rowView.findViewById(AppResources.ViewIds.tws_push_open_indicator);

            timeView.setVisibility(View.GONE);
            showHtmlButton.setVisibility(View.GONE);

            // The holder starts with a null item, so a new row shows collapsed, with a bold title,
            // until bind runs.
            updateExpandState(null);
        }

        @Override
        public void bind(PushItem item) {
            // Each bind re-runs updateExpandState, so a recycled holder does not keep the previous
            // row's expanded state or title weight.
            final PushSubscription subscription = item.getSubscription();
            dateView.setText(subscription.getDateText());
            titleView.setText(subscription.getTitle());
            detailsView.setText(subscription.getDetails());
            updateExpandState(item);
        }

        private void updateExpandState(PushItem item) {
            // Expanded is true only for a non-null, highlighted item. The title is drawn in normal
            // weight only for a bound subscription that is no longer active, so both a null item
            // and an active subscription get bold.
            boolean expanded = item != null && item.isHighlighted();
            chevronView.setDirection(expanded ? ChevronDrawable.ChevronDirection.UP : ChevronDrawable.ChevronDirection.DOWN);
            detailsView.setVisibility(expanded ? View.VISIBLE : View.GONE);
            UiUtils.setVisibleOrInvisible(openIndicator, expanded);
            // active subscriptions are shown in bold
            titleView.setTypeface(Typeface.SERIF, (item != null && !item.getSubscription().isActive()) ? Typeface.NORMAL : Typeface.BOLD);
        }
    }

}
