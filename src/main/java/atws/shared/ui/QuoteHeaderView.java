/*
 * Binds a contract's quote record into a collapsible header inside an AppBarLayout. RecordBinder
 * fills last price, change and change percent through the primary, secondary and tertiary views,
 * bid and ask get their own views, and MarketDataAdapter fills a RecyclerView with further fields.
 * The expanded state follows the app bar's offset: taps on the main row or on any adapter item ask
 * the bar to toggle, and registered listeners, including the chevron, are told of each change. The
 * constructor gives the screen a RecordDispatcher only when it has none, requesting the default
 * fields plus the adapter's. Record updates are posted onto the UI thread.
 */
package atws.shared.ui;

import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import app.control.ContractRecord;
import atws.shared.R;
import atws.shared.activity.optionchain.OptionChainScreen;
import atws.shared.recordupdate.RecordDispatcher;
import atws.shared.recordupdate.RecordListener;
import atws.shared.ui.component.ChevronDrawable.ChevronDirection;
import atws.shared.ui.component.ChevronView;
import atws.shared.util.UiUtils;
import fields.FieldIds;
import fields.FieldSet;

import java.util.ArrayList;
import java.util.List;

import static app.core.AppLog.isNullOrEmpty;

public class QuoteHeaderView extends RecordBinder implements RecordListener {

    /**
     * Always requested; the adapter's field codes are appended to these when it has any.
     */
    private static final FieldSet defaultColumns = new FieldSet(
            FieldIds.LAST_PRICE, FieldIds.CHANGE, FieldIds.CHANGE_PERCENT,
            FieldIds.BID, FieldIds.ASK);

    /**
     * Notified in order by OffsetListener on each change of expanded; addExpansionListener keeps
     * duplicates out.
     */
    private final List<ExpansionListener> expansionListeners = new ArrayList<>(2);

    private final AppBarLayout appBarLayout;
    private final TextView lastPriceView;
    private final TextView changeView;
    private final TextView changePercentView;
    private final TextView bidPriceView;
    private final TextView askPriceView;
    private final ChevronView chevron;
    private final RecyclerView additionalDataView;
    private final MarketDataAdapter adapter;
    private final int minHeight;
    /**
     * Starts as expanded, so the first offset callback with a non-zero offset flips this value and
     * notifies listeners.
     */
    private boolean expanded = true;

    public interface ExpansionListener {
        void onExpansionChanged(QuoteHeaderView view, boolean expanded);
    }

    public QuoteHeaderView(AppBarLayout appBarLayout, View rootView, OptionChainScreen screen) {
        super(rootView);
        this.appBarLayout = appBarLayout;
        View mainDataView = rootView.findViewById(R.id.mainData);
        lastPriceView = (TextView) mainDataView.findViewById(R.id.lastPrice);
        changeView = (TextView) mainDataView.findViewById(R.id.changePrice);
        changePercentView = (TextView) mainDataView.findViewById(R.id.changePercent);
        bidPriceView = (TextView) mainDataView.findViewById(R.id.bidPrice);
        askPriceView = (TextView) mainDataView.findViewById(R.id.askPrice);
        chevron = (ChevronView) mainDataView.findViewById(R.id.expansion);
        appBarLayout.addOnOffsetChangedListener(new OffsetListener());
        addExpansionListener(new ChevronListener());
        // One listener serves both the main row and the adapter items, so a tap on either toggles
        // the same app bar.
        ClickListener clickListener = new ClickListener();
        mainDataView.setOnClickListener(clickListener);
        additionalDataView = (RecyclerView) rootView.findViewById(R.id.additionalData);
        adapter = new MarketDataAdapter(rootView.getContext());
        additionalDataView.setAdapter(adapter);
        adapter.setClickListener(clickListener);
        minHeight = rootView.getMinimumHeight();
        // Runs on every layout pass of the main row, so bid and ask are hidden or shown again
        // whenever widths change.
        mainDataView.getViewTreeObserver().addOnGlobalLayoutListener(new LabelVisibilityListener());

        // The dispatcher is created once per screen; if the screen already has one, its field set
        // is kept and this header is not passed to it here.
        if (screen.getRecordDispatcher() == null) {
            final List<Integer> additionalColumns = adapter.getFieldCodes();
            // When the adapter reports no field codes, only the five default fields are requested;
            // otherwise the FieldSet combines the defaults with the adapter's codes.
            final FieldSet fieldSet = isNullOrEmpty(additionalColumns) ? defaultColumns : new FieldSet(defaultColumns, additionalColumns);
            screen.setRecordDispatcher(new RecordDispatcher(this, fieldSet));
        }
    }

    @Override protected TextView primaryView() { return lastPriceView; }
    @Override protected TextView secondaryView() { return changeView; }
    @Override protected TextView tertiaryView() { return changePercentView; }

    private void updateBidAsk(ContractRecord data) {
        // Bid is read from getFooter2 and ask from getCaption, each with its fraction part made
        // bold according to getDataCount.
        CharSequence bidText = UiUtils.boldFractionPart(data.getFooter2(), data.getDataCount());
        bidPriceView.setText(bidText);
        CharSequence askText = UiUtils.boldFractionPart(data.getCaption(), data.getDataCount());
        askPriceView.setText(askText);
    }

    @Override protected void bindPrimary(ContractRecord data, int reqId) {
        // Bid and ask are refreshed every time the primary value is bound.
        super.bindPrimary(data, reqId);
        updateBidAsk(data);
    }

    @Override public void updateFromRecord(final ContractRecord record) {
        // Posting to lastPriceView runs the binder update and then the adapter update together on
        // the UI thread, whichever thread delivers the record.
        lastPriceView.post(new Runnable() { @Override public void run() {
            QuoteHeaderView.super.updateFromRecord(record);
            adapter.updateValues(record);
        }});
    }

    public void addExpansionListener(ExpansionListener listener) {
        // contains relies on equals, so adding the same listener again has no effect.
        if (!expansionListeners.contains(listener))
            expansionListeners.add(listener);
    }

    /**
     * Holds the scroll and expansion state of the header.
     */
    public static class ScrollState {
        public final boolean expanded;
        public final int position;

        public ScrollState(boolean expanded, int position) {
            this.expanded = expanded;
            this.position = position;
        }
    }

    public ScrollState getScrollState() {
        // Assumes additionalDataView uses a LinearLayoutManager; any other manager fails this
        // cast, here and in restoreScrollState.
        LinearLayoutManager layoutManager = (LinearLayoutManager) additionalDataView.getLayoutManager();
        int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        return new ScrollState(expanded, firstVisibleItemPosition);
    }

    public void restoreScrollState(ScrollState state) {
        // Only the app bar is asked to change; expanded itself is updated later by OffsetListener
        // when the offset settles.
        appBarLayout.setExpanded(state.expanded);
        final LinearLayoutManager llm = (LinearLayoutManager) additionalDataView.getLayoutManager();
        llm.scrollToPositionWithOffset(state.position, 0);
    }

    private class ClickListener implements View.OnClickListener, SelectableAdapter.OnItemClickListener<Integer> {

        @Override public void onClick(View v) { toggleExpanded(); }

        @Override public void onItemClick(SelectableAdapter adapter, Integer fieldId, View view) {
            toggleExpanded();
        }

        /**
         * Requests the opposite of the current state; the expanded field changes only when
         * OffsetListener sees the new offset.
         */
        private void toggleExpanded() { appBarLayout.setExpanded(!expanded); }
    }

    private class OffsetListener implements AppBarLayout.OnOffsetChangedListener {

        @Override public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Only an offset of 0 counts as expanded. Any other value, for example -1 after a
            // one-pixel scroll, counts as collapsed, so listeners fire as soon as the bar starts
            // to collapse rather than when it is fully collapsed.
            boolean isExpanded = verticalOffset == 0;
            if (expanded != isExpanded) {
                expanded = !expanded;
                for (ExpansionListener l : expansionListeners) {
                    l.onExpansionChanged(QuoteHeaderView.this, expanded);
                }
            }
        }
    }

    private class ChevronListener implements ExpansionListener {
        @Override public void onExpansionChanged(QuoteHeaderView view, boolean expanded) {
            // The chevron points up while expanded and down while collapsed.
            chevron.setDirection(expanded ? ChevronDirection.UP : ChevronDirection.DOWN);
        }
    }

    private class LabelVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override public void onGlobalLayout() {
            // Both prices are hidden when the bid view starts left of the change-percent view's
            // right edge; for example, a left of 300 against a right of 320 hides both, and a left
            // of 330 shows both.
            if (bidPriceView.getLeft() < changePercentView.getRight()) {
                bidPriceView.setVisibility(View.GONE);
                askPriceView.setVisibility(View.GONE);
            } else {
                bidPriceView.setVisibility(View.VISIBLE);
                askPriceView.setVisibility(View.VISIBLE);
            }
        }
    }
}
