/*
 * Check list of watchlists offered for sync, labelled with the watchlist symbol and, when a count
 * is present, a truncation note built from the count and limit. Already synced (read-only) rows
 * are locked, checked and tagged with an accent-coloured synced label. Checking an editable row is
 * reverted when the WatchlistView reports the watchlist limit exceeded; otherwise the view
 * re-evaluates its merge start button.
 */
package atws.shared.activity.watchlist;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import atws.shared.R;
import atws.shared.localization.AppResources;
import atws.shared.persistent.QuotePagePersistentItem;
import atws.shared.util.UiUtils;

import app.core.AppLog;

import java.util.List;

public class SyncCheckList extends CheckList<QuotePagePersistentItem, ImportItem> {

    private final WatchlistView view;

    public SyncCheckList(WatchlistView view, List<ImportItem> items) {
        super(items);
        this.view = view;
    }

    @Override
    protected String getLabel(ImportItem item) {
        Integer c = item.getCount();
        String labelText = null;
        // Without a count, the label is the bare watchlist symbol.
        if (c != null) {
            String countLabel = AppResources.getFormattedString(AppResources.StringIds.TRUNCATED, String.valueOf(item.getCount()),
                    String.valueOf(item.getLimit()));
            labelText = AppLog.isBlankText(labelText) ? countLabel : (labelText + " " + countLabel);
        }
        String watchlistName = item.getValue().getSymbol();
        return AppLog.hasText(labelText) ? AppResources.getFormattedString(AppResources.StringIds.SYNC_LABEL_WITH_INFO, watchlistName, labelText) : watchlistName;
    }

    @Override
    protected void onItemChecked(CompoundButton compoundButton, ImportItem item) {
        // Reverting the box fires the check listener again with false, which takes the else
        // branch, so the view still refreshes its button.
        if (compoundButton.isChecked() && view.numWatchlistsExceeded()) {
            item.setChecked(false);
            compoundButton.setChecked(false);
        } else {
            view.checkMergeStartButtonEnabled();
        }
    }

    @Override
    protected int getItemLayout() {
        return AppResources.LayoutIds.checklist_sync_item;
    }

    @Override
    protected void onItemViewBound(View view, ImportItem item) {
        CheckBox box = (CheckBox) view.findViewById(AppResources.ViewIds.check_id);
        if (item.isReadOnly()) {
            String syncedLabel = AppResources.getString(AppResources.StringIds.SYNCED_CAPS);
            // Two spaces separate the label and the tag, so for a label of length 4 the colour
            // span starts at 6 and covers exactly the tag.
            SpannableString spannable = new SpannableString(box.getText() + "  " + syncedLabel);
            int startIdx = box.getText().length() + 2;
            spannable.setSpan(
                    new ForegroundColorSpan(UiUtils.getThemeColorForView(box, AppResources.ColorIds.colorAccent))
                    , startIdx, startIdx + syncedLabel.length(), 0);
            box.setText(spannable);
        }
        box.setClickable(!item.isReadOnly());
        // Makes the box mirror the read-only state: synced rows are checked and others unchecked.
        // Through the listener set in populate, this also updates the item.
        box.setChecked(item.isReadOnly());
    }

    /**
     * Read-only rows are always checked, so only checked editable rows count as a selection to act
     * on.
     */
    public boolean hasUnsyncedSelection() {
        for (ImportItem item : getItems()) {
            if (!item.isReadOnly() && item.isChecked()) {
                return true;
            }
        }
        return false;
    }
}
