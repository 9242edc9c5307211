/*
 * Manages the saved scanner list. Rows can be selected, selected rows can be deleted with a
 * toolbar tool, and the result is saved on exit. ScannerQuotes holds the rows and the adapter, and
 * it calls back through notifyActivity, which keeps the title, the delete tool and the toolbar in
 * step with the selection count. The modified flag is carried in the saved-state bundle, so
 * isChanged still reports edits after the activity is recreated.
 */
package atws.activity.scanners;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import atws.activity.quotes.edit.BasePageEditActivity;
import atws.app.R;
import atws.shared.activity.scanner.ActivityRowProvider;
import atws.shared.activity.scanner.ScannerQuotes;
import atws.shared.localization.AppResources;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.table.RowListTableAdapter;
import atws.shared.ui.table.CheckBoxColumn;

import java.util.ArrayList;
import java.util.Iterator;

public class ScannerListEditActivity extends BasePageEditActivity<ScannerQuotes.QuoteRow> implements ActivityRowProvider {

    private ScannerQuotes m_logic;
    private boolean m_dataEdited;
    private View m_deleteTool;

    @Override
    protected boolean supportsTheming() {
        return true;
    }

    @Override
    protected boolean showNavMenu()    {
        return true;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_scanner_edit_tools;
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        m_logic = new ScannerQuotes();
        m_logic.setHost(this);

        // saveQuotes turns the saved state into the bundle the base class is created from. The
        // same bundle also supplies the modified flag below.
        Bundle bundle = m_logic.saveQuotes(savedInstanceState);
        super.onCreateGuarded(bundle);

        TwsToolbar toolbar = getTwsToolbar();
        boolean isToolBarSet = toolbar != null;

        if (isToolBarSet) {
            m_deleteTool = toolbar.findViewById( R.id.deleteTool );

            // If the title layout has no delete tool, no click listener is attached.
            if (null != m_deleteTool) {
                m_deleteTool.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleDeleteClick();
                    }
                });
            }
        }

        // Reads the flag that onSaveInstanceStateGuarded writes under the same key. It defaults to
        // false when the key is absent.
        m_dataEdited = bundle.getBoolean("atws.form.quotes.quotesPageContentModifiedFlag", false);
    }

    @Override
    protected void onResumeGuarded()    {
        super.onResumeGuarded();
        // Refreshes the selection-driven title, delete tool and toolbar every time the screen
        // comes back.
        notifyActivity();
    }

    @Override
    protected void fillAdapter(Bundle savedInstanceState, String tickerToSelect, String[] quotes, boolean[] selection) {
        m_logic.setQuotes(quotes, selection);
    }

    @Override
    public final void notifyActivity() {
        // Example: with 2 rows selected, the title reads "2" followed by the SELECTED text and the
        // delete tool is shown. With no rows selected, the normal title returns and the tool is
        // gone.
        int selectedCount = getSelectedRowCount();
        getTwsToolbar().setTitleText(selectedCount > 0 ? (java.lang.Integer.toString( selectedCount ) + " " + AppResources.getString( R.string.SELECTED )) :
                 AppResources.getString( titleResId() ) );
        m_deleteTool.setVisibility(selectedCount > 0 ? View.VISIBLE : View.GONE);
        handleToolBarUIForSelection(selectedCount > 0);
    }

    private void handleDeleteClick() {
        // Does nothing when no row is selected. Otherwise the unselected rows are kept in their
        // order. For example, with rows A, B and C, where A and C are selected, only B remains and
        // m_dataEdited becomes true.
        if (getSelectedRowCount() > 0) {
            ArrayList<ScannerQuotes.QuoteRow> quotes = m_logic.getAdapter().getRows3();
            ArrayList<ScannerQuotes.QuoteRow> residual = new ArrayList<>();

            for( int index = 0; index < quotes.size(); index++ )
            {
                ScannerQuotes.QuoteRow quote = quotes.get( index );
                if (!quote.isSelected()) {
                    residual.add( quote );
                } else {
                    m_dataEdited = true;
                }
            }
            notifyWithRows(residual);
        }
    }

    /**
     * Counts over fetchRows, while deletion walks getRows3.
     */
    private int getSelectedRowCount() {
        int result = 0;
        Iterator<ScannerQuotes.QuoteRow> items = m_logic.getAdapter().fetchRows().iterator();
        while (items.hasNext()) {
            ScannerQuotes.QuoteRow item = items.next();
            if (item.isSelected()) {
                ++result;
            }
        }
        return result;
    }

    private void notifyWithRows( ArrayList<ScannerQuotes.QuoteRow> rows )
    {
        // The list returned by getRows3 is cleared and refilled in place rather than replaced.
        // After that, the adapter and the toolbar state are notified.
        m_logic.getAdapter().getRows3().clear();
        m_logic.getAdapter().getRows3().addAll( rows );
        m_logic.getAdapter().notifyRowsChanged();
        notifyActivity();
    }

    @Override
    protected void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);
        // Stores isChanged rather than just m_dataEdited. A reordering therefore also counts as a
        // change once the activity is recreated.
        outState.putBoolean("atws.form.quotes.quotesPageContentModifiedFlag", isChanged());
    }

    @Override
    protected boolean isChanged() {
        return m_dataEdited || isOrderChanged();
    }

    @Override
    protected void onSaveAndExit(Intent result) {
        // Every row is deselected first, so applySelection and the base save see no selected row.
        final int count = adapter().getCount();
        for( int index = 0; index < count; index++ ) {
            getRow( index ).setSelected( false );
        }

        m_logic.applySelection();
        super.onSaveAndExit(result);
    }

    @Override
    protected RowListTableAdapter<ScannerQuotes.QuoteRow> adapter() {
        return m_logic.getAdapter();
    }

    @Override
    protected int titleResId() {
        return R.string.MANAGE_SCANNERS;
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
