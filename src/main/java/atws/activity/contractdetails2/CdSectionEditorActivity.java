/*
 * Lets the user pick which contract-details sections are shown, and in what order, through a
 * checkbox list of rows. fillAdapter builds the rows in one of two ways. Without page names, it
 * uses the stored section map, or every visible section if nothing is stored. With page names, it
 * takes selection flags from saved state or the intent. onSaveInstanceState writes the current
 * flags under the same key that fillAdapter reads. onSaveAndExit stores the rows, in their current
 * order, in the user persistent store. isChanged compares the rows with what is stored.
 */
package atws.activity.contractdetails2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.core.AppLog;
import atws.activity.quotes.edit.BasePageEditActivity;
import atws.app.R;
import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.persistent.PersistentStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.RowListTableAdapter;
import atws.shared.ui.table.CheckBoxColumn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class CdSectionEditorActivity extends BasePageEditActivity<CdSectionEditorRow> {

    @Override
    protected void fillAdapter(Bundle savedInstanceState, String paramsExtraName, String[] pageNames, boolean[] pageVisibility) {
        ArrayList<CdSectionEditorRow> tables = new ArrayList<CdSectionEditorRow>();
        // Without page names, rows follow the stored map's iteration order, and sections whose
        // isVisible is false are left out.
        if (pageNames == null) {
            Map<CdSectionWrapperId, Boolean> shownSections = loadAllShownSections();
            for (CdSectionWrapperId section : shownSections.keySet()) {
                if (section.isVisible())
                    tables.add(makeRow(section, shownSections.get(section)));
            }

        } else {
            // Saved instance state wins over the launching intent's extras, so a recreated
            // activity keeps the user's latest checkbox changes.
            Bundle bundle = savedInstanceState;
            if (bundle == null)
                bundle = getIntent().getExtras();
            boolean[] selectedItems = null;
            if (bundle != null)
                selectedItems = bundle.getBooleanArray("atws.selected_items");
            Map<CdSectionWrapperId, Boolean> allPossibleSections = loadAllPossibleSections();
            for (int i = 0; i < pageNames.length; i++) {
                String pageName = pageNames[i];
                if (pageName != null) {
                    // The flags array is indexed in parallel with pageNames, so flag i belongs to
                    // name i. If there is no array, every row starts unselected.
                    boolean columnSelected = selectedItems == null ? false : selectedItems[i];
                    // Only the first visible section whose id matches the name becomes a row. A
                    // name with no match produces no row, so the list can be shorter than
                    // pageNames.
                    for (CdSectionWrapperId section : allPossibleSections.keySet())
                        if (AppLog.matches(pageName, section.getId()) && section.isVisible()) {
                            tables.add(makeRow(section, columnSelected));
                            break;
                        }
                }
            }

        }
        m_adapter = new SectionAdapter(this, tables);
    }

    @Override
    protected void notifyActivity() {
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // Flags are saved in adapter row order, which is the order fillAdapter reads them back by
        // index.
        int count = adapter().getCount();
        boolean checked[] = new boolean[count];
        for (int i = 0; i < count; i++) {
            checked[i] = adapter().getRow(i).isSelected();
        }

        outState.putBooleanArray("atws.selected_items", checked);
    }

    @Override
    protected void onSaveAndExit(Intent intent) {
        // A LinkedHashMap keeps insertion order, so the stored map records the sections in the
        // order the rows currently appear.
        Map<CdSectionWrapperId, Boolean> sections = new LinkedHashMap<CdSectionWrapperId, Boolean>();
        for (CdSectionEditorRow row : m_adapter.getRows3()) {
            sections.put(row.getPersistentItem(), Boolean.valueOf(row.isSelected()));
        }

        PersistentStore store = UserPersistentStorage.getStore();
        if (store != null) {
            store.setCdSectionsChecked(sections);
        }
        // setResult always gets a non-null intent, even when the caller passed none.
        if (intent == null) {
            intent = new Intent();
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private static CdSectionEditorRow makeRow(CdSectionWrapperId sectionId, boolean selected) {
        CdSectionEditorRow row = new CdSectionEditorRow(sectionId, selected);
        row.setSelected(selected);
        return row;
    }

    private Map<CdSectionWrapperId, Boolean> loadAllPossibleSections() {
        return CdSectionWrapperId.getVisibleSections();
    }

    private Map<CdSectionWrapperId, Boolean> loadAllShownSections() {
        PersistentStore store = UserPersistentStorage.getStore();
        if (store == null) {
            // This path requires the store to exist. It is reached from fillAdapter's
            // no-page-names path and from isChanged.
            throw new IllegalStateException("User persistent storage not initialized");
        }
        Map<CdSectionWrapperId, Boolean> defaultSections = store.getCdSectionsChecked();
        // An empty stored map falls back to every visible section.
        if (AppLog.isEmpty(defaultSections)) {
            defaultSections = loadAllPossibleSections();
        }
        return defaultSections;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_column_edit_tools;
    }

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected RowListTableAdapter<CdSectionEditorRow> adapter() {
        return m_adapter;
    }

    @Override
    protected int titleResId() {
        return R.string.SECTIONS;
    }

    @Override
    protected boolean isChanged() {
        // Compares rows position by position against the stored order; any reordered row or changed
        // selection counts as a change.
        Map<CdSectionWrapperId, Boolean> possibleSections = new LinkedHashMap<CdSectionWrapperId, Boolean>(loadAllPossibleSections());
        Map<CdSectionWrapperId, Boolean> shownSections = loadAllShownSections();
        int index = 0;
        // For example, stored {A: true, B: false} with rows [B, A] reports a change at index 0
        // because B is not A. The same stored map with rows [A] reports a change because the list
        // runs out before B.
        for (CdSectionWrapperId section : shownSections.keySet()) {
            if (!section.isVisible())
                continue;
            if (index >= adapter().getCount())
                return true;
            CdSectionEditorRow row = adapter().getRow(index++);
            if (!row.getPersistentItem().equals(section))
                return true;
            if (row.isSelected() != Boolean.TRUE.equals(shownSections.get(section)))
                return true;
            possibleSections.remove(section);
        }
        // Any selected row beyond the stored sections also reports a change.
        for (int i = index; i < adapter().getCount(); i++) {
            CdSectionEditorRow row = adapter().getRow(i);
            if (row.isSelected()) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected boolean needSaveConfirmation() {
        return false;
    }

    private SectionAdapter m_adapter;

    /**
     * Puts the supplied rows in the adapter's row list in the given order and shows each row with
     * a checkbox column.
     */
    private static class SectionAdapter extends RowListTableAdapter<CdSectionEditorRow> {

        public SectionAdapter(Activity activity, ArrayList<CdSectionEditorRow> rows) {
            super(activity, R.layout.column_editor_row, new CdSectionRowFactory(), new CheckBoxColumn());
            getRows3().addAll(rows);
        }
    }
}
