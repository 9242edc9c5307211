/*
 * Base screen for editing a list of labelled rows, where the user marks rows for deletion and
 * drags rows into a new order; subclasses supply the adapter, fill it and react to selection
 * changes. onCreateGuarded reads the item labels, deletion flags and original order from saved
 * state or the launching intent, calls fillAdapter and then binds the ListEditorView. Back, from
 * the key or the toolbar navigation, compares the current rows with m_originalOrder: unchanged
 * finishes, changed either asks through dialog 4 or saves. Saving returns the labels of unmarked
 * rows, in their current order, in the result intent, and onSaveInstanceStateGuarded stores the
 * same arrays so a recreated screen restores its edits.
 */
package atws.activity.quotes.edit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import app.core.AppLog;

import atws.activity.base.BaseActivity;
import atws.activityhelper.ActivityHelper;
import atws.app.R;
import atws.shared.activity.scanner.row.ScannerRow;
import atws.shared.localization.AppResources;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.RowListTableAdapter;
import atws.shared.util.UiUtils;

import com.connection.util.BaseUtils;

import app.table.Row;

import java.util.ArrayList;

/**
 * Base activity that manages deletion and re-ordering of items
 * with the help of drag & drop.
 */
public abstract class BasePageEditActivity<RowType extends Row> extends BaseActivity implements
        ListEditorView.RowSelectionListener {

    /**
     * Discard path: finishes with RESULT_OK but no data intent, so the caller receives no
     * modified-content extra.
     */
    protected Runnable CANCEL_CHANGES = new Runnable() {
        @Override
        public void run() {
            setResult(Activity.RESULT_OK);
            finish();
        }
    };
    /**
     * Save path with no caller-supplied intent; setResultIntentOnSave creates one.
     */
    private Runnable SAVE_CHANGES = new Runnable() {
        @Override
        public void run() {
            onSaveAndExit(null);
        }
    };

    private ListEditorView m_list;
    /**
     * Null when neither saved state nor intent extras exist.
     */
    private String m_pageIdOrName;
    private static final String ITEMS_TO_DELETE = "ITEMS_TO_DELETE";
    private static final String ITEMS_ORIGINAL_ORDER = "ITEMS_ORIGINAL_ORDER";
    /**
     * Labels in the order they had when editing began; isChanged and isOrderChanged compare
     * against it, and it is saved across recreation so a restored screen still compares with the
     * first order.
     */
    private String[] m_originalOrder;
    /**
     * The colour pairs below hold the toolbar's normal and marked-rows looks; they are resolved
     * once in onCreateGuarded and chosen by handleToolBarUIForSelection.
     */
    private int m_normalTitleBGColor;
    private int m_selectionTitleBGColor;
    private int m_normalTitleColor;
    private int m_selectionTitleColor;
    private int m_normalTintColor;
    private int m_selectionTintColor;

    /**
     * The index is an adapter position; the result of isInViewPort is cast to ScannerRow, so the
     * adapter's rows must be ScannerRows.
     */
    public ScannerRow getRow(int index) {
        return (ScannerRow) adapter().isInViewPort(index);
    }

    protected void originalOrder(String[] originalOrder) {
        m_originalOrder = originalOrder;
    }

    protected ListEditorView list() {
        return m_list;
    }

    @Override
    public void signalRowSelection() {
        notifyActivity();
    }

    /**
     * An IllegalStateException thrown while checking or applying changes is only logged, and the
     * activity stays open.
     */
    protected void onBackPressedSecured() {
        try {
            if (isChanged()) {
                if (needSaveConfirmation()) {
                    // save changes confirmation dialog
                    showDialog(4);
                } else {
                    SAVE_CHANGES.run();
                }
            } else {
                CANCEL_CHANGES.run();
            }
        } catch (IllegalStateException ise) {
            AppLog.logAlert("BasePageEditActivity.isChanged " + ise.getMessage());
        }
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    /**
     * Example: a colour with HSV value 1.0 gets value 0.8, so the status bar is 20% darker than
     * the toolbar background.
     */
    protected void setStatusBarColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        final float darker = 0.8f;
        hsv[2] *= darker;
        tintStatusBar(Color.HSVToColor(hsv));
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // Saved state is read first, so edits in progress (order, deletion marks) win over the
        // content the screen was launched with.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        String[] itemsArr = null;
        boolean[] deleteItemsArr = null;
        if (bundle != null) {
            itemsArr = bundle.getStringArray("atws.form.quotes.quotesPageContent");
            deleteItemsArr = bundle.getBooleanArray(ITEMS_TO_DELETE);

            m_originalOrder = bundle.getStringArray(ITEMS_ORIGINAL_ORDER);
            // On first launch nothing is saved under this key, so the incoming items define the
            // original order.
            m_originalOrder = m_originalOrder == null
                    ? itemsArr
                    : m_originalOrder;
        }
        m_pageIdOrName = bundle != null ? bundle.getString("atws.form.quotes.id_or_name") : null;
        // fillAdapter runs before the view is bound, so adapter() is ready when the list receives
        // it below.
        fillAdapter(savedInstanceState, m_pageIdOrName, itemsArr, deleteItemsArr);

        // Init screen color
        m_selectionTitleBGColor = UiUtils.resolveThemeColor(this, R.attr.colorAccent);
        m_normalTitleBGColor = UiUtils.resolveThemeColor(this, R.attr.windowTitleBG);
        m_selectionTintColor = UiUtils.resolveThemeColor(this, R.attr.editor_title_fg);
        m_normalTintColor = UiUtils.resolveThemeColor(this, R.attr.toolIconTint);
        m_selectionTitleColor = AppResources.getColor(R.color.primary_text_dark);
        m_normalTitleColor = UiUtils.resolveThemeColor(this, R.attr.primary_text);

        // Set adapter and listener
        setContentView(contentRes());
        m_list = (ListEditorView) findViewById(R.id.list_editor);
        m_list.setAdapter(adapter());
        m_list.setRowSelectionListener(this);
        m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
                // A tap toggles the row's deletion mark; dragging is handled inside
                // ListEditorView.
                m_list.toggleRowDeletion(pos);
            }
        });
        final TwsToolbar toolBar = getTwsToolbar();
        toolBar.setTitleText(AppResources.getString(titleResId()));
        toolBar.getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedSecured();
            }
        });
    }

    protected int contentRes() {
        return R.layout.list_editor;
    }

    protected abstract void fillAdapter(Bundle savedInstanceState, String pageIdOrName, String[] itemsAsStrings, boolean[] deletedItems);

    protected int titleResId() {
        return R.string.EDIT;
    }

    protected boolean needSaveConfirmation() {
        return true;
    }

    protected abstract RowListTableAdapter<RowType> adapter();

    /**
     * Called when the row selection changes and on every resume.
     */
    protected abstract void notifyActivity();

    @Override
    protected void onResumeGuarded() {
        super.onResumeGuarded();
        notifyActivity();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Re-notifies rows whenever the window regains focus, so they are redrawn.
            adapter().notifyRowsChanged();
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        if (dialogId == 4) {
            return ActivityHelper.createDialogWithButtons(this, AppResources.getString(R.string.SAVE_CHANGES), R.string.SAVE, R.string.DISCARD, SAVE_CHANGES, CANCEL_CHANGES);
        } else {
            return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

    @Override
    protected boolean showNavMenu() {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressedSecured();
            // The back key is consumed here, so the default back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        String[] itemsArr = getItemsArr();
        boolean[] deleteItemsArr = getDeleteItemsArr();
        outState.putStringArray("atws.form.quotes.quotesPageContent", itemsArr);
        outState.putBooleanArray(ITEMS_TO_DELETE, deleteItemsArr);
        outState.putStringArray(ITEMS_ORIGINAL_ORDER, m_originalOrder);
        // The id or name is saved only when isNotBlank reports true for it.
        if (BaseUtils.isNotBlank((CharSequence) m_pageIdOrName)) {
            outState.putString("atws.form.quotes.id_or_name", m_pageIdOrName);
        }
    }

    /**
     * Labels in current adapter order; these are stored under the same key onCreateGuarded reads.
     */
    protected String[] getItemsArr() {
        int qty = adapter().getCount();
        String[] itemsArr = new String[qty];
        for (int i = 0; i < qty; i++) {
            itemsArr[i] = getRow(i).getLabel3();
        }
        return itemsArr;
    }

    protected boolean[] getDeleteItemsArr() {
        int qty = adapter().getCount();
        boolean[] deleteItemsArr = new boolean[qty];
        for (int i = 0; i < qty; i++) {
            deleteItemsArr[i] = getRow(i).isMarkedForDeletion();
        }
        return deleteItemsArr;
    }

    /**
     * Requires m_originalOrder to be set. Only the first m_originalOrder.length positions are
     * checked, and any marked row among them counts as a change. Example: original [A,B,C] and
     * current [A,C] gives a change at index 1 (C vs B); current [A,B] gives a change at index 2,
     * because no row exists for C.
     */
    protected boolean isChanged() {
        final int qty = adapter().getCount();
        for (int i = 0; i < m_originalOrder.length; i++) {
            ScannerRow scannerRow = i >= qty ? null : getRow(i);
            if (scannerRow != null && scannerRow.isMarkedForDeletion()) {
                return true;
            } else if (m_originalOrder[i] != null && (scannerRow == null || !m_originalOrder[i].equals(scannerRow.getLabel3()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The marked-rows colours apply when hasDeletedItems is true; the status bar follows the
     * toolbar background through setStatusBarColor.
     */
    protected void handleToolBarUIForSelection(boolean hasDeletedItems) {
        final TwsToolbar toolBar = getTwsToolbar();
        final int titleBgColor = hasDeletedItems ? m_selectionTitleBGColor : m_normalTitleBGColor;
        toolBar.setBackgroundColor(titleBgColor);
        setStatusBarColor(titleBgColor);
        toolBar.setTitleColor(hasDeletedItems ? m_selectionTitleColor : m_normalTitleColor);
        final int tintColor = hasDeletedItems ? m_selectionTintColor : m_normalTintColor;
        toolBar.setNotificationTintColor(tintColor);
        toolBar.setNavigationTintColor(tintColor);
    }

    /**
     * Only positions that have both a current row and an original label are compared, so deletion
     * marks and a shorter list alone do not count. Example: original [A,B,C], current [A,B] gives
     * false.
     */
    protected boolean isOrderChanged() {
        final int qty = adapter().getCount();
        for (int i = 0; i < m_originalOrder.length; i++) {
            ScannerRow scannerRow = i >= qty ? null : getRow(i);
            if (scannerRow != null && m_originalOrder[i] != null && (scannerRow == null || !m_originalOrder[i].equals(scannerRow.getLabel3()))) {
                return true;
            }
        }
        return false;
    }

    protected void onSaveAndExit(Intent intent) {
        setResultIntentOnSave(intent);
        finish();
    }

    /**
     * Collects the labels of rows not marked for deletion, in their current order, into the given
     * intent, or into a new one when it is null, and sets RESULT_OK.
     */
    protected void setResultIntentOnSave(Intent data) {
        int itemCount = adapter().getCount();
        ArrayList<String> am = new ArrayList<String>();
        for (int i = 0; i < itemCount; i++) {
            if (!getRow(i).isMarkedForDeletion()) {
                am.add(getRow(i).getLabel3());
            }
        }
        if (data == null) {
            data = new Intent();
        }
        data.putExtra("atws.form.quotes.quotesPageContentModified", am.toArray(new String[0]));
        setResult(Activity.RESULT_OK, data);
    }
}
