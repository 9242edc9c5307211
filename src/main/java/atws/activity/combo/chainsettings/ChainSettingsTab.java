/*
 * Groups chain settings sections under one title and layout, inflates that layout and has each
 * section attach its views to it, then coordinates selection across the sections. When
 * applyToAllRows is set, clearing and applying act on every section; otherwise only on the section
 * passed in. inflate must run before scrollToSelectedRow, because the content view is only
 * assigned there. onShow and onHide pass refresh and commit calls on to each section in array
 * order.
 */
package atws.activity.combo.chainsettings;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.core.AppLog;

import atws.app.R;
import atws.shared.util.UiUtils;

public class ChainSettingsTab {
    /**
     * When true, updateRow and selectRow ignore their argument and act on every section in rows.
     */
    private final boolean applyToAllRows;
    private final ChainSettingsSection[] rows;
    private final int titleId;
    private ViewGroup contentView;
    private final int layoutId;

    public int getTitleId() {
        return this.titleId;
    }

    public ViewGroup getContentView() {
        return this.contentView;
    }

    public ChainSettingsSection[] getRows() {
        return this.rows;
    }

    /**
     * Single-section form that uses the base chain settings tab layout.
     */
    public ChainSettingsTab(int titleId, boolean applyToAllRows, ChainSettingsSection row) {
        this(titleId, R.layout.chain_settings_base_tab, applyToAllRows, row);
    }

    public ChainSettingsTab(int titleId, int layoutId, boolean applyToAllRows, ChainSettingsSection... rows2) {
        this.titleId = titleId;
        this.layoutId = layoutId;
        this.applyToAllRows = applyToAllRows;
        this.rows = rows2;
    }

    public ViewGroup inflate(Context context) {
        // A null root with attachToRoot false returns the inflated view unattached, so the caller
        // must add it to a container; each call replaces the stored content view.
        this.contentView = (ViewGroup) LayoutInflater.from(context).inflate(this.layoutId, null, false);
        for (ChainSettingsSection row : this.rows) {
            // Passing this tab lets each section reach back to the tab that owns it.
            row.attachView(this.contentView, this);
        }
        return this.contentView;
    }

    public boolean containsRow(String settingKey) {
        for (ChainSettingsSection row : this.rows) {
            if (AppLog.areEqual(row.getKey(), settingKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * In all-rows mode rowToUpdate is not used, so it may be null; otherwise it must be non-null
     * or the call throws. Values are cleared only when clearValues is true.
     */
    public void updateRow(ChainSettingsSection rowToUpdate, boolean clearValues) {
        if (this.applyToAllRows) {
            for (ChainSettingsSection row : this.rows) {
                row.clearSelection();
                if (clearValues) {
                    row.clearCurrentValue();
                }
            }
            return;
        }
        rowToUpdate.clearSelection();
        if (clearValues) {
            rowToUpdate.clearCurrentValue();
        }
    }

    public void selectRow(ChainSettingsSection selectedRow) {
        if (this.applyToAllRows) {
            ChainSettingsSection[] settingsSectionArr = this.rows;
            int length = settingsSectionArr.length;
            int i = 0;
            // Calls applyCurrentValue on each section in order and stops at the first one that
            // returns true; with three sections where the second returns true, the third is never
            // applied.
            while (i < length && !settingsSectionArr[i].applyCurrentValue()) {
                i++;
            }
        } else if (selectedRow != null) {
            selectedRow.applyCurrentValue();
        }
    }

    public void onShow() {
        for (ChainSettingsSection row : this.rows) {
            row.refreshRows();
        }
    }

    public void onHide() {
        for (ChainSettingsSection row : this.rows) {
            row.commitEditedValue();
        }
    }

    /**
     * Only the first section that has a selected row is used; sections after it are not checked.
     */
    public void scrollToSelectedRow() {
        ChainSettingsSection[] settingsSectionArr = this.rows;
        int length = settingsSectionArr.length;
        int i = 0;
        while (i < length) {
            ChainSettingsRow chainSettingsRow = settingsSectionArr[i].getSelectedRow();
            if (chainSettingsRow == null) {
                i++;
            } else {
                ViewGroup ancestor = chainSettingsRow.getRowGroup();
                if (getContentView() != null && ancestor != null) {
                    Point offset = new Point();
                    // Sums the row group's offsets up to the content view, then scrolls vertically
                    // by offset.y with x fixed at 0.
                    UiUtils.accumulateOffsetToAncestor(getContentView(), ancestor.getParent(), ancestor, offset);
                    getContentView().scrollTo(0, offset.y);
                    return;
                }
                // Reached when the content view or the row group is missing, for example before
                // inflate; the method logs an alert and returns without looking at later sections.
                AppLog.logAlert("ChainSettingsTab.navigateToSelectedRow has been called before the UI is initialized!");
                return;
            }
        }
    }
}
